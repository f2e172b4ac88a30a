/*
 * Applies the type picked in RunTaskDialogFragment when Set is pressed. It updates the task, the
 * description text, the last-run view and the seek bar in EditTaskActivity.activeInstance, then
 * saves and reschedules.
 */
package uk.co.alrolin.timedtoggles;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

final class SetTaskClickListener implements DialogInterface.OnClickListener {
  private RunTaskDialogFragment dialog;

  SetTaskClickListener(RunTaskDialogFragment dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (this.dialog.selectedItem != -1) {
      // Converts the list position back to the full TaskLabels index and overwrites selectedItem
      // with it.
      this.dialog.selectedItem = MainActivity.availableTasks.getOriginalIndex(this.dialog.selectedItem);
      // Nothing is changed when the pick equals the current type.
      if (TaskLabels.taskKeyAt(this.dialog.selectedItem) != this.dialog.task.getType()) {
        this.dialog.task.setType(TaskLabels.taskKeyAt(this.dialog.selectedItem));
        TextView textView = (TextView) EditTaskActivity.activeInstance
            .findViewById(this.dialog.textViewToUpdateId);
        textView.setText(TaskLabels.describeTask(textView.getContext(), this.dialog.task));
        EditTaskActivity.activeInstance.findViewById(this.dialog.lastRun).setVisibility(View.INVISIBLE);
        EditTaskActivity.activeInstance.updateSeekBar(this.dialog.task);

        // The store is saved only for a complete task, and scheduling happens only when that task
        // is not paused.
        if (this.dialog.task.isComplete()) {
          TaskStore tStore = TaskStore.getInstance(this.dialog.context);
          tStore.saveAll(this.dialog.context);
          if (!this.dialog.task.isPaused()) {
            (new TaskScheduler()).schedule(textView.getContext());
          }
        }
      }
    }
  }
}
