package uk.co.alrolin.timedtoggles;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Resets the app's statics that outlive a test, and waits for work the app starts in the
 * background.
 */
final class TestSupport {

	static final File SU_LOG = new File(System.getenv("SU_STUB_LOG"));

	static void reset() throws Exception {
		clearStatic(TaskStore.class, "instance");
		clearStatic(TaskLabels.class, "taskNames");
		clearStatic(TaskLabels.class, "taskIds");
		TaskListAdapter.selectedIds.clear();
		MainActivity.availableTasks = null;
		BroadcastReceive.wakeLock = null;
		EditTaskActivity.activeInstance = null;
		SU_LOG.delete();
	}

	static void clearStatic(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Writes the private "tasks" file, one task a line, for the store to load. */
	static void writeTasks(String... lines) throws Exception {
		Files.write(new File(AppContext.getAppContext().getFilesDir(), "tasks").toPath(),
				(String.join("\n", lines) + "\n").getBytes());
	}

	/** The private "tasks" file as it stands. */
	static String readTasks() throws Exception {
		return new String(Files.readAllBytes(new File(AppContext.getAppContext().getFilesDir(), "tasks").toPath()));
	}

	/** The one alarm that is set, or null when none is. */
	static ShadowAlarmManager.ScheduledAlarm alarm() {
		AlarmManager alarms = (AlarmManager) AppContext.getAppContext().getSystemService(Context.ALARM_SERVICE);
		return shadowOf(alarms).peekNextScheduledAlarm();
	}

	/** The intent of the one alarm that is set, or null when none is. */
	static Intent alarmIntent() {
		ShadowAlarmManager.ScheduledAlarm alarm = alarm();
		return alarm == null ? null : shadowOf(alarm.operation).getSavedIntent();
	}

	/** Waits until every TaskRunnerTask started so far has finished. */
	static void waitForRunners() throws Exception {
		FutureTask<Void> marker = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		marker.get(30, TimeUnit.SECONDS);
	}

	/** What the su stand-in has recorded, waiting a little for a shell that is still starting. */
	static String suLog(String expected) throws Exception {
		String text = "";
		for (int i = 0; i < 50 && !text.contains(expected); i++) {
			if (SU_LOG.exists()) text = new String(Files.readAllBytes(SU_LOG.toPath()));
			if (!text.contains(expected)) Thread.sleep(100);
		}
		return text;
	}
}
