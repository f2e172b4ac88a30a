/*
 * Keeps the shared selected-ID list in step with each row's checkbox and refreshes the action menu
 * after every toggle.
 */
package uk.co.alrolin.timedtoggles;

import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

// listener for task selector clicks
final class TaskSelectListener implements CompoundButton.OnCheckedChangeListener
{
	TaskSelectListener(TaskListAdapter parentAdapter)
	{
		// do nothing!
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Reads the ID from the row's task_id text, which the adapter fills in getView.
		int taskId = Integer.parseInt(((TextView) ((RelativeLayout) buttonView.getParent()).findViewById(R.id.task_id)).getText().toString());
		// The contains checks stop duplicate IDs; removal goes through indexOf because an int
		// argument is taken as a position.
		if (!isChecked && TaskListAdapter.selectedIds.contains(taskId)) // toggled false
			TaskListAdapter.selectedIds.remove(TaskListAdapter.selectedIds.indexOf(taskId));
		else
		if (isChecked && !TaskListAdapter.selectedIds.contains(taskId))
			TaskListAdapter.selectedIds.add(taskId); // and toggled true
		TaskListAdapter.updateMenu();
	}
}
