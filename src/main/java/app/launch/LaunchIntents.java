package app.launch;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

/**
 * Public entry point: the main launcher intent for a component, from the newest factory the
 * platform allows.
 */
public final class LaunchIntents {

	public static Intent createMainIntent(final ComponentName component) {
		// Intent.makeMainActivity, which the newer factories use, exists from Honeycomb.
		final LauncherIntentFactory factory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				? new LatestIntentFactory() : new LauncherIntentFactory();
		return factory.createLauncherIntent(component);
	}
}
