/*
 * Applies the days ticked in a TaskDaysDialog to its task when the positive button is pressed. It
 * refreshes the row's day labels and, once the task is complete, saves the store and reschedules.
 */
package uk.co.alrolin.timedtoggles;

import android.content.DialogInterface;
import android.widget.RelativeLayout;

final class DaysPositiveListener implements DialogInterface.OnClickListener {

	private TaskDaysDialog dialog;

	DaysPositiveListener(TaskDaysDialog taskDaysDialog) {
		this.dialog = taskDaysDialog;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		
		// The row is looked up in the editing activity currently shown, using the view id passed
		// in the dialog's arguments.
		RelativeLayout layout = (RelativeLayout) EditTaskActivity.activeInstance.findViewById(dialog.textViewId);
		
		TaskStore taskStore = TaskStore.getInstance(AppContext.getAppContext());
		Task task = taskStore.findTask(dialog.taskId);
		task.setDays(dialog.days);
		task.applyDayLabels(layout);
		// Incomplete tasks only get their labels updated; paused tasks are saved but not
		// rescheduled.
		if (task.isComplete()) {
			taskStore.saveAll(AppContext.getAppContext());
			if (!task.isPaused()) {
				TaskScheduler scheduler = new TaskScheduler();
				scheduler.schedule(AppContext.getAppContext());
			}
		}
	}
}
