/*
 * Single-choice dialog for picking the type of the task being edited. setArguments copies the task
 * id and two view ids into fields. onCreateDialog reloads those, plus the current pick, from saved
 * state, preselects the position of the task's current type, and wires TaskChoiceListener to
 * record taps, SetTaskClickListener to apply the pick, and CancelClickListener.
 * onSaveInstanceState stores the same four values so a recreated dialog keeps the user's
 * unconfirmed choice.
 */
package uk.co.alrolin.timedtoggles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

public final class RunTaskDialogFragment extends DialogFragment {

	// Mutable fields because they are to be populated upon setArguments call
	Integer textViewToUpdateId;
	Task task;
	/**
	 * -1 means nothing is picked yet, and onCreateDialog then preselects the task's current type.
	 */
	Integer selectedItem = -1;
	/**
	 * Holds a view id, which SetTaskClickListener passes to findViewById and hides.
	 */
	Integer lastRun;
	Context context = null;
	private Integer taskId;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		this.context = AppContext.getAppContext();

		// The shared list of available tasks is built here if nothing has created it yet.
		if (MainActivity.availableTasks == null)
			MainActivity.availableTasks = new AvailableTasks(context);

		// On recreation, saved values replace the fields, and selectedItem keeps a pick that was
		// not yet confirmed.
		if (savedInstanceState != null) {
			taskId = savedInstanceState.getInt("uk.co.alrolin.timedtoggles.taskid");
			textViewToUpdateId = savedInstanceState.getInt("uk.co.alrolin.timedtoggles.textviewtoupdate");
			selectedItem = savedInstanceState.getInt("selectedItem");
			lastRun = savedInstanceState.getInt("uk.co.alrolin.timedtoggles.lastrun");
		}
		task = TaskStore.getInstance(context).findTask(taskId);
		// The type maps to a TaskLabels index, which indexOfOriginal turns into a position in the
		// available list.
		if (selectedItem == -1) {
			selectedItem = MainActivity.availableTasks.indexOfOriginal(TaskLabels
					.indexOfTaskId(task.getType()));
		}

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.label_task_to_run));

		builder.setSingleChoiceItems(MainActivity.availableTasks.getAvailableNames(),
				selectedItem, new TaskChoiceListener(this))
				.setPositiveButton(getString(R.string.set), new SetTaskClickListener(this))
						.setNegativeButton(getString(R.string.cancel), new CancelClickListener(this));

		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle saveState) {
		saveState.putInt("uk.co.alrolin.timedtoggles.taskid", taskId);
		saveState.putInt("uk.co.alrolin.timedtoggles.textviewtoupdate", textViewToUpdateId);
		saveState.putInt("uk.co.alrolin.timedtoggles.lastrun", lastRun);
		saveState.putInt("selectedItem", selectedItem);
	}

	@Override
	public void setArguments(Bundle args) {
		// args.get returns Object, so these keys must hold int values for the Integer casts to
		// work.
		taskId = (Integer) args.get("uk.co.alrolin.timedtoggles.taskid");
		textViewToUpdateId = (Integer) args.get("uk.co.alrolin.timedtoggles.textviewtoupdate");
		lastRun = (Integer) args.get("uk.co.alrolin.timedtoggles.lastrun");
	}
}
