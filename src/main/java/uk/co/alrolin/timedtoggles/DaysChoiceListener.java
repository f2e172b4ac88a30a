package uk.co.alrolin.timedtoggles;

import android.content.DialogInterface;

/**
 * Mirrors each tick into the dialog's days array; which is the ticked item's index, 0-6.
 */
final class DaysChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	private TaskDaysDialog dialog;

	DaysChoiceListener(TaskDaysDialog taskDaysDialog) {
		this.dialog = taskDaysDialog;
	}
	
	@Override
	public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
		dialog.days[which] = isChecked;
	}
}
