/*
 * Deletes the edited task: removes it from the store, saves, reschedules, shows a toast and
 * navigates up.
 */
package uk.co.alrolin.timedtoggles;

import android.widget.Toast;

import app.support.compat.navigation.ParentNavigation;

// deletes the task being edited and navigates back up
final class DeleteTaskRunnable implements Runnable
{
	private EditTaskActivity activity;

	DeleteTaskRunnable(EditTaskActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		TaskStore ts = TaskStore.getInstance(activity.context);
		ts.removeTask(activity.taskId);
		// Removal sets the store's dirty flag, so this save writes even though no remaining task
		// changed.
		ts.saveAll(activity.context);
		activity.reschedule();
		Toast.makeText(activity.context,activity.getString(R.string.toast_task_deleted),Toast.LENGTH_SHORT).show();
		ParentNavigation.navigateUp(activity);
	}
}
