package uk.co.alrolin.timedtoggles;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;

// Preference change listener
//  * Rescheduling is only called when the rooted device preference
//    is toggled on.  Otherwise everything here
//    should pass as per usual
final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private PreferencesActivity activity;

	PreferenceChangeListener(PreferencesActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		if (key.equals("rooted_device"))
		{
			// The static instance is cleared on any change of this key, whether switched on or
			// off.
			MainActivity.availableTasks = null;
			// Only turning the setting on reschedules everything; turning it off does not.
			if (prefs.getBoolean("rooted_device",false))
				new TaskScheduler().schedule(activity.getApplicationContext());
		}
		activity.updateSoundSummary();
		// Every preference change, not just this key, notifies the backup service.
		BackupManager bm = new BackupManager(activity.getApplicationContext());
		bm.dataChanged();
	}
}
