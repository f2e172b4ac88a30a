package uk.co.alrolin.timedtoggles;

/**
 * Wraps the main activity's enableAeroplaneMode so it can be passed as the yes action of the
 * flight-mode confirmation.
 */
final class EnableAeroplaneModeRunnable implements Runnable
{
	private MainActivity activity;

	EnableAeroplaneModeRunnable(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.enableAeroplaneMode();
	}
}
