/*
 * Shows a time picker for one task and writes the chosen hour and minute back to it. setArguments,
 * or the saved state, supplies the task id and the id of the text view to refresh. The picker
 * opens at the task's time, or at the current time when the task's hour is negative. onTimeSet
 * updates the task and that view in EditTaskActivity.activeInstance, then saves and reschedules
 * only a complete task, and schedules only if it is not paused.
 */
package uk.co.alrolin.timedtoggles;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public final class TaskTimeDialogFragment extends DialogFragment
    implements TimePickerDialog.OnTimeSetListener {

  private int taskId;
  private Integer textViewId;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // The saved bundle uses the same keys as the arguments, so setArguments reloads both fields.
    if (savedInstanceState != null) {
      setArguments(savedInstanceState);
    }
    // Defaults in case task time hasn't been set up yet, use current system
    // time...
    Task task = TaskStore.getInstance(AppContext.getAppContext()).findTask(taskId);
    int minute;
    int hour;
    // A negative hour means no time is set yet. Example: hour -1 opened at 14:05 starts the picker
    // at 14:05.
    if (task.getHour() < 0) {
      Calendar cal = Calendar.getInstance();
      hour = cal.get(Calendar.HOUR_OF_DAY);
      minute = cal.get(Calendar.MINUTE);
    } else {
      hour = task.getHour();
      minute = task.getMinute();
    }
    // Create a new instance of TimePickerDialog and return it
    return new TimePickerDialog(getActivity(), this, hour, minute,
        DateFormat.is24HourFormat(getActivity()));
  }

  @Override
  public void onSaveInstanceState(Bundle saveState) {
    super.onSaveInstanceState(saveState);
    // These keys match setArguments, so onCreateDialog can read them back after recreation.
    saveState.putInt("uk.co.alrolin.timedtoggles.taskid", taskId);
    saveState.putInt("uk.co.alrolin.timedtoggles.textviewtoupdate", textViewId);
  }

  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    TaskStore tStore = TaskStore.getInstance(AppContext.getAppContext());
    Task task = tStore.findTask(taskId);
    task.setHour(hourOfDay);
    task.setMinute(minute);
    // The text view is looked up in EditTaskActivity.activeInstance, not in this fragment's own
    // activity.
    TextView timeText = (TextView) EditTaskActivity.activeInstance.findViewById(textViewId);
    timeText.setText(task.getTimeText());
    if (task.isComplete()) {
      tStore.saveAll(AppContext.getAppContext());
      if (!task.isPaused()) {
        (new TaskScheduler()).schedule(AppContext.getAppContext());
      }
    }
  }

  @Override
  public void setArguments(Bundle args) {
    taskId = (Integer) args.get("uk.co.alrolin.timedtoggles.taskid");
    textViewId = (Integer) args.get("uk.co.alrolin.timedtoggles.textviewtoupdate");
  }
}
