package uk.co.alrolin.timedtoggles;

import android.widget.Toast;

// clears the selected tasks from the main activity
final class DeleteTasksRunnable implements Runnable
{
	// this one requires a reference to the MainActivity!
	private MainActivity activity;

	DeleteTasksRunnable(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.deleteSelectedTasks();
		// The toast uses the application context, but the message string still comes from the
		// activity.
		Toast.makeText(AppContext.getAppContext(),activity.getString(R.string.toast_tasks_deleted),Toast.LENGTH_SHORT).show();
	}
}
