/*
 * Converts seekbar moves into the edited task's brightness and relabels the row on every change,
 * but writes the task store only when a drag ends, so one drag saves once.
 */
package uk.co.alrolin.timedtoggles;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

// listener for brightness seekbar
final class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener
{
	// parent:
	private EditTaskActivity activity;

	BrightnessSeekListener(EditTaskActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar)
	{
		// do nothing for now; we'll save it when the tracking stops
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar)
	{
		// setBrightness marks the task pending, so this save can also request a backup.
		TaskStore.getInstance(activity.context).saveAll(activity.context);
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		Task currTask = TaskStore.getInstance(activity.context).findTask(activity.taskId);
		// Scales percent to 0-255 units; progress 50 gives 127.5, rounded to 128.
		currTask.setBrightness(Math.round((progress / 100.0f) * 255.0f));
		((TextView) ((View) seekBar.getParent()).findViewById(R.id.textSelectedTask)).setText(TaskLabels.describeTask(activity.context,currTask));
	}
}
