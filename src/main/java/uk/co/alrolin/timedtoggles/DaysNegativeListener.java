/*
 * Negative-button handler for the days picker; it keeps no reference to the dialog and its click
 * does nothing.
 */
package uk.co.alrolin.timedtoggles;

import android.content.DialogInterface;

final class DaysNegativeListener implements DialogInterface.OnClickListener {

	DaysNegativeListener(TaskDaysDialog taskDaysDialog) {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Do nothing
	}

}
