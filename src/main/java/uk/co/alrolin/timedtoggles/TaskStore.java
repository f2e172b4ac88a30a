package uk.co.alrolin.timedtoggles;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Uniform access point for all our tasks.
 */
public final class TaskStore {
    /**
     * Single shared store, created and loaded on the first getInstance call.
     */
    private static TaskStore instance = null;
    private static final Object lock = new Object();

    private ArrayList<Task> tasks = null;
    private ReentrantLock taskLock = new ReentrantLock();
    private boolean inFlightMode = false;
    /**
     * Set by removals so the next save writes even when no remaining task has changed.
     */
    private boolean dirty = false;
    /**
     * Set when the task file could not be read to its end, so no save overwrites it.
     */
    private boolean loadFailed = false;
    /**
     * Highest id seen so far; nextId hands out the next value.
     */
    private int maxId = 0;

    private void saveTasks(
		    Context context,
            boolean forceBackup)
    {
	    // A forced backup or a pending removal both force the file write.
	    boolean needBackup = forceBackup || dirty;
        // save when a task has changed or a backup is already needed
        boolean forceSave = needBackup;
        String lineSep = System.getProperty("line.separator"); // better done once!
        String toWrite = "";

        taskLock.lock();
        try {

            // Incomplete tasks are left out of the file but stay in memory.
            Iterator<Task> iterator = this.tasks.iterator();
            while (iterator.hasNext()) {

                Task current = iterator.next();

                if (current.isChanged())
                    forceSave = true;

                // append to toWrite if complete; don't add invalid rows to the file
                if (current.isComplete()) {
                    toWrite += current.toString() + lineSep;
	                if (current.isPending())
		                needBackup = true;
                }

                // clear changed and pending status
                current.clearChanged();
            }
            // perform save, unless no changes have taken place
            if (forceSave && !loadFailed) {
                try {
                    // Overwrites the whole private "tasks" file with only the complete tasks.
                    OutputStreamWriter oSW = new OutputStreamWriter(context.openFileOutput("tasks", Context.MODE_PRIVATE));
                    try {
                        oSW.write(toWrite);
                    } finally {
                        oSW.close();
                    }
                } catch (IOException ex) {
                    // A failed write is only logged; the changed flags are already cleared, so the
                    // next save won't write unless something changes again.
                    Log.e("Exception", "Saving tasks to storage failed: " + ex.toString());
                }
	            // depending on the backup boolean:
	            if (needBackup)
			        new BackupManager(context).dataChanged();
            }

        } finally {
            taskLock.unlock();
        }
    }

    /**
     * Only the first call loads, using its context; later calls ignore the context passed.
     */
    public static TaskStore getInstance(Context context) {
        if (instance == null) {
            instance = new TaskStore();
            instance.loadTasks(context);
        }

        return instance;
    }


    private void loadTasks (Context context)
    {
        taskLock.lock();
        // Nulling the list triggers the file read below; migration leaves it non-null, so the read
        // is skipped.
        this.tasks = null;
        loadFailed = false;
        try {

            // No task file yet: tasks come from the older preference storage, and the file is
            // written if any were found.
            if (!(new File(context.getFilesDir(),"tasks")).exists()) {
                migrateLegacyTasks(context);
                if (!this.tasks.isEmpty())
                    saveTasks(context, true);
            }

            InputStream ins = null;
            // A missing file leaves the list empty. A read error keeps the tasks read so far and
            // holds back saves, so the file keeps the tasks that could not be read.
            try {
                // import tasks from file if tasks array is null
                if (this.tasks == null) {
                    // Starts empty, so a missing or unreadable file leaves an empty list.
                    this.tasks = new ArrayList<Task>();
                    ins = context.openFileInput("tasks");
                    if (ins != null) {
                        InputStreamReader insReader = new InputStreamReader(ins);
                        BufferedReader taskReader = new BufferedReader(insReader);
                        String taskLine;
                        while ((taskLine = taskReader.readLine()) != null)
                            if (!taskLine.startsWith("_settings._.backup")) {
                                Task toAdd = new Task(taskLine);
                                // Dropped incomplete rows still raise maxId, so their ids are not
                                // handed out again.
                                if (toAdd.isComplete())
                                    tasks.add(toAdd);
                                // update max task ID here
                                if (toAdd.id > maxId)
                                    maxId = toAdd.id;
                            }
                        ins.close();
                    }
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                Log.e("Exception", "Loading tasks from storage failed: " + e.toString());
                loadFailed = true;
            } finally {
                if (ins != null) try { ins.close(); } catch (IOException e) { }
            }
            // load in-flight mode status
            SharedPreferences inFlightModeSettings = context.getSharedPreferences("FlightMode", Context.MODE_PRIVATE);
            inFlightMode = inFlightModeSettings.getBoolean("IsInFlightMode", false);
        } finally {
            taskLock.unlock();
        }
    }

    private void migrateLegacyTasks(Context context)
    {
        // Legacy tasks sit under TaskNumber_0, TaskNumber_1 and on, read until a key returns the
        // "-" default.
        tasks = new ArrayList<Task>();

        // load tasks
        SharedPreferences taskData = context.getSharedPreferences("TaskData",Context.MODE_PRIVATE);
        String currentTask = taskData.getString("TaskNumber_" + 0, "-");
        // iterate through stored tasks
        int taskNumber = 0;
        while (currentTask != "-") {

            Task newTask = new Task(currentTask);
            // Legacy rows without an id field get a new one from the counter.
            if (newTask.id == -1)
                newTask.id = nextId();
            else
            if (newTask.id > maxId)
                maxId = newTask.id;
            // Incomplete legacy tasks are kept here, unlike in the file loader; saving later
            // leaves them out of the file.
            tasks.add(newTask);
            taskNumber += 1;
            currentTask = taskData.getString("TaskNumber_" + taskNumber,"-");
        }

        // load in-flight mode status
        SharedPreferences inFlightModeSettings = context.getSharedPreferences("FlightMode", Context.MODE_PRIVATE);
        inFlightMode = inFlightModeSettings.getBoolean("IsInFlightMode",false);
    }

    // allocate an ID for a task:
    private int nextId()
    {
        // Ids start at 1 when nothing has been loaded.
        maxId++;
        return maxId;
    }

    // reset tasks of the given type
    public final void resetTasksOfType(int taskType)
    {
        taskLock.lock();
        try {
            for (int taskCnt = 0; taskCnt < this.tasks.size(); taskCnt++) {
                Task current = this.tasks.get(taskCnt);
                // Only tasks that have repeated are touched, which resets their repeat count.
                if ((current.getType() == taskType) && (current.getIntervalMinutes() > 0)) {
                    current.touch();
                }
            }
        } finally {
            taskLock.unlock();
        }
    }

    // reset all tasks:
    public final void reloadAll(Context context)
    {
        //reset all!
        taskLock.lock();
        // The lock is reentrant, so loadTasks and saveTasks can take it again while it's held
        // here.
        try {
            // reloads the tasks
            //  - save is called automatically if we just loaded from the prefs
            //    and not from the task file
            loadTasks(context);
            // Clearing last runs marks every task changed, so the save below always writes.
            for (Task current : tasks)
                current.setLastRun(null);
            saveTasks(context,true);
            // Scheduling runs after the save, from the freshly loaded list.
            new TaskScheduler().schedule(context);
        } finally {
            taskLock.unlock();
        }
    }

    // set in-flight mode
    public final void setInFlightMode(Context context, boolean inFlightMode)
    {
        // Stored in the preference loadTasks reads; commit writes it synchronously.
        this.inFlightMode = inFlightMode;
        // save in-flight mode status
        SharedPreferences.Editor inFlightModeSettings = context.getSharedPreferences("FlightMode", Context.MODE_PRIVATE).edit();
        inFlightModeSettings.putBoolean("IsInFlightMode",this.inFlightMode);
        inFlightModeSettings.commit();
    }

    // add a task to the list
    public final void addTask(Task newTask)
    {
        taskLock.lock();
        try {
            tasks.add(newTask);
        } finally {
            taskLock.unlock();
        }
    }

    // method to manually lock or unlock the tasks
    public final void lockTasks(boolean acquire)
    {
        // Each lock must be paired with an unlock on the same thread; ReentrantLock throws if a
        // thread that doesn't hold it unlocks.
        if (acquire)
            taskLock.lock();
        else
            taskLock.unlock();
    }

    public final boolean isInFlightMode()
    {
        return inFlightMode;
    }

    public final ArrayList<Task> getTasks()
    {
        // Returns the live list, not a copy; callers iterating it should hold lockTasks.
        return tasks;
    }

    // remove a task from the list
    public final void removeTask(int id)
    {
        // delete task with the current ID
        taskLock.lock();
        try {
            // Only the first task with the id is removed; an unknown id changes nothing and leaves
            // dirty unset.
            for (int taskCnt = 0; taskCnt < tasks.size(); taskCnt++) {
                if (tasks.get(taskCnt).id == id) {
                    tasks.remove(taskCnt);
                    dirty = true;
                    break;
                }
            }
        } finally {
            taskLock.unlock();
        }
    }

    // save all tasks
    public final void saveAll(Context context)
    {
        saveTasks(context,false);
    }

    // create a new task with a fresh ID (not added to the task list)
    public final Task createTask()
    {
        // Uses up an id even if the task is never added.
        Task newTask = new Task();
        newTask.id = nextId();
        return newTask;
    }

    // locate a task in the list
    public final Task findTask(int id)
    {
        taskLock.lock();
        try {
            for (Task toCheck : tasks) {
                if (toCheck.id == id)
                    return toCheck;
            }
        } finally {
            taskLock.unlock();
        }
        // null when no task has the id.
        return null;
    }

    // retrieve the id of the first incomplete task, supposing
    // there is one; return -1 if all is well:
    public final int firstIncompleteId()
    {
        taskLock.lock();
        try {
            for (int taskCnt = 0; taskCnt < tasks.size(); taskCnt++) {
                if (!tasks.get(taskCnt).isComplete())
                    return tasks.get(taskCnt).id;
            }
        } finally {
            taskLock.unlock();
        }

        return -1;
    }

    // sort task list:
    public final void sortTasks()
    {
        taskLock.lock();
        try {
            // Sorts in place, so positions in the list from getTasks change.
            Collections.sort(tasks, new TaskTimeComparator());
        } finally {
            taskLock.unlock();
        }
    }
}
