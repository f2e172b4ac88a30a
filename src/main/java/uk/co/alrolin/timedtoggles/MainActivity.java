/*
 * Shows the task list and carries out actions on the tasks the user has selected: deleting them,
 * pausing or resuming them, creating or reopening a task for editing, and switching aeroplane
 * mode. Each change goes through the shared TaskStore instance. The change is followed by a list
 * adapter refresh, a save of all tasks and rescheduleAlarms, so the single pending alarm matches
 * the new task set. The selection is a static list on TaskListAdapter that these methods read and
 * then clear. optionsMenu is only assigned in onCreateOptionsMenu, so any code that touches menu
 * items needs the menu to exist first. On the first start after an install or an update, onCreate
 * stores the version and shows a welcome, restored or upgraded message.
 */
package uk.co.alrolin.timedtoggles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends ListActivity {

    private Process rootProcess = null;

    private boolean initialised;
    public static AvailableTasks availableTasks = null;

    /**
     * Shows a generic yes/no dialog box.
     */
    public static final void showConfirmDialog(Activity activity, int title, int message,
            int yesText, int noText, Runnable yesCallback, Runnable noCallback) {
        // The dialog is not cancelable, so Back or a tap outside will not dismiss it. The
        // yesCallback Runnable is passed to the positive button's listener and runs only when Yes
        // is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new PositiveClickListener(yesCallback));
        builder.setNeutralButton(R.string.no, new NegativeClickListener(null));
        builder.setIcon(R.drawable.ic_dialog_alert_holo_light);
        builder.show();
    }

    /**
     * Deletes the selected tasks
     */
    final void deleteSelectedTasks() {

        ListView listView = getListView();
        TaskStore store = TaskStore.getInstance(getApplicationContext());

        // Ids come from the adapter's static selection list, which the whole screen shares. It is
        // cleared only at the end of this method.
        ArrayList<Integer> selected = TaskListAdapter.getSelectedIds();
        for (Integer id : selected) {
            store.removeTask(id);
        }
        // optionsMenu must already be set by onCreateOptionsMenu here, or findItem would be called
        // on null.
        optionsMenu.findItem(R.id.action_delete).setVisible(false);

        ((TaskListAdapter) listView.getAdapter()).notifyDataSetChanged();

        // Save the updated tasks to disk
        store.saveAll(listView.getContext());
        hideActionItems();
        // Rescheduling after the removals means the scheduler no longer finds the deleted tasks in
        // the store, so no alarm stays set for them.
        rescheduleAlarms();

        // Emptying the shared selection last keeps the ids usable for every step above.
        TaskListAdapter.getSelectedIds().clear();
    }

    /**
     * Enables or disables the selected tasks
     * @param paused flag indicating whether tasks should be paused
     */
    private void setTasksEnabled(boolean paused) {

        // action_pause passes true and action_play passes false. Each selected id is looked up in
        // the store and gets that paused flag, then the same save-and-reschedule sequence as
        // deletion follows.
        ListView listView = getListView();
        TaskStore store = TaskStore.getInstance(getApplicationContext());

        ArrayList<Integer> selected = TaskListAdapter.getSelectedIds();
        for (Integer id : selected) {
            Task task = store.findTask(id);
            task.setPaused(paused);
        }
        hideActionItems();

        ((TaskListAdapter) listView.getAdapter()).notifyDataSetChanged();

        // Save the updated tasks to disk
        store.saveAll(listView.getContext());
        rescheduleAlarms();

        TaskListAdapter.getSelectedIds().clear();
    }

    /**
     * Hides the three selection actions once the selection has been acted on. It relies on
     * optionsMenu already being set.
     */
    final void hideActionItems() {
        optionsMenu.findItem(R.id.action_delete).setVisible(false);
        optionsMenu.findItem(R.id.action_pause).setVisible(false);
        optionsMenu.findItem(R.id.action_play).setVisible(false);
    }

    /**
     * Recomputes the next due tasks and replaces the single pending alarm through
     * TaskScheduler.schedule.
     */
    final void rescheduleAlarms() {
        new TaskScheduler().schedule(getApplicationContext());
    }

    /**
     * Stores the flight-mode flag, switches the menu icon to its on state and runs TaskRunnerTask
     * with a forced state of true. The scheduler skips weekly tasks while the flag is set, so
     * rescheduling afterwards drops them. This runs from the confirm dialog, or directly when the
     * no-confirm setting is on.
     */
    final void enableAeroplaneMode() {
        TaskStore store = TaskStore.getInstance(AppContext.getAppContext());
        store.setInFlightMode(AppContext.getAppContext(), true);

        MenuItem menuItem = optionsMenu.findItem(R.id.action_aeroplane_mode);
        menuItem.setIcon(R.drawable.alerts_and_states_airplane_mode_on);

        TaskRunnerTask runner = new TaskRunnerTask(getApplicationContext());
        runner.setForceState(true);
        runner.execute();
        rescheduleAlarms();
    }

    /**
     * Stays null until onCreateOptionsMenu runs, which is why onResume checks it.
     */
    Menu optionsMenu = null;
    public final Menu getOptionsMenu() {
        return optionsMenu;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // initialised is an instance field that starts false, so this block runs once per activity
        // instance.
        if (!initialised) {
            PackageManager packageManager = getPackageManager();
            try {

                SharedPreferences popupSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences sharedPrefs = getSharedPreferences("LastRunVersion", MODE_PRIVATE);
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                // A stored value of 0 means no version was ever recorded, which marks a first run.
                int previousRunVersion = sharedPrefs.getInt("LastRunVersion", 0);
                int thisRunVersion = packageInfo.versionCode;

                // Compatibility with old versions
                // Users coming from a version before 12 get the 'device is rooted' setting enabled
                if (previousRunVersion > 0 && previousRunVersion < 12) {
                    popupSettings.edit().putBoolean("rooted_device", true).apply();
                }
                // End compatibility mode

                // Root access should only be checked for when the 'device is rooted' setting is enabled.
                boolean rootedDeviceMode = popupSettings.getBoolean("rooted_device", false);
                if (rootedDeviceMode) {
                    // This only starts su to bring up the root prompt. The result is not awaited.
                    TaskScheduler.requestRootAccess();
                }

                initialised = true;
                // Example: stored 15 and installed 16 means alarms are rescheduled, 16 is stored
                // and a dialog is shown. Stored 16 and installed 16 means nothing here runs.
                if (thisRunVersion > previousRunVersion) {

                    // Update was issued, reschedule all alarms
                    rescheduleAlarms();

                    // Update the version
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putInt("LastRunVersion", thisRunVersion);
                    editor.apply();

                    // Determine the appropriate dialog to display
                    TaskStore store = TaskStore.getInstance(getApplicationContext());
                    // If tasks exist, a stored version above 0 means an upgrade, while 0 means the
                    // tasks were restored on a fresh install. With no tasks at all, the welcome
                    // message is shown.
                    if (!store.getTasks().isEmpty()) {
                        if (previousRunVersion > 0) {
                            // An update occurred
                            TaskScheduler.showMessageDialog(R.string.dialog_title_upgraded, R.string.dialog_message_upgraded, this);
                        } else {
                            // First installation, pre-existing tasks restored
                            TaskScheduler.showMessageDialog(R.string.dialog_title_restored, R.string.dialog_message_restored, this);
                        }
                    } else {
                        // First installation without pre-existing tasks
                        TaskScheduler.showMessageDialog(R.string.dialog_title_welcome, R.string.dialog_message_welcome, this);
                    }
                }

            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the rest of the try block is skipped and
                // initialised stays false.
                e.printStackTrace();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // The reference is kept so later actions can change item icons and visibility.
        optionsMenu = menu;

        // Initialise aeroplane mode to the correct state, after a rotate for example
        TaskStore store = TaskStore.getInstance(getApplicationContext());
        // Restores the on icon when the menu is rebuilt while flight mode is stored as active.
        if (store.isInFlightMode()) {
            menu.findItem(R.id.action_aeroplane_mode).setIcon(R.drawable.alerts_and_states_airplane_mode_on);
        }

        TaskListAdapter.updateMenu();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection

        switch (item.getItemId()) {
        case R.id.action_settings: {
            Intent intent = new Intent(this, PreferencesActivity.class);
            startActivity(intent);
            break;
        }
        case R.id.action_about: {
            TaskScheduler.showAboutDialog(this);
            break;
        }
        case R.id.action_new: {
            TaskStore store = TaskStore.getInstance(getApplicationContext());
            int createId;

            // firstIncompleteId returns -1 when there is no unfinished task. Otherwise that task
            // is reopened instead of creating another one. A new task is added to the store before
            // the editor opens, so the editor can find it by id.
            int nextIncomplete = store.firstIncompleteId();
            if (nextIncomplete == -1) {
                Task task = store.createTask();
                store.addTask(task);
                createId = task.id;
            }
            else {
                createId = nextIncomplete;
            }
            Context context = getApplicationContext();
            Intent intent = new Intent(context, EditTaskActivity.class);
            // The editor receives the task id under this extra key.
            intent.putExtra("uk.co.alrolin.timedtoggles.taskid", createId);
            startActivity(intent);
            break;
        }
        case R.id.action_aeroplane_mode: {

            TaskStore store = TaskStore.getInstance(getApplicationContext());

            if (store.isInFlightMode()) {

                // Turning off clears the flag, restores the off icon and runs the tasks with a
                // forced state of false. It then reschedules so weekly tasks count again, and
                // shows a toast.
                store.setInFlightMode(AppContext.getAppContext(), false);
                MenuItem menuItem = optionsMenu.findItem(R.id.action_aeroplane_mode);
                menuItem.setIcon(R.drawable.alerts_and_states_airplane_mode_off);

                TaskRunnerTask runner = new TaskRunnerTask(getApplicationContext());
                runner.setForceState(false);
                runner.execute();
                rescheduleAlarms();

                Toast.makeText(AppContext.getAppContext(), R.string.toast_tasks_reenabled, Toast.LENGTH_LONG).show();

            } else {

                // Check if the dialog should be skipped
                SharedPreferences popupSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // When this setting is true, aeroplane mode turns on at once without the confirm
                // dialog.
                boolean immediateFlightMode = popupSettings.getBoolean("immediate_flightmode_noconfirm", false);

                if (!immediateFlightMode) {
                    showConfirmDialog(this, R.string.title_confirm_aeroplane_mode, R.string.body_confirm_aeroplane_mode,
                            R.string.yes, R.string.no, new EnableAeroplaneModeRunnable(this), null);
                } else {
                    enableAeroplaneMode();
                }

            }
            break;
        }
        case R.id.action_delete: {
            // Deletion happens only after Yes, through DeleteTasksRunnable.
            showConfirmDialog(this, R.string.title_confirm_delete, R.string.body_confirm_delete,
                    R.string.yes, R.string.no, new DeleteTasksRunnable(this), null);
            break;
        }
        case R.id.action_pause: {
            setTasksEnabled(true);
            break;
        }
        case R.id.action_play: {
            setTasksEnabled(false);
            break;
        }
        default:
            break;
        }
        // Returns true for every item, including ids not matched above.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        TaskStore store = TaskStore.getInstance(getApplicationContext());
        store.sortTasks();
        // A new adapter is built on every resume over the freshly sorted tasks, so changes made in
        // the editor show up on return.
        setListAdapter(new TaskListAdapter(this, store.getTasks(), this));
        // On the first resume the menu may not have been created yet.
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.action_delete).setVisible(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
