/*
 * Recomputes and resets the next alarm from the current clock whenever this receiver gets a
 * broadcast.
 */
package uk.co.alrolin.timedtoggles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeSetReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		TaskScheduler scheduler = new TaskScheduler();
		scheduler.schedule(context);
	}
}
