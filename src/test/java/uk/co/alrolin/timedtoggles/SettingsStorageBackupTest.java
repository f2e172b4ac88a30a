/*
 * Robolectric tests of the preferences screen, the task file that TaskStore loads and saves, and
 * the BackupToggles agent. Each test begins from TestSupport.reset(), so singletons and cached
 * lists from an earlier test cannot leak in. Task rows are written straight to the private file
 * and then read back through TaskStore. restart() drops the store singleton, so the next
 * getInstance reloads from disk as a fresh process would. The backup tests drive the agent's
 * onBackup and onRestore directly and then check the file, the preferences and the alarm they
 * leave behind.
 */
package uk.co.alrolin.timedtoggles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SettingsStorageBackupTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		// These are the default preferences that both the settings screen and the backup agent
		// read and write.
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Forgets the loaded store, as a restart of the app does. */
	private static void restart() throws Exception {
		TestSupport.clearStatic(TaskStore.class, "instance");
	}

	private BackupToggles agent() {
		// Going through the controller runs the agent's create step with the application context
		// before onBackup or onRestore is called.
		return BackupAgentController.of(new BackupToggles()).create().get();
	}

	@Test
	public void settingsShowThePreferencesAndTheAlertSummary() throws Exception {
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

		assertTrue(activity.findPreference("flightmode_kitkat") != null);
		assertEquals(app.getString(R.string.pref_no_alert_set),
				activity.findPreference("notification_sound").getSummary().toString());
		// The summary is read again without recreating the activity, so the screen is expected to
		// follow preference changes as they are committed.
		prefs.edit().putString("notification_sound", "content://media/internal/audio/media/1").commit();
		assertFalse(app.getString(R.string.pref_no_alert_set).equals(
				activity.findPreference("notification_sound").getSummary().toString()));
		assertEquals(MainActivity.class.getName(), activity.getParentActivityIntent().getComponent().getClassName());
		// No assertion follows, so this only checks that handling the home item does not throw.
		shadowOf(activity).clickMenuItem(android.R.id.home);
	}

	@Test
	public void rootedDeviceClearsTheTypesAndReschedulesAndEveryChangeTellsBackup() throws Exception {
		// A single task whose fourth field, the type, is 9 and whose fifth field, the id, is 1.
		TestSupport.writeTasks("8,0,127,9,1");
		Robolectric.buildActivity(PreferencesActivity.class).setup();
		MainActivity.availableTasks = new AvailableTasks(app);
		BackupManager backup = new BackupManager(app);

		prefs.edit().putBoolean("postpone", true).commit();
		// Each committed preference change is expected to notify BackupManager once, so the count
		// goes up by one per change.
		assertEquals(1, shadowOf(backup).getDataChangedCount());
		assertTrue(MainActivity.availableTasks != null);
		// Changing postpone alone schedules no alarm.
		assertNull(TestSupport.alarmIntent());

		// Turning on rooted_device is expected to drop the cached availableTasks and reschedule.
		// The new alarm carries task id 1 in its taskid extra.
		prefs.edit().putBoolean("rooted_device", true).commit();
		assertNull(MainActivity.availableTasks);
		assertArrayEquals(new int[] {1}, TestSupport.alarmIntent().getIntArrayExtra("uk.co.alrolin.timedtoggles.taskid"));
		assertEquals(2, shadowOf(backup).getDataChangedCount());
	}

	@Test
	public void taskLinesKeepTheirFieldsAndIncompleteRowsAreLeftOut() throws Exception {
		// Only the first and fourth rows are kept. Row two has -1 in its first two fields and id
		// 9, and the settings line is not a task row.
		TestSupport.writeTasks("8,5,127,9,3", "-1,-1,127,0,9", "_settings._.backup|true|true|true||true|true",
				"22,30,65,14,4,1700000000000,true,2,128");
		TaskStore store = TaskStore.getInstance(app);
		assertEquals(2, store.getTasks().size());
		// The dropped row's id still counts, so the next id is 9 + 1 = 10 rather than 5.
		assertEquals("an incomplete row's id is not handed out again", 10, store.createTask().id);
		Task full = store.findTask(4);
		// All nine fields round-trip. The sixth field is a millisecond timestamp beyond int range,
		// so it must be held as a long.
		assertEquals("22,30,65,14,4,1700000000000,true,2,128", full.toString());
		assertEquals(1700000000000L, Long.parseLong(full.toString().split(",")[5]));
		// A five-field row is padded with defaults: -1, false, 0, -1.
		assertEquals("8,5,127,9,3,-1,false,0,-1", store.findTask(3).toString());
		// With fewer than four fields, the first two become -1, the third (127) is kept, the type
		// becomes 0 and the id -1.
		assertEquals("fewer than four fields", "-1,-1,127,0,-1,-1,false,0,-1", new Task("8,0,127").toString());

		store.findTask(3).setPaused(true);
		// The blank task from createTask is expected not to survive the reload, so the count stays
		// at two.
		store.addTask(store.createTask());
		store.saveAll(app);
		restart();
		assertEquals(2, TaskStore.getInstance(app).getTasks().size());
		assertTrue(TaskStore.getInstance(app).findTask(3).isPaused());
		// saveAll writes task rows only. The settings line appears only in backup data.
		assertFalse(TestSupport.readTasks().contains("_settings"));
	}

	@Test
	public void oldPreferenceTasksMoveToTheFileAndFlightModeSurvivesARestart() throws Exception {
		// This is the older storage: rows kept under TaskNumber_n keys in the TaskData
		// preferences. The first row has no id field.
		app.getSharedPreferences("TaskData", 0).edit().putString("TaskNumber_0", "7,0,127,9")
				.putString("TaskNumber_1", "9,15,3,10,5").commit();

		TaskStore store = TaskStore.getInstance(app);
		assertEquals(2, store.getTasks().size());
		assertEquals(1, ((Task) store.getTasks().get(0)).id);
		// Migration gives the id-less row id 1 and writes both rows to the file, with the extra
		// fields appended.
		assertTrue(TestSupport.readTasks().contains("7,0,127,9,1,"));
		assertTrue(TestSupport.readTasks().contains("9,15,3,10,5,"));

		// The flight-mode flag must persist across a restart, just as the migrated tasks do.
		store.setInFlightMode(app, true);
		restart();
		assertTrue(TaskStore.getInstance(app).isInFlightMode());
		assertEquals(2, TaskStore.getInstance(app).getTasks().size());
	}

	@Test
	public void aReadErrorPartWayKeepsTheTaskFileAndLoadsFlightMode() throws Exception {
		TestSupport.writeTasks("8,0,127,9,1", "9,0,127,10,2");
		// Flight mode is seeded in the FlightMode preferences, which the store is expected to read
		// even though the task file fails.
		app.getSharedPreferences("FlightMode", 0).edit().putBoolean("IsInFlightMode", true).commit();
		// The file fails after its first line, as a failing disk does.
		ContextWrapper failingDisk = new ContextWrapper(app) {
			@Override
			public FileInputStream openFileInput(String name) throws FileNotFoundException {
				return new FileInputStream(new File(getFilesDir(), name)) {
					// "8,0,127,9,1\n" is 12 bytes. Reads pass through until 12 bytes are consumed,
					// and every read after that throws.
					private int left = "8,0,127,9,1\n".length();

					@Override
					public int available() {
						// Reporting 0 gives a reader no hint of the bytes that remain.
						return 0;
					}

					@Override
					public int read(byte[] buffer, int offset, int length) throws IOException {
						if (left == 0) throw new IOException("read error");
						// Each read is capped at the bytes left, so the error lands exactly at the
						// end of the first line.
						int read = super.read(buffer, offset, Math.min(length, left));
						left -= read;
						return read;
					}
				};
			}
		};

		TaskStore store = TaskStore.getInstance(failingDisk);
		assertTrue(store.isInFlightMode());
		store.findTask(1).setHour(7);
		// The store is changed and saved after a partial read, yet both original lines must
		// remain. A load that failed part way is not allowed to overwrite the file and lose task
		// 2.
		store.saveAll(app);

		assertEquals("8,0,127,9,1\n9,0,127,10,2\n", TestSupport.readTasks());
	}

	@Test
	public void backupWritesTheTaskFileWithTheSettingsLine() throws Exception {
		TestSupport.writeTasks("8,0,127,9,1");
		prefs.edit().putBoolean("postpone", true).putString("notification_sound", "content://sound").commit();
		BackupDataOutput output = BackupDataOutputFactory.newInstance();

		// Null old and new state are enough here, since the test checks only the written entity.
		agent().onBackup(null, output, null);

		BackupDataEntity entity = shadowOf(output).getEntities().get(0);
		assertEquals("TaskListBackup", entity.key());
		// The data is the task file, a blank line, then a |-separated settings line. The fields
		// run in this order: wakelock_longer, immediate_flightmode_noconfirm, postpone,
		// notification_sound, toast_on_task_run, vibrate_on_task_run. Here toast comes out true
		// from its default.
		assertEquals("8,0,127,9,1\n\n_settings._.backup|false|false|true|content://sound|true|false\n",
				new String(entity.data()));
	}

	@Test
	public void restoreOntoAnEmptyListWritesTasksSettingsAndReschedules() throws Exception {
		// The second row carries a last-run timestamp, which restore is expected to clear.
		byte[] data = "8,0,127,9,1\n9,0,127,10,2,1700000000000,false\n_settings._.backup|true|true|false|content://sound|false|true\n".getBytes();

		// The "other" entity is skipped, and only the TaskListBackup key is applied. The list
		// starts empty, so the rows are written.
		agent().onRestore(BackupDataInputBuilder.newBuilder().addEntity(BackupDataEntity.create("other", "x"))
				.addEntity(BackupDataEntity.create("TaskListBackup", data)).build(), 1, null);

		assertEquals(2, TaskStore.getInstance(app).getTasks().size());
		assertFalse("last runs cleared", TaskStore.getInstance(app).findTask(2).hasLastRun());
		assertTrue(prefs.getBoolean("wakelock_longer", false));
		assertTrue(prefs.getBoolean("immediate_flightmode_noconfirm", false));
		assertEquals("content://sound", prefs.getString("notification_sound", ""));
		assertFalse(prefs.getBoolean("toast_on_task_run", true));
		assertTrue(prefs.getBoolean("vibrate_on_task_run", false));
		// Restoring reschedules, so the first task's alarm is set.
		assertArrayEquals(new int[] {1}, TestSupport.alarmIntent().getIntArrayExtra("uk.co.alrolin.timedtoggles.taskid"));
	}

	@Test
	public void restoreKeepsExistingTasksAndAMissingSettingsLineKeepsSettings() throws Exception {
		TestSupport.writeTasks("8,0,127,9,1");
		// A list that already holds tasks is left as it is, and the backup rows are ignored.
		agent().onRestore(BackupDataInputBuilder.newBuilder()
				.addEntity(BackupDataEntity.create("TaskListBackup", "9,0,127,10,2\n")).build(), 1, null);
		assertEquals("8,0,127,9,1", TestSupport.readTasks().trim());

		restart();
		// Deleting the file empties the list. The backup has no settings line, so the postpone
		// value set below must survive.
		new java.io.File(app.getFilesDir(), "tasks").delete();
		prefs.edit().putBoolean("postpone", true).commit();
		agent().onRestore(BackupDataInputBuilder.newBuilder()
				.addEntity(BackupDataEntity.create("TaskListBackup", "9,0,127,10,2\n")).build(), 1, null);
		assertEquals(1, TaskStore.getInstance(app).getTasks().size());
		assertTrue(prefs.getBoolean("postpone", false));
	}
}
