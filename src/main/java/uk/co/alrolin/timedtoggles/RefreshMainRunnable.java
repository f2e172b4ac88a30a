package uk.co.alrolin.timedtoggles;

/**
 * Wraps the main activity's refresh so it can be passed as a dialog button action.
 */
final class RefreshMainRunnable implements Runnable
{
	private MainActivity activity;

	RefreshMainRunnable(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.refresh();
	}
}
