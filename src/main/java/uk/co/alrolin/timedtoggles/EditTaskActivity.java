/*
 * Shows and edits one task chosen by the "taskid" intent extra. onCreate fills the task
 * description, day labels, time text and brightness seek bar, and attaches listeners that open the
 * pickers. onCreateOptionsMenu stores the menu and calls updateViews, which switches between pause
 * and play and shows the last-run, postponed and paused rows. Pause or play saves the store and
 * reschedules, and delete asks for confirmation first. The static activeInstance lets dialog
 * fragments and listeners reach this activity's views.
 */
package uk.co.alrolin.timedtoggles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.support.compat.navigation.ParentNavigation;

public class EditTaskActivity extends Activity {

    /**
     * Every handler looks the task up again by this id rather than holding the Task object.
     */
    int taskId;
    /**
     * Read by SetTaskClickListener and TaskTimeDialogFragment to find the views they refresh.
     */
    public static EditTaskActivity activeInstance = null;
    /**
     * Stays null until onCreateOptionsMenu runs, and updateViews reads it, so updateViews must not
     * run before the menu exists.
     */
    private Menu menu = null;
    /**
     * The application context from AppContext, used for TaskStore access and scheduling.
     */
    Context context = null;

    /**
     * Passing null makes it look the task up by taskId. The last-run row shows only for a task
     * that has run, is not paused and has a zero interval. INVISIBLE keeps each hidden row's space
     * in the layout.
     */
    private void updateViews(Task task) {

        if (task == null) {
            task = TaskStore.getInstance(context).findTask(taskId);
        }
        // Pause and play are opposite states, so exactly one of the two items is visible.
        menu.findItem(R.id.action_edit_pause).setVisible(!task.isPaused());
        menu.findItem(R.id.action_edit_play).setVisible(task.isPaused());

        if (task.hasLastRun() && !task.isPaused() && task.getIntervalMinutes() == 0) {
            ((TextView) findViewById(R.id.last_run)).setText(task.getLastRunText());
            ((LinearLayout) findViewById(R.id.layoutLastRun)).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout) findViewById(R.id.layoutLastRun)).setVisibility(View.INVISIBLE);
        }

        if (task.getIntervalMinutes() > 0) {
            ((LinearLayout) findViewById(R.id.layoutPostponed)).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout) findViewById(R.id.layoutPostponed)).setVisibility(View.INVISIBLE);
        }

        if (task.isPaused()) {
            ((LinearLayout) findViewById(R.id.layoutPaused)).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout) findViewById(R.id.layoutPaused)).setVisibility(View.INVISIBLE);
        }
    }

    public final void reschedule() {
        (new TaskScheduler()).schedule(this.context);
    }

    /**
     * Only types 14 and 17 show the bar, with range 0 to 100 and progress set from the task's
     * brightness percent. GONE removes the bar's space for every other type. SetTaskClickListener
     * calls this again after changing the type.
     */
    public final void updateSeekBar(Task task) {
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);

        if (task.getType() == 14
                || task.getType() == 17) {
            seekBar.setVisibility(View.VISIBLE);
            seekBar.setMax(100);
            seekBar.setProgress(task.getBrightnessPercent());
        } else {
            seekBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_task);
        // Set before any listener is attached, so dialogs opened from them find this activity.
        activeInstance = this;
        context = AppContext.getAppContext();
        // getActionBar is available from Honeycomb on, so the Up arrow is enabled only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Gives -1 when the extra is missing. The result of findTask is used directly, so the id
        // must name a stored task.
        taskId = getIntent().getIntExtra("uk.co.alrolin.timedtoggles.taskid", -1);
        TaskStore tStore = TaskStore.getInstance(context);
        Task task = tStore.findTask(taskId);


        ((TextView)findViewById(R.id.textSelectedTask)).setText(TaskLabels.describeTask(context,
                task));
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.layoutDays);
        task.applyDayLabels(rl);
        ((TextView) findViewById(R.id.textTime)).setText(task.getTimeText());
        updateSeekBar(task);

        ((LinearLayout) findViewById(R.id.layoutTask)).setOnClickListener(
                new OpenTaskPickerListener(this));
        ((RelativeLayout) findViewById(R.id.layoutDays)).setOnClickListener(
                new OpenDaysDialogListener(this));
        ((LinearLayout) findViewById(R.id.layoutTime)).setOnClickListener(
                new TaskTimeClickListener(this));
        ((SeekBar) findViewById(R.id.seekBar)).setOnSeekBarChangeListener(
                new BrightnessSeekListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_task, menu);
        this.menu = menu;
        // Passing null makes updateViews fetch the task by taskId.
        updateViews(null);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent prefIntent = new Intent(this, PreferencesActivity.class);
                this.startActivity(prefIntent);
                break;
            case R.id.action_about:
                TaskScheduler.showAboutDialog(this);
                break;
            case R.id.action_edit_delete:

                // DeleteTaskRunnable is passed as the confirm action, and null as the other.
                Runnable onOK = new DeleteTaskRunnable(this);
                MainActivity.showConfirmDialog(this, R.string.title_confirm_single_delete,
                        R.string.body_confirm_single_delete, R.string.yes, R.string.no, onOK, null);
                break;
            // Both items share one branch, and the item id decides the new paused state.
            case R.id.action_edit_pause:
            case R.id.action_edit_play:
                TaskStore tStore = TaskStore.getInstance(context);
                Task task = tStore.findTask(taskId);
                if (item.getItemId() == R.id.action_edit_pause) {
                    task.setPaused(true);
                } else {
                    task.setPaused(false);
                }
                // The task is saved first, then the views are refreshed with the changed task and
                // the schedule rebuilt.
                tStore.saveAll(context);
                updateViews(task);
                reschedule();
                break;
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                ParentNavigation.navigateUp(this);
                // Up returns here without calling super; every other case falls through to super
                // below.
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
