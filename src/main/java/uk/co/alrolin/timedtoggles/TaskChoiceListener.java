/*
 * Records the position the user taps in the single-choice list; nothing is applied until Set is
 * pressed.
 */
package uk.co.alrolin.timedtoggles;

import android.content.DialogInterface;

final class TaskChoiceListener implements DialogInterface.OnClickListener {
	private RunTaskDialogFragment dialog;

	TaskChoiceListener(RunTaskDialogFragment dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.dialog.selectedItem = which;
	}
}
