/*
 * Negative-button listener for RunTaskDialogFragment; it keeps no reference and does nothing when
 * clicked.
 */
package uk.co.alrolin.timedtoggles;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
	CancelClickListener(RunTaskDialogFragment dialog) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
