/*
 * Drives the task editor under Robolectric. Each test seeds task lines or creates a task, then
 * opens the editor on one id through the same intent extra the alarms carry. It then works the
 * editor's rows, dialogs, seek bar and menu items, and checks the in-memory task, the saved lines
 * read back through TestSupport and the pending alarm. A task line's first five fields are hour,
 * minute, day bitmask, type and id, so "8,0,127,9,1" is task 1 of type 9 at 08:00 on all seven
 * days.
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
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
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

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.navigation.ParentIntentSupport;

@RunWith(RobolectricTestRunner.class)
public class EditTaskActivityTest {

	/**
	 * The editor reads the task id from this extra, and the alarm intents checked below carry
	 * their id arrays under the same key.
	 */
	private static final String TASK_ID = "uk.co.alrolin.timedtoggles.taskid";
	private Application app;
	/**
	 * Set by edit and editNew, so it stays null until a test has opened the editor.
	 */
	private TaskStore store;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** Opens the editor the way the main screen does, on the stored task with the given id. */
	private EditTaskActivity edit(int taskId) {
		store = TaskStore.getInstance(app);
		Intent intent = new Intent(app, EditTaskActivity.class).putExtra(TASK_ID, taskId);
		// setup() takes the activity through create, start and resume, and idling the main looper
		// then runs work those steps posted, so views and dialogs are settled before the test
		// looks at them.
		EditTaskActivity activity = Robolectric.buildActivity(EditTaskActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Opens the editor on a fresh task, as menu "new" does. */
	private EditTaskActivity editNew() {
		store = TaskStore.getInstance(app);
		// The task is added before the editor opens because the editor looks its id up in the
		// store; the tests then expect this first id on an empty store to be 1.
		Task task = store.createTask();
		store.addTask(task);
		return edit(task.id);
	}

	private AlertDialog open(EditTaskActivity activity, int layoutId) {
		// Clicking a row layout is how the editor opens its dialogs, and the looper is idled so
		// the dialog exists before the latest one is fetched.
		activity.findViewById(layoutId).performClick();
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String text(EditTaskActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void newTaskStartsWithItsMenuAndPrompts() throws Exception {
		EditTaskActivity activity = editNew();

		// A fresh task has no type or time yet, so both rows show their prompts, the paused panel
		// is hidden and the level bar is gone.
		assertEquals(app.getString(R.string.label_set_the_task), text(activity, R.id.textSelectedTask));
		assertEquals(app.getString(R.string.label_set_time), text(activity, R.id.textTime));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutPaused).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.seekBar).getVisibility());
	}

	@Test
	public void pickerOffersSupportedTypesAndSetStoresTheChoice() throws Exception {
		// The Wi-Fi feature is reported so the Wi-Fi types are expected in the list; no Bluetooth
		// feature is set, and the Bluetooth types are expected absent.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
		// Task 1 is type 9 at 08:00 with a last-run time in its sixth field and paused false in
		// its seventh, which is why the last-run row starts visible.
		TestSupport.writeTasks("8,0,127,9,1,1700000000000,false", "9,0,127,3,2");
		EditTaskActivity activity = edit(1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutLastRun).getVisibility());

		AlertDialog dialog = open(activity, R.id.layoutTask);
		List<String> names = Arrays.asList(MainActivity.availableTasks.getAvailableNames());
		assertTrue(names.contains("Wi-Fi on"));
		// Without the rooted_device preference, the root-only types are left out of the list.
		assertFalse("root only", names.contains("Flight mode on"));
		assertFalse("no Bluetooth here", names.contains("Bluetooth on"));
		// The names array is the one the dialog lists, so the index of type 9's name is the row
		// expected to be pre-checked.
		assertEquals(names.indexOf("Auto sync on"), dialog.getListView().getCheckedItemPosition());

		// Picking a row and then cancelling must leave the stored type at 9, because the choice is
		// applied by the positive button.
		shadowOf(dialog).clickOnItem(names.indexOf("Device volume"));
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("cancel changes nothing", 9, store.findTask(1).getType());

		dialog = open(activity, R.id.layoutTask);
		shadowOf(dialog).clickOnItem(names.indexOf("Device volume"));
		press(dialog, AlertDialog.BUTTON_POSITIVE);

		// Device volume is type 17. Changing the type clears the last run, so the saved line
		// becomes 8, 0, 127, 17, 1, -1; the last-run row hides and the level bar appears for this
		// type.
		assertEquals(17, store.findTask(1).getType());
		assertTrue(text(activity, R.id.textSelectedTask).startsWith("Device volume"));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutLastRun).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.seekBar).getVisibility());
		assertTrue(TestSupport.readTasks().startsWith("8,0,127,17,1,-1,"));
	}

	@Test
	public void rootOnlyTypesNeedARootedDeviceAndSetWithNoRowChangesNothing() throws Exception {
		EditTaskActivity activity = editNew();
		AlertDialog dialog = open(activity, R.id.layoutTask);
		// Pressing set with no row picked keeps the new task's type at 0.
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, store.findTask(1).getType());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("rooted_device", true).commit();
		// The list of available types is held in a static field, so it is cleared here to make the
		// next dialog rebuild it with the rooted preference now on.
		MainActivity.availableTasks = null;
		open(activity, R.id.layoutTask);
		List<String> names = Arrays.asList(MainActivity.availableTasks.getAvailableNames());
		assertTrue(names.containsAll(Arrays.asList("Flight mode on", "Reboot", "Power off")));
	}

	@Test
	public void timePickerStartsAtNowAndStoresTheTime() throws Exception {
		EditTaskActivity activity = editNew();
		TimePickerDialog dialog = (TimePickerDialog) open(activity, R.id.layoutTime);
		// While the task has no time, the picker opens on the current hour; once 07:45 is stored,
		// it reopens on hour 7.
		assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), shadowOf(dialog).getHourOfDay());

		dialog.updateTime(7, 45);
		press(dialog, AlertDialog.BUTTON_POSITIVE);

		assertEquals(7, store.findTask(1).getHour());
		assertEquals(45, store.findTask(1).getMinute());
		assertEquals(store.findTask(1).getTimeText(), text(activity, R.id.textTime));
		dialog = (TimePickerDialog) open(activity, R.id.layoutTime);
		assertEquals(7, shadowOf(dialog).getHourOfDay());
	}

	@Test
	public void daysDialogStoresTheTickedDaysAndCompletesTheTask() throws Exception {
		EditTaskActivity activity = editNew();
		Task task = store.findTask(1);
		// The type and time are set on the in-memory task so that the days are the last missing
		// piece; saving them then makes the task complete, saved and scheduled.
		task.setType(9);
		task.setHour(6);
		task.setMinute(0);

		AlertDialog dialog = open(activity, R.id.layoutDays);
		// Row 0 is Sunday, day 1, and it starts ticked because day 1 starts enabled.
		assertTrue(dialog.getListView().isItemChecked(0));
		shadowOf(dialog).clickOnItem(0);
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue("cancel changes nothing", task.isDayEnabled(1));

		dialog = open(activity, R.id.layoutDays);
		// Unticking rows 0 and 6 clears days 1 and 7, which are bits 1 and 64, so the saved mask
		// goes from 127 to 127 - 1 - 64 = 62.
		shadowOf(dialog).clickOnItem(0);
		shadowOf(dialog).clickOnItem(6);
		press(dialog, AlertDialog.BUTTON_POSITIVE);

		assertFalse(task.isDayEnabled(1));
		assertFalse(task.isDayEnabled(7));
		assertTrue(task.isDayEnabled(2));
		View days = activity.findViewById(R.id.layoutDays);
		// Each day indicator carries a day_N tag, and a disabled day is made invisible rather than
		// gone.
		assertEquals(View.INVISIBLE, days.findViewWithTag("day_1").getVisibility());
		assertEquals(View.VISIBLE, days.findViewWithTag("day_2").getVisibility());
		assertTrue(TestSupport.readTasks().startsWith("6,0,62,9,1,"));
		// Saving a complete task schedules it, so the pending alarm carries task 1.
		assertArrayEquals(new int[] {1}, TestSupport.alarmIntent().getIntArrayExtra(TASK_ID));
	}

	@Test
	public void untickingEveryDayLeavesTheTaskIncompleteAndUnsaved() throws Exception {
		TestSupport.writeTasks("6,0,127,9,1");
		EditTaskActivity activity = edit(1);

		AlertDialog dialog = open(activity, R.id.layoutDays);
		// Clicking all seven rows unticks every day of the all-days task, mask 127.
		for (int i = 0; i < 7; i++) shadowOf(dialog).clickOnItem(i);
		press(dialog, AlertDialog.BUTTON_POSITIVE);

		assertFalse(store.findTask(1).isComplete());
		// The task is incomplete, so nothing is written and the file keeps its original line.
		assertEquals("6,0,127,9,1", TestSupport.readTasks().trim());
	}

	@Test
	public void seekBarSetsTheLevelAndSavesOnRelease() throws Exception {
		// Type 14 with 255 in the ninth field starts the bar at 100.
		TestSupport.writeTasks("6,0,127,14,1,-1,false,0,255");
		EditTaskActivity activity = edit(1);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
		assertEquals(100, seekBar.getProgress());

		// Half the bar gives 255 × 50 / 100 = 127.5, which the test expects stored as 128 and
		// shown as 50%.
		seekBar.setProgress(50);
		assertEquals(128, store.findTask(1).getBrightness());
		assertEquals("Screen brightness 50%", text(activity, R.id.textSelectedTask));
		// setProgress does not end a touch, so the listener's stop callback is called by hand;
		// that callback is where the level is saved.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);

		assertTrue(TestSupport.readTasks().trim().endsWith(",128"));
	}

	@Test
	public void pauseAndResumeSwapItemsPanelAndAlarm() throws Exception {
		TestSupport.writeTasks("6,0,127,9,1");
		EditTaskActivity activity = edit(1);

		// Pausing the only task writes paused true into its line and leaves no alarm pending.
		// Playing it afterwards schedules task 1 again.
		shadowOf(activity).clickMenuItem(R.id.action_edit_pause);
		assertTrue(store.findTask(1).isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutPaused).getVisibility());
		assertTrue(TestSupport.readTasks().contains(",true,"));
		assertNull(TestSupport.alarmIntent());

		shadowOf(activity).clickMenuItem(R.id.action_edit_play);
		assertFalse(store.findTask(1).isPaused());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutPaused).getVisibility());
		assertArrayEquals(new int[] {1}, TestSupport.alarmIntent().getIntArrayExtra(TASK_ID));
	}

	@Test
	public void deleteAsksThenRemovesTheTaskAndGoesUp() throws Exception {
		TestSupport.writeTasks("6,0,127,9,1", "7,0,127,10,2");
		EditTaskActivity activity = edit(1);

		// The delete item only asks; the task count stays 2 until the positive button is pressed.
		shadowOf(activity).clickMenuItem(R.id.action_edit_delete);
		assertEquals(2, store.getTasks().size());
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

		assertNull(store.findTask(1));
		assertFalse(TestSupport.readTasks().contains(",9,1,"));
		// Task 2 is then the only task, so the alarm is rescheduled for it.
		assertArrayEquals(new int[] {2}, TestSupport.alarmIntent().getIntArrayExtra(TASK_ID));
		assertEquals(app.getString(R.string.toast_task_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upSettingsAndAboutLeaveTheEditor() throws Exception {
		EditTaskActivity activity = editNew();

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), activity.getParentActivityIntent().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertEquals(PreferencesActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.action_about);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.12"));
	}

	@Test
	public void metaDataParentIsReachedByItsLauncherIntent() throws Exception {
		EditTaskActivity activity = editNew();
		ParentIntentSupport support = new ParentIntentSupport();

		// The editor's meta-data names the main screen as its parent, and the main screen names no
		// parent of its own, so getUpIntent returns a main launcher intent rather than a plain
		// component intent.
		Intent up = support.getUpIntent(activity);
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, up.getAction());
		assertTrue(up.hasCategory(Intent.CATEGORY_LAUNCHER));

		// navigateUp adds FLAG_ACTIVITY_CLEAR_TOP before starting the intent and then finishes the
		// editor; the assertions check both.
		support.navigateUp(activity, up);
		assertTrue(activity.isFinishing());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
