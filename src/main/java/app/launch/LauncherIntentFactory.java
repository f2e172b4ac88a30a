package app.launch;

import android.content.ComponentName;
import android.content.Intent;

/*
 * Builds a main/launcher intent for the given component.
 */
class LauncherIntentFactory {

	/**
	 * Returns an ACTION_MAIN intent in the launcher category, aimed at exactly the given
	 * component.
	 */
	public Intent createLauncherIntent(final ComponentName component) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(component);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return intent;
	}

}
