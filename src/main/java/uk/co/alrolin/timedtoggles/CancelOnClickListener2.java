package uk.co.alrolin.timedtoggles;

import android.content.DialogInterface;

/**
 * Button handler that cancels the dialog and fires its cancel listener.
 */
final class CancelOnClickListener2 implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
