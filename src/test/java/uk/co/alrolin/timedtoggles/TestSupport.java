package uk.co.alrolin.timedtoggles;

import android.os.AsyncTask;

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

	private static void clearStatic(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Adds a task given in the task file's line format to the store, as if it had been loaded. */
	static Task addTask(String line) {
		Task task = new Task(line);
		TaskStore.getInstance(AppContext.getAppContext()).addTask(task);
		return task;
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
