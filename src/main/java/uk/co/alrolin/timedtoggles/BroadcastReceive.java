package uk.co.alrolin.timedtoggles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Alarm receiver. It runs the due tasks, then always schedules the next alarm from the time passed
 * in the extras.
 */
public class BroadcastReceive extends BroadcastReceiver {

	public static PowerManager.WakeLock wakeLock = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		PowerManager pMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		TaskStore tStore = TaskStore.getInstance(context);
		// The ids of the tasks due now. The task hour, minute and day feed scheduleNext at the end.
		int[] execList = intent.getIntArrayExtra("uk.co.alrolin.timedtoggles.taskid");

		int taskHour = intent.getIntExtra("uk.co.alrolin.timedtoggles.tasktimehour", 0);
		int taskMinute = intent.getIntExtra("uk.co.alrolin.timedtoggles.tasktimeminute", 0);
		int taskDay = intent.getIntExtra("uk.co.alrolin.timedtoggles.tasktimeday",
				Calendar.SUNDAY);
		// Sort the task ids in ascending order
		if (execList != null) Arrays.sort(execList);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (execList != null) {

			if (prefs.getBoolean("postpone", false)) {

				// The phone counts as busy when the screen is on or the audio mode is ringing, in
				// a call or in communication.
				boolean phoneIsBusy = true;

				if (!pMgr.isScreenOn()) {

					AudioManager audioManager = (AudioManager) context
							.getSystemService(Context.AUDIO_SERVICE);

					switch (audioManager.getMode()) {
					case (AudioManager.MODE_RINGTONE):
					case (AudioManager.MODE_IN_CALL):
					case (AudioManager.MODE_IN_COMMUNICATION):
						phoneIsBusy = true;
						break;
					default:
						phoneIsBusy = false;
					}
				}

				// When busy, daily tasks are postponed instead of run. An id of 0 marks an entry
				// dropped from the run list.
				if (phoneIsBusy) {
					int postponeCount = 0;

					// Postpone the daily tasks and drop them from the run list.
					for (int i = 0; i < execList.length; i++) {
						Task task = tStore.findTask(execList[i]);
						if (task != null && task.isDailyType()) {
							task.incrementRepeats();
							execList[i] = 0;
							++postponeCount;
						}
					}

					// If we've reset all the tasks then no need to run anything
					// immediately
					if (postponeCount == execList.length) {
						// With nothing left to run, the tasks are still saved and the next alarm
						// is still scheduled.
						execList = null;
					}
				}
			}

			// Touch the tasks that have a positive interval
			if (execList != null) {
				for (int i = 0; i < execList.length; i++) {
					Task task = tStore.findTask(execList[i]);
					if (task != null && task.getIntervalMinutes() > 0) {
						task.touch();
					}
				}
			}

			// Remove conflicting tasks
			if (execList != null) {
				for (int i = 0; i < execList.length; i++) {
					Task task = tStore.findTask(execList[i]);
					if (task != null) {
						int toReset = 0;
						// The types 2, 3, 17, 5 and 11 each reset every stored task of the paired
						// type, not only the due ones. Due tasks of that type are also dropped, so
						// only this task takes effect.
						switch (task.getType()) {
						case 2:
							toReset = 1;
							break;
						case 3:
						case 17:
							toReset = 4;
							break;
						case 5:
							toReset = 6;
							break;
						case 11:
							toReset = 12;
							break;
						}

						// Reset all tasks of this type and drop them from the run list
						if (toReset != 0) {
							tStore.resetTasksOfType(toReset);
							for (int j = 0; j < execList.length; j++) {
								Task disTask = tStore.findTask(execList[j]);
								if (disTask != null && disTask.getType() == toReset) {
									execList[j] = 0;
								}
							}
						}
					}
				}
			}
			// Saves postponements, touches and resets before any task runs. This happens even when
			// nothing runs.
			tStore.saveAll(context);
			if (execList != null) {
				// Acquire a wake lock, then run the required tasks in the background.
				if (wakeLock == null) {
					wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "uk.co.alrolin.timedtoggles.wakelock");
					// One shared lock that is not reference counted, so repeated acquires just
					// renew the timeout.
					wakeLock.setReferenceCounted(false);
				}
				// The timeout releases the lock after 10 s even if nothing releases it.
				wakeLock.acquire(10000);
				TaskRunnerTask runner = new TaskRunnerTask(context);
				if (prefs.getBoolean("wakelock_longer", false)) {
					runner.useLongWakelock = true;
				}
				runner.execute(execList);
				if (prefs.getBoolean("toast_on_task_run", true)) {
					// The toast is shown only when the screen is on.
					if (pMgr.isScreenOn()) {
						Toast.makeText(context, R.string.toast_processing, Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		}

		// Fire the scheduler again!
		(new TaskScheduler()).scheduleNext(context, taskHour, taskMinute, taskDay);
	}
}
