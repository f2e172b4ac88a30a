/*
 * Dialog fragment that lets the user tick the weekdays a task runs on. setArguments loads the task
 * id, the target view id and the current days from TaskStore. DaysChoiceListener writes each tick
 * into the days array, and DaysPositiveListener applies the array to the task. The array is stored
 * with the instance state so ticks survive recreation.
 */
package uk.co.alrolin.timedtoggles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public final class TaskDaysDialog extends DialogFragment {

	int taskId;
	int textViewId;
	boolean[] days;
	
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
    	
		// On recreation the saved bundle goes through setArguments, which reloads the days from
		// the store, so the saved ticks are read afterwards to replace them.
		if (savedInstanceState != null) {
			setArguments(savedInstanceState);
			days = savedInstanceState.getBooleanArray("uk.co.alrolin.timedtoggles.tasktimeday");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.label_days_run_dialog));
		builder.setMultiChoiceItems(R.array.days, days, new DaysChoiceListener(this));
		builder.setPositiveButton(getString(R.string.set),new DaysPositiveListener(this))
		       .setNegativeButton(getString(R.string.cancel), new DaysNegativeListener(this));
		return builder.create();
    }

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		outState.putBooleanArray("uk.co.alrolin.timedtoggles.tasktimeday", days);
		outState.putInt("uk.co.alrolin.timedtoggles.taskid", taskId);
		outState.putInt("uk.co.alrolin.timedtoggles.textviewtoupdate",  textViewId);
	}
	
	@Override
	public final void setArguments(Bundle args) {
		taskId = (Integer)args.get("uk.co.alrolin.timedtoggles.taskid");
    	textViewId = (Integer)args.get("uk.co.alrolin.timedtoggles.textviewtoupdate");
		TaskStore taskStore = TaskStore.getInstance(AppContext.getAppContext());
		Task task = taskStore.findTask(taskId);
		boolean[] days = new boolean[7];
		// Day numbers run 1 to 7 while the array is 0-based; for example day 1 lands in days[0]
		// and day 7 in days[6].
		for(int i=1;i<=7;i++) {
			days[i-1] =  task.isDayEnabled(i);
		}
		this.days = days;
	}
}
