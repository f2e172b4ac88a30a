package uk.co.alrolin.timedtoggles;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

// Handler to open the task dialog when the user clicks on a task row
final class TaskOpenClickListener implements View.OnClickListener
{
	private TaskListAdapter adapter;

	TaskOpenClickListener(TaskListAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public final void onClick(View view)
	{
		// The clicked view is the row itself, so its own task_id text gives the id to open.
		int taskId = Integer.parseInt(((TextView) view.findViewById(R.id.task_id)).getText().toString());
		Intent intent = new Intent(adapter.context,EditTaskActivity.class);
		intent.putExtra("uk.co.alrolin.timedtoggles.taskid",taskId);
		adapter.context.startActivity(intent);
	}
}
