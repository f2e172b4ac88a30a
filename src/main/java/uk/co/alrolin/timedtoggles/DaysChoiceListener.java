package uk.co.alrolin.timedtoggles;

import android.content.DialogInterface;

/**
 * Mirrors each tick into the dialog's days array; arg1 is the item index 0-6.
 */
final class DaysChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	private TaskDaysDialog dialog;

	DaysChoiceListener(TaskDaysDialog TaskDaysDialog) {
		this.dialog = TaskDaysDialog;
	}
	
	@Override
	public final void onClick(DialogInterface arg0, int arg1, boolean arg2) {
		dialog.days[arg1] = arg2;
	}
}
