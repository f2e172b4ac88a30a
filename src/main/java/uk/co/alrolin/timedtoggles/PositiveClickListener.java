package uk.co.alrolin.timedtoggles;

import android.content.DialogInterface;

// positive click listener class for any dialogs involving positive buttons
final class PositiveClickListener implements DialogInterface.OnClickListener
{
	private Runnable action;

	PositiveClickListener(Runnable action)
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
