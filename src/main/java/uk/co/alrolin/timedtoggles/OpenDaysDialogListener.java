/*
 * Click handler on a task row that opens TaskDaysDialog for that row's task. It passes the task id
 * and the id of the days layout to refresh.
 */
package uk.co.alrolin.timedtoggles;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

final class OpenDaysDialogListener implements View.OnClickListener {
	private EditTaskActivity activity;

	OpenDaysDialogListener(EditTaskActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		// Open TaskDaysDialog
		final View rel = view.findViewById(R.id.layoutDays);
		// The days layout's tag must hold the task id as an Integer for this unboxing to work.
		int taskId = (Integer) rel.getTag();
		FragmentManager fm = activity.getFragmentManager();
		Bundle args = new Bundle();
		args.putInt("uk.co.alrolin.timedtoggles.taskid", taskId);
		args.putInt("uk.co.alrolin.timedtoggles.textviewtoupdate", R.id.layoutDays);
		DialogFragment d = new TaskDaysDialog();
		d.setArguments(args);
		d.show(fm, "tag");
	}
}
