/*
 * Dialog button handler that cancels the dialog it belongs to when clicked.
 */
package uk.co.alrolin.timedtoggles;

import android.content.DialogInterface;

final class CancelOnClickListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
