/*
 * Exercises the main list screen under Robolectric. Each test seeds task lines and a stored
 * last-run version, then starts the activity. It then checks the start-up dialog, the list rows,
 * the menu items, flight-mode switching, the saved lines, the su command log and the pending
 * alarm. The stored version decides which start-up dialog appears, and most tests store 12, which
 * the unchanged-version case shows brings up no dialog. Rows are built by asking the list adapter
 * for a view, which also triggers row-level effects such as the incomplete-task toast.
 */
package uk.co.alrolin.timedtoggles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
	}

	private MainActivity start() {
		// setup() runs create, start and resume, and the looper is idled so start-up dialogs and
		// posted work have happened before any check.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private void storeVersion(int version) {
		// Writes the version the app compares against at start; a first start with nothing stored
		// records 12 here.
		app.getSharedPreferences("LastRunVersion", Context.MODE_PRIVATE).edit()
				.putInt("LastRunVersion", version).commit();
	}

	private String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown since the last reset, which is how the
		// unchanged-version case is checked.
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	private View row(MainActivity activity, int position) {
		ListAdapter adapter = activity.getListAdapter();
		// Building a row with no recycled view runs the adapter's full binding for that position.
		return adapter.getView(position, null, activity.getListView());
	}

	private void answerYes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void firstStartShowsWelcomeAndStoresVersion() throws Exception {
		start();

		// With no stored version and no tasks, the welcome dialog shows and the current version,
		// 12, is then stored.
		assertEquals(app.getString(R.string.dialog_title_welcome), dialogTitle());
		assertEquals(12, app.getSharedPreferences("LastRunVersion", Context.MODE_PRIVATE)
				.getInt("LastRunVersion", 0));
	}

	@Test
	public void updateFromAnOldVersionShowsUpgradedAsksForRootAndReschedules() throws Exception {
		// A stored 11 is older than 12, so this start takes the upgrade path. That path is
		// expected to set rooted_device, run su (logged under start:) and reschedule stored task
		// 1.
		TestSupport.writeTasks("8,0,127,9,1");
		storeVersion(11);

		start();

		assertEquals(app.getString(R.string.dialog_title_upgraded), dialogTitle());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("rooted_device", false));
		assertTrue(TestSupport.suLog("start:").contains("start:"));
		assertArrayEquals(new int[] {1}, TestSupport.alarmIntent().getIntArrayExtra("uk.co.alrolin.timedtoggles.taskid"));
	}

	@Test
	public void restoredTasksShowRestoredDialogAndAnUnchangedVersionShowsNothing() throws Exception {
		// Tasks on disk with no stored version count as restored data.
		TestSupport.writeTasks("8,0,127,9,1");
		start();
		assertEquals(app.getString(R.string.dialog_title_restored), dialogTitle());

		ShadowAlertDialog.reset();
		// An alarm carrying task 1 is set directly and task 1 is then removed. A reschedule on the
		// second start would drop id 1, so the assertion shows that an unchanged version leaves
		// the alarm alone.
		new TaskScheduler().scheduleNext(app, 0, 0, 0);
		TaskStore.getInstance(app).removeTask(1);
		start();
		assertNull(dialogTitle());
		assertEquals("no reschedule without a new version", 1,
				TestSupport.alarmIntent().getIntArrayExtra("uk.co.alrolin.timedtoggles.taskid")[0]);
	}

	@Test
	public void listShowsSoonestFirstWithLabelsDaysAndPausedSign() throws Exception {
		java.util.Calendar now = java.util.Calendar.getInstance();
		int hour = now.get(java.util.Calendar.HOUR_OF_DAY);
		// Task 1 runs every day at the next hour, task 2 (paused, Sunday and Monday) an hour before now.
		TestSupport.writeTasks((hour + 1) % 24 + ",0,127,14,1,-1,false,0,128", (hour + 23) % 24 + ",30,3,9,2,-1,true");
		// Task 1 is at the next hour every day, type 14 with level 128, shown as 50% since 128 /
		// 255 is about 50.2%. Task 2 is at minute 30 of the hour before now, with mask 3 (bits 1
		// and 2, Sunday and Monday), and is paused. The % 24 keeps hours in range: at hour 23 the
		// two hours are 0 and 22.
		storeVersion(12);
		MainActivity activity = start();

		View first = row(activity, 0);
		View second = row(activity, 1);
		// Row 0 is task 1, and its id is shown in task_id.
		assertEquals("1", ((TextView) first.findViewById(R.id.task_id)).getText().toString());
		assertEquals("Screen brightness 50%", ((TextView) first.findViewById(R.id.task)).getText().toString());
		assertEquals("Auto sync on", ((TextView) second.findViewById(R.id.task)).getText().toString());
		assertEquals(View.INVISIBLE, first.findViewById(R.id.image_paused).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.image_paused).getVisibility());
		// Mask 3 shows the Monday indicator and hides Tuesday's.
		assertEquals(View.VISIBLE, second.findViewWithTag("day_2").getVisibility());
		assertEquals(View.INVISIBLE, second.findViewWithTag("day_3").getVisibility());
		assertFalse(((TextView) second.findViewById(R.id.times)).getText().toString().isEmpty());
	}

	@Test
	public void incompleteTaskToastShowsOnce() throws Exception {
		TestSupport.writeTasks("8,0,127,9,1");
		// Two fresh tasks with no type or time are added, so two of the three rows are incomplete.
		TaskStore.getInstance(app).addTask(TaskStore.getInstance(app).createTask());
		TaskStore.getInstance(app).addTask(TaskStore.getInstance(app).createTask());
		storeVersion(12);
		MainActivity activity = start();

		// All three rows are bound and two are incomplete, yet only one toast is expected.
		row(activity, 0);
		row(activity, 1);
		row(activity, 2);

		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.toast_incomplete_task), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newOpensEditorOnAFreshTaskAndAgainOnItWhileIncomplete() throws Exception {
		// The highest stored id is 4, so the first new task gets 5.
		TestSupport.writeTasks("8,0,127,9,4");
		storeVersion(12);
		MainActivity activity = start();

		shadowOf(activity).clickMenuItem(R.id.action_new);
		Intent first = shadowOf(activity).getNextStartedActivity();
		// The second press finds the fresh task still incomplete and opens the editor on id 5
		// again rather than creating 6.
		shadowOf(activity).clickMenuItem(R.id.action_new);
		Intent second = shadowOf(activity).getNextStartedActivity();

		assertEquals(EditTaskActivity.class.getName(), first.getComponent().getClassName());
		assertEquals(5, first.getIntExtra("uk.co.alrolin.timedtoggles.taskid", -1));
		assertEquals(5, second.getIntExtra("uk.co.alrolin.timedtoggles.taskid", -1));
	}

	@Test
	public void tappingARowOpensItsTask() throws Exception {
		TestSupport.writeTasks("8,0,127,9,3");
		storeVersion(12);
		MainActivity activity = start();

		row(activity, 0).performClick();

		// The row click starts the editor through the application context, so the started intent
		// is read from the application's shadow, not the activity's.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(EditTaskActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(3, intent.getIntExtra("uk.co.alrolin.timedtoggles.taskid", -1));
	}

	@Test
	public void tickedRowsShowMatchingItemsAndDeleteAfterYes() throws Exception {
		// Task 2 is paused, with true in its seventh field.
		TestSupport.writeTasks("8,0,127,9,1", "9,0,127,10,2,-1,true", "10,0,127,3,3");
		storeVersion(12);
		MainActivity activity = start();
		Menu menu = activity.getOptionsMenu();

		((CheckBox) row(activity, 0).findViewById(R.id.checkSelect)).setChecked(true);
		// Menu items follow the ticked rows: delete and pause show once a row is ticked, and play
		// shows while a paused row is ticked and hides again when it is unticked.
		assertTrue(menu.findItem(R.id.action_delete).isVisible());
		assertTrue(menu.findItem(R.id.action_pause).isVisible());
		assertFalse(menu.findItem(R.id.action_play).isVisible());
		CheckBox paused = (CheckBox) row(activity, 1).findViewById(R.id.checkSelect);
		paused.setChecked(true);
		assertTrue(menu.findItem(R.id.action_play).isVisible());
		paused.setChecked(false);
		assertFalse(menu.findItem(R.id.action_play).isVisible());

		shadowOf(activity).clickMenuItem(R.id.action_delete);
		// The neutral button answers no, so all three tasks remain.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals("no deletes without a yes", 3, TaskStore.getInstance(app).getTasks().size());
		shadowOf(activity).clickMenuItem(R.id.action_delete);
		answerYes();

		// After yes there are two rows, task 1 is gone from the store and the file (",9,1," was
		// its type-and-id pair), and task 3's pair is still written. The delete item is hidden and
		// the selection is emptied. Task 2 is paused, so task 3 heads the next alarm.
		assertEquals(2, activity.getListAdapter().getCount());
		assertNull(TaskStore.getInstance(app).findTask(1));
		String file = TestSupport.readTasks();
		assertFalse(file.contains(",9,1,"));
		assertTrue(file.contains(",3,3,"));
		assertFalse(menu.findItem(R.id.action_delete).isVisible());
		assertEquals(3, TestSupport.alarmIntent().getIntArrayExtra("uk.co.alrolin.timedtoggles.taskid")[0]);
		assertTrue(TaskListAdapter.getSelectedIds().isEmpty());
	}

	@Test
	public void pauseAndPlaySetTheTickedTasksSaveAndReschedule() throws Exception {
		TestSupport.writeTasks("8,0,127,9,1", "9,0,127,10,2,-1,true");
		storeVersion(12);
		MainActivity activity = start();

		((CheckBox) row(activity, 0).findViewById(R.id.checkSelect)).setChecked(true);
		// Pausing task 1 leaves both tasks paused, so no alarm is pending, and the cleared
		// selection hides pause.
		shadowOf(activity).clickMenuItem(R.id.action_pause);
		assertTrue(TaskStore.getInstance(app).findTask(1).isPaused());
		assertNull("nothing runs, no alarm", TestSupport.alarmIntent());
		assertFalse(activity.getOptionsMenu().findItem(R.id.action_pause).isVisible());

		((CheckBox) row(activity, 1).findViewById(R.id.checkSelect)).setChecked(true);
		// Playing task 2 makes it the only runnable task, so it heads the alarm. Both saved lines
		// now carry last run -1 and the paused flag in their sixth and seventh fields.
		shadowOf(activity).clickMenuItem(R.id.action_play);
		assertFalse(TaskStore.getInstance(app).findTask(2).isPaused());
		assertEquals(2, TestSupport.alarmIntent().getIntArrayExtra("uk.co.alrolin.timedtoggles.taskid")[0]);
		String file = TestSupport.readTasks();
		assertTrue(file.contains("8,0,127,9,1,-1,true"));
		assertTrue(file.contains("9,0,127,10,2,-1,false"));
	}

	@Test
	public void flightModeAsksThenTurnsOnAndTurnsOffAgain() throws Exception {
		TestSupport.writeTasks("8,0,127,5,1", "9,0,127,9,2");
		storeVersion(12);
		MainActivity activity = start();
		// The icon's source resource id before any switching, compared later with the icon after
		// flight mode is turned off.
		int offIcon = shadowOf(activity.getOptionsMenu().findItem(R.id.action_aeroplane_mode).getIcon()).getCreatedFromResId();

		// Turning flight mode on asks first, so nothing changes until yes; the switch is then
		// awaited with waitForRunners before any check.
		shadowOf(activity).clickMenuItem(R.id.action_aeroplane_mode);
		assertFalse(TaskStore.getInstance(app).isInFlightMode());
		answerYes();
		TestSupport.waitForRunners();

		assertTrue(TaskStore.getInstance(app).isInFlightMode());
		assertEquals(R.drawable.alerts_and_states_airplane_mode_on, iconOf(activity));
		// The su log records the settings command. In flight mode the scheduler leaves out task 1
		// (type 5), so only task 2 is pending.
		assertTrue(TestSupport.suLog("airplane_mode_on 1").contains("command: settings put global airplane_mode_on 1"));
		assertArrayEquals("weekly Wi-Fi task left out", new int[] {2},
				TestSupport.alarmIntent().getIntArrayExtra("uk.co.alrolin.timedtoggles.taskid"));

		// Turning flight mode off needs no yes: with no answerYes, the checks expect flight mode
		// off, the starting icon back, the re-enabled toast and the off command logged.
		shadowOf(activity).clickMenuItem(R.id.action_aeroplane_mode);
		TestSupport.waitForRunners();
		assertFalse(TaskStore.getInstance(app).isInFlightMode());
		assertEquals(R.drawable.alerts_and_states_airplane_mode_off, iconOf(activity));
		assertEquals(offIcon, iconOf(activity));
		assertEquals(app.getString(R.string.toast_tasks_reenabled), ShadowToast.getTextOfLatestToast());
		assertTrue(TestSupport.suLog("airplane_mode_on 0").contains("command: settings put global airplane_mode_on 0"));
	}

	@Test
	public void immediateFlightModeSkipsTheQuestion() throws Exception {
		// With immediate_flightmode_noconfirm set, the press switches straight on with no dialog,
		// and the su log holds the airplane-mode broadcast with state true.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("immediate_flightmode_noconfirm", true).commit();
		storeVersion(12);
		MainActivity activity = start();

		shadowOf(activity).clickMenuItem(R.id.action_aeroplane_mode);
		TestSupport.waitForRunners();

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(TaskStore.getInstance(app).isInFlightMode());
		assertTrue(TestSupport.suLog("airplane_mode_on 1").contains("AIRPLANE_MODE --ez state true"));
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		storeVersion(12);
		MainActivity activity = start();

		shadowOf(activity).clickMenuItem(R.id.action_about);

		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.12"));
	}

	/**
	 * Returns the resource id the aeroplane-mode item's current icon was created from, so icon
	 * changes are compared by id rather than by drawable.
	 */
	private static int iconOf(MainActivity activity) {
		return shadowOf(activity.getOptionsMenu().findItem(R.id.action_aeroplane_mode).getIcon()).getCreatedFromResId();
	}
}
