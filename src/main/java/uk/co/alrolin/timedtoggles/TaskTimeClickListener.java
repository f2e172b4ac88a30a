/*
 * Opens a time picker dialog for the edited task, passing the task ID and the label to update as
 * fragment arguments.
 */
package uk.co.alrolin.timedtoggles;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

// listener for time modification button
final class TaskTimeClickListener implements View.OnClickListener
{
	// parent activity:
	private EditTaskActivity activity;

	TaskTimeClickListener(EditTaskActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
        DialogFragment newFragment = new TaskTimeDialogFragment();
        Bundle args = new Bundle();
        args.putInt("uk.co.alrolin.timedtoggles.taskid",activity.taskId);
        // This key carries a view resource ID, not a task ID.
        args.putInt("uk.co.alrolin.timedtoggles.textviewtoupdate",R.id.textTime);
        newFragment.setArguments(args);
        newFragment.show(activity.getFragmentManager(),"timePicker");
	}
}
