/*
 * Click handler that opens RunTaskDialogFragment for the activity's current task. It passes the
 * task id and the ids of the selected-task text and last-run layout to update.
 */
package uk.co.alrolin.timedtoggles;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

final class OpenTaskPickerListener implements View.OnClickListener {

	private EditTaskActivity activity;

	OpenTaskPickerListener(EditTaskActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		FragmentManager fm = activity.getFragmentManager();
		Bundle args = new Bundle();
		// The activity's taskId is read at click time, so a later change to it is picked up.
		args.putInt("uk.co.alrolin.timedtoggles.taskid", activity.taskId);
		args.putInt("uk.co.alrolin.timedtoggles.textviewtoupdate", R.id.textSelectedTask);
		args.putInt("uk.co.alrolin.timedtoggles.lastrun", R.id.layoutLastRun);
		DialogFragment d = new RunTaskDialogFragment();
		d.setArguments(args);
		d.show(fm, "tasks");
	}
	
}
