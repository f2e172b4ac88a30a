/*
 * Shows the settings screen, loading the Lollipop settings XML on API 21 and above and the older
 * one otherwise. It keeps the notification sound's summary set to the chosen tone's title. A
 * PreferenceChangeListener is registered on the default shared preferences in onCreate. The Up
 * button returns to the parent screen through ParentNavigation.
 */
package uk.co.alrolin.timedtoggles;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import app.support.compat.navigation.ParentNavigation;

public class PreferencesActivity
        extends PreferenceActivity {

    /**
     * Held in a field so the registered listener keeps a strong reference, since SharedPreferences
     * holds listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;


    /**
     * An empty stored value means no tone is set and gives the "no alert" text. Otherwise the
     * value is parsed as a URI and the ringtone's title is used. If getRingtone returns null, the
     * "unknown" text stays.
     */
    final void updateSoundSummary() {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String notification_sound = settings.getString("notification_sound", "");

        String alertName = getResources().getString(R.string.pref_alert_unknown);
        if ("".equals(notification_sound)) {
            Resources res = getResources();
            alertName = res.getString(R.string.pref_no_alert_set);
        } else {
            Uri uri = Uri.parse(notification_sound);
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
            if (ringtone != null) {
                alertName = ringtone.getTitle(getApplicationContext());
            }
        }

        Preference preference = findPreference("notification_sound");
        preference.setSummary(alertName);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences popupSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Add 'general' preferences, defined in the XML file
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addPreferencesFromResource(R.xml.settings_lollipop);
        }
        else {
            addPreferencesFromResource(R.xml.settings);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Sets the summary once at startup, before any preference change can trigger an update.
        updateSoundSummary();

        preferenceListener = new PreferenceChangeListener(this);
        popupSettings.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retval;

        switch (item.getItemId()) {
        // The action bar home button is handled as Up navigation. All other items fall through to
        // the default handling.
        case android.R.id.home:
            ParentNavigation.navigateUp(this);
            retval = true;
            break;
        default:
            retval = super.onOptionsItemSelected(item);
            break;
        }

        return retval;
    }
}
