package uk.co.alrolin.timedtoggles;

import android.content.DialogInterface;

// negative click listener for any dialogs involving negative buttons
final class NegativeClickListener implements DialogInterface.OnClickListener
{
	private Runnable action;

	NegativeClickListener(Runnable action)
	{
		this.action = action;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// A null action is allowed; the click then runs nothing.
		if (action != null)
			action.run();
	}
}
