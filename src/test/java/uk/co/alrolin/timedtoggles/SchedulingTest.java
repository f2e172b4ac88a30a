/*
 * Tests the alarm cycle end to end under Robolectric. TaskScheduler picks the next due minute and
 * sets one exact alarm whose intent lists the task ids due then. BroadcastReceive, handed that
 * intent, runs those tasks and schedules the next. The checks read back settings, saved task
 * lines, the wake lock, toasts, vibration and the new alarm. Times are built relative to the
 * current minute, so the tests hold whatever the clock reads, and the last test pins down Task's
 * week-minute arithmetic directly.
 */
package uk.co.alrolin.timedtoggles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {

	private static final String TASK_ID = "uk.co.alrolin.timedtoggles.taskid";
	private Application app;
	/**
	 * The current minute with seconds and milliseconds cleared, so computed trigger times match
	 * the alarm's exactly.
	 */
	private Calendar now;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		// This minute: an alarm for it is one that fires now.
		now = Calendar.getInstance();
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
	}

	private Calendar later(int minutes) {
		// Cloned so each offset starts from the same minute.
		Calendar at = (Calendar) now.clone();
		at.add(Calendar.MINUTE, minutes);
		return at;
	}

	/** A task line due every day, the given minutes after this minute. */
	private String due(int type, int id, int minutesLater) {
		Calendar at = later(minutesLater);
		// Mask 127 enables all seven days, so the task is due daily at that time; for example, 120
		// minutes after 09:15 gives "11,15,127,type,id".
		return at.get(Calendar.HOUR_OF_DAY) + "," + at.get(Calendar.MINUTE) + ",127," + type + "," + id;
	}

	/** Schedules as the alarm a minute ago did, so the alarm is for the tasks due this minute. */
	private void scheduleFromMinuteBefore() {
		// Scheduling from the minute before makes this minute the next due one, since a task due
		// at the current minute is moved on, as nextRunDelayRules shows.
		Calendar before = later(-1);
		new TaskScheduler().scheduleNext(app, before.get(Calendar.HOUR_OF_DAY), before.get(Calendar.MINUTE),
				before.get(Calendar.DAY_OF_WEEK));
	}

	/** Delivers the pending alarm to BroadcastReceive, as AlarmManager does, and waits for the run. */
	private void fireAlarm() throws Exception {
		// The intent the scheduler left pending is delivered directly; the runs are awaited and
		// the looper idled so toasts and the follow-up scheduling have happened.
		new BroadcastReceive().onReceive(app, TestSupport.alarmIntent());
		TestSupport.waitForRunners();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void oneExactAlarmCarriesEveryTaskDueFirst() throws Exception {
		// Tasks 1 and 2 are due at +120, task 3 at +121, and task 4 at +119 but paused (last run
		// -1, paused true); a new incomplete task is added too. The alarm is expected at +120 with
		// ids 1 and 2 only.
		TestSupport.writeTasks(due(9, 1, 120), due(10, 2, 120), due(3, 3, 121), due(15, 4, 119) + ",-1,true");
		TaskStore.getInstance(app).addTask(TaskStore.getInstance(app).createTask());

		new TaskScheduler().schedule(app);

		ShadowAlarmManager.ScheduledAlarm alarm = TestSupport.alarm();
		// RTC_WAKEUP, with the trigger equal to later(120) in wall-clock milliseconds.
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		Calendar soon = later(120);
		assertEquals(soon.getTimeInMillis(), alarm.triggerAtTime);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(BroadcastReceive.class.getName(), intent.getComponent().getClassName());
		assertArrayEquals(new int[] {1, 2}, intent.getIntArrayExtra(TASK_ID));
		// The due hour, minute and day of week travel as extras alongside the ids.
		assertEquals(soon.get(Calendar.HOUR_OF_DAY), intent.getIntExtra("uk.co.alrolin.timedtoggles.tasktimehour", -1));
		assertEquals(soon.get(Calendar.MINUTE), intent.getIntExtra("uk.co.alrolin.timedtoggles.tasktimeminute", -1));
		assertEquals(soon.get(Calendar.DAY_OF_WEEK), intent.getIntExtra("uk.co.alrolin.timedtoggles.tasktimeday", -1));
	}

	@Test
	public void nothingDueCancelsAndFlightModeSkipsWeeklyTasks() throws Exception {
		// Task 1 (type 5) is due this minute and task 2 (type 9) at +30; with flight mode on, the
		// alarm carries only task 2.
		TestSupport.writeTasks(due(5, 1, 0), due(9, 2, 30));
		new TaskScheduler().schedule(app);
		TaskStore.getInstance(app).setInFlightMode(app, true);
		new TaskScheduler().schedule(app);
		assertArrayEquals(new int[] {2}, TestSupport.alarmIntent().getIntArrayExtra(TASK_ID));

		// Pausing the last runnable task leaves nothing due, and scheduling then leaves no alarm
		// pending.
		TaskStore.getInstance(app).findTask(2).setPaused(true);
		new TaskScheduler().schedule(app);
		assertNull(TestSupport.alarm());
	}

	@Test
	public void clockAndTimeZoneChangesReschedule() throws Exception {
		TestSupport.writeTasks(due(9, 1, 0));
		for (String action : new String[] {Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED}) {
			// Each round first clears the alarm: task 1 is paused and scheduled, then unpaused in
			// memory only. An alarm for task 1 afterwards therefore shows the broadcast caused a
			// reschedule.
			new TaskScheduler().scheduleNext(app, -1, -1, -1);
			TaskStore.getInstance(app).findTask(1).setPaused(true);
			new TaskScheduler().schedule(app);
			TaskStore.getInstance(app).findTask(1).setPaused(false);

			// Sent as an ordinary broadcast and delivered when the main looper is idled.
			app.sendBroadcast(new Intent(action));
			ShadowLooper.idleMainLooper();

			assertArrayEquals(action, new int[] {1}, TestSupport.alarmIntent().getIntArrayExtra(TASK_ID));
		}
	}

	@Test
	public void alarmRunsTheDueTasksSavesThemAndSchedulesTheNext() throws Exception {
		// Types 9 and 15 are due now and type 3 at +10, with vibration after a run turned on.
		TestSupport.writeTasks(due(9, 1, 0), due(15, 2, 0), due(3, 3, 10));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("vibrate_on_task_run", true).commit();
		scheduleFromMinuteBefore();

		fireAlarm();

		// Type 9 turns master sync on, and type 15 sets the brightness mode to 1.
		assertTrue(android.content.ContentResolver.getMasterSyncAutomatically());
		assertEquals(1, android.provider.Settings.System.getInt(app.getContentResolver(), "screen_brightness_mode", 0));
		assertTrue(TaskStore.getInstance(app).findTask(1).hasLastRun());
		// Task 1's saved line no longer has id 1 followed by last run -1, since it now holds a run
		// time.
		assertFalse(TestSupport.readTasks().contains(",1,-1,"));
		// The wake lock taken for the run is expected to be released by the end.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertFalse("released after the run", wakeLock.isHeld());
		assertEquals(app.getString(R.string.toast_processing), ShadowToast.getTextOfLatestToast());
		assertTrue("the alert after the run", shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern() != null);
		// Task 3 at +10 is next due, so it alone heads the new alarm.
		assertArrayEquals(new int[] {3}, TestSupport.alarmIntent().getIntArrayExtra(TASK_ID));
	}

	@Test
	public void busyPhonePostponesDailyTasksFiveMinutesAndRunsTheRest() throws Exception {
		// Sync starts off so the two types can be told apart: type 9 turns it on, type 10 off.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("postpone", true).commit();
		TestSupport.writeTasks(due(10, 1, 0), due(9, 2, 0));
		android.content.ContentResolver.setMasterSyncAutomatically(false);
		scheduleFromMinuteBefore();

		fireAlarm();

		assertTrue("the weekly task ran", android.content.ContentResolver.getMasterSyncAutomatically());
		// Type 10 is put back five minutes: interval 5, no last run, and an alarm at later(5)
		// carrying only task 1.
		assertEquals(5, TaskStore.getInstance(app).findTask(1).getIntervalMinutes());
		assertFalse(TaskStore.getInstance(app).findTask(1).hasLastRun());
		assertEquals(later(5).getTimeInMillis(), TestSupport.alarm().triggerAtTime);
		assertArrayEquals(new int[] {1}, TestSupport.alarmIntent().getIntArrayExtra(TASK_ID));

		// Screen off and no call: the postponed task now runs and its delay is cleared.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
		// With the screen off and the device not interactive, the next alarm runs the postponed
		// task: its type turns sync off and its interval returns to 0.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		fireAlarm();
		assertFalse(android.content.ContentResolver.getMasterSyncAutomatically());
		assertEquals(0, TaskStore.getInstance(app).findTask(1).getIntervalMinutes());
	}

	@Test
	public void conflictingTasksDropTheirPairAndTheSurvivorsRun() throws Exception {
		// Eight tasks are due now in type pairs 1 and 2, 4 and 3, 6 and 5, and 12 and 11, plus
		// task 9 of type 4 at +40 with extra fields. The ringer is set to vibrate first so a
		// change back to normal can be seen.
		TestSupport.writeTasks(due(1, 1, 0), due(2, 2, 0), due(4, 3, 0), due(3, 4, 0),
				due(6, 5, 0), due(5, 6, 0), due(12, 7, 0), due(11, 8, 0), due(4, 9, 40) + ",-1,false,2");
		scheduleFromMinuteBefore();
		android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(android.media.AudioManager.RINGER_MODE_VIBRATE);

		fireAlarm();

		// The flight-mode off command ran and the on command did not, the ringer is back to normal
		// and Wi-Fi is on. Task 3 (type 4) did not run, and task 9, also type 4, has its interval
		// at 0.
		String su = TestSupport.suLog("airplane_mode_on 0");
		assertTrue(su.contains("settings put global airplane_mode_on 0"));
		assertFalse(su.contains("airplane_mode_on 1"));
		assertEquals(android.media.AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertTrue(((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		assertFalse(TaskStore.getInstance(app).findTask(3).hasLastRun());
		assertEquals("a stored task of the dropped type is reset", 0,
				TaskStore.getInstance(app).findTask(9).getIntervalMinutes());
	}

	@Test
	public void alarmForADeletedTaskRunsTheOthersEvenWhenPostponing() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("postpone", true).commit();
		TestSupport.writeTasks(due(9, 1, 0), due(10, 2, 0));
		scheduleFromMinuteBefore();
		// The intent is captured while it still lists tasks 1 and 2, and then task 2 is deleted,
		// so the receiver gets an id it cannot find.
		Intent intent = TestSupport.alarmIntent();
		TaskStore.getInstance(app).removeTask(2);

		new BroadcastReceive().onReceive(app, intent);
		TestSupport.waitForRunners();
		ShadowLooper.idleMainLooper();

		// Task 1 still runs with postpone on, and the next alarm carries only task 1.
		assertTrue(android.content.ContentResolver.getMasterSyncAutomatically());
		assertArrayEquals(new int[] {1}, TestSupport.alarmIntent().getIntArrayExtra(TASK_ID));
	}

	@Test
	public void alarmWithoutTaskIdsStillSchedulesTheNext() throws Exception {
		TestSupport.writeTasks(due(9, 1, 5));

		// The intent has no id extras and nothing is awaited, yet the next alarm is expected to be
		// set for task 1 at +5.
		new BroadcastReceive().onReceive(app, new Intent(app, BroadcastReceive.class));

		assertArrayEquals(new int[] {1}, TestSupport.alarmIntent().getIntArrayExtra(TASK_ID));
	}

	@Test
	public void nextRunDelayRules() {
		// Monday (day 2) 07:30 is minute 1440 + 450 = 1890 of the week.
		Task task = new Task("7,30,2,9,1");
		// Mask 2 enables day 2 only. The value is a minute of the week counted from Sunday 00:00
		// of the current week, given the current week minute, so it can exceed 10080 when the run
		// falls in the next week.
		assertEquals(1890, task.getNextRunDelay(0));
		assertEquals(2, task.nextDay);
		assertEquals("the current minute moves a week on", 1890 + 10080, task.getNextRunDelay(1890));
		task.incrementRepeats();
		task.incrementRepeats();
		// Two postponements add 2 × 5 = 10 minutes, so 1890 becomes 1900.
		assertEquals("each postponement adds five minutes", 1900, task.getNextRunDelay(0));

		// Sunday and Saturday: the soonest enabled day wins, wrapping into next week.
		task.setDays(new boolean[] {true, false, false, false, false, false, true});
		// From Monday 00:00 (1440), the next enabled day is Saturday, at 6 × 1440 + 450 = 9090.
		// From 9100, later on Saturday, the next run is Sunday 07:30 one week on, at 450 + 10080 =
		// 10530, and nextDay follows as 7 and then 1.
		assertEquals("days 1 and 7 are bits 1 and 64", "65", task.toString().split(",")[2]);
		assertEquals(6 * 1440 + 450, task.getNextRunDelay(1440));
		assertEquals(7, task.nextDay);
		assertEquals(450 + 10080, task.getNextRunDelay(9100));
		assertEquals(1, task.nextDay);

		task.setDays(new boolean[7]);
		// With all days off, the task is incomplete and the value is 0.
		assertFalse(task.isComplete());
		assertEquals("no day enabled", 0, task.getNextRunDelay(0));
	}
}
