/*
 * Replaces the inherited launcher-intent builder with Intent.makeMainActivity, and marks the
 * override final so subclasses keep it.
 */
package app.launch;

import android.content.ComponentName;
import android.content.Intent;

class MainActivityIntentFactory extends LauncherIntentFactory {

	@Override
	public final Intent createLauncherIntent(final ComponentName component) {
		return Intent.makeMainActivity(component);
	}
}
