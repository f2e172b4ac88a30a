/*
 * Works out which complete, unpaused tasks run next and sets one wake-up alarm for them; it also
 * holds static helpers for dialogs and the root prompt. scheduleNext turns now, or a given time
 * capped at now, into minutes of a Sunday-first week. It asks each eligible task for its delay and
 * collects every task tied at the lowest delay. It then broadcasts to BroadcastReceive with the
 * first task's time and all the tied ids. The task list is read under TaskStore's lock. Request
 * code 0 with FLAG_UPDATE_CURRENT means each call replaces the same alarm, and when no task can
 * run that alarm is cancelled.
 */
package uk.co.alrolin.timedtoggles;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class TaskScheduler {

    /**
     * Calendar numbers Sunday as 1. Example: Monday (2) at 09:30 gives 1*1440 + 570 = 2010. Values
     * range from 0 (Sunday 00:00) to 10079 (Saturday 23:59).
     */
    public static int toMinutesOfWeek(int dayOfWeek, int hour, int minute) {
        return (dayOfWeek-1)*24*60 + (hour)*60 + minute;
    }

    public static void requestRootAccess() {
        try {
            // Starting "su" only makes the prompt appear. Closing its input lets the shell end
            // by itself; the process is not waited on, and an IOException (no "su" binary) is
            // ignored.
            Process rootProcess = Runtime.getRuntime().exec("su");
            new OutputStreamWriter(rootProcess.getOutputStream()).close();

            // This only asks the user for root access, the result is not awaited
        } catch (IOException ignore) {
        }
    }

    public static void showMessageDialog(int title, int message, Context context) {
        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        bld.setMessage(message);
        bld.setTitle(title);
        bld.setCancelable(true);
        bld.setPositiveButton(R.string.dialog_close, new CancelOnClickListener());
        bld.create().show();
    }

    public static void showAboutDialog(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String title = context.getResources().getString(R.string.dialog_title_about);
        // The about text's "%VERSION%" placeholder is replaced with the installed version name.
        String message = context.getResources().getString(R.string.dialog_message_about).replace("%VERSION%", packageInfo.versionName);

        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        bld.setMessage(message);
        bld.setTitle(title);
        bld.setCancelable(true);
        bld.setPositiveButton(R.string.dialog_close, new CancelOnClickListener());
        bld.create().show();
    }

    public final void schedule(Context context) {
        // A dayOfWeek of -1 tells scheduleNext to measure from the current time.
        scheduleNext(context, -1, -1, -1);
    }

    public final void scheduleNext(Context context, int hour, int minute, int dayOfWeek) {

        TaskStore taskStore;
        List<Task> tasks;
        ArrayList<Task> nextToRun = new ArrayList<Task>();
        // Starts at the maximum int so the first eligible task always sets the lowest delay.
        int lowestDelay = Integer.MAX_VALUE;
        Task nextTask;
        int[] nextTasks;
        PendingIntent alarmIntent;
        AlarmManager alarmManager;

        // Calculate current time
        Calendar c = Calendar.getInstance();
        int firstDayOfWeek = Calendar.SUNDAY;
        c.setFirstDayOfWeek(firstDayOfWeek);
        int nowDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        int nowHour = c.get(Calendar.HOUR_OF_DAY);
        int nowMinute = c.get(Calendar.MINUTE);
        int nowMinutesOfWeek = toMinutesOfWeek(nowDayOfWeek, nowHour, nowMinute);

        int comparisonMinutes;
        if (dayOfWeek == -1) {
            comparisonMinutes = nowMinutesOfWeek;
        } else {
            comparisonMinutes = toMinutesOfWeek(dayOfWeek, hour, minute);
        }

        // Never compare against a time later than now
        if (nowMinutesOfWeek < comparisonMinutes) {
            comparisonMinutes = nowMinutesOfWeek;
        }

        // Find the tasks with the shortest delay until their next run
        int nextDelay;
        taskStore = TaskStore.getInstance(context);
        // The lock is held only while iterating, and the finally block releases it even if a task
        // throws.
        taskStore.lockTasks(true);
        try {
            tasks = taskStore.getTasks();
            for (Task task : tasks) {

                if (!task.isComplete()) continue;
                if (task.isPaused()) continue;
                // Weekly tasks are left out while flight mode is on.
                if (taskStore.isInFlightMode() && task.isWeeklyType()) {
                    continue;
                }

                nextDelay = task.getNextRunDelay(comparisonMinutes);
                // Ties are kept together. Example: delays 30, 15, 15 give 30 first, then the first
                // 15 clears the list and the second 15 is added, so two tasks run.
                if (nextDelay < lowestDelay) {
                    lowestDelay = nextDelay;
                    nextToRun.clear();
                    nextToRun.add(task);
                } else if (nextDelay == lowestDelay) {
                    nextToRun.add(task);
                }
            }
        }
        finally {
            taskStore.lockTasks(false);
        }

        // Collect the identifiers of all tasks due at the same time, so a single alarm covers them
        if (nextToRun.size() > 0) {
            nextTask = nextToRun.get(0);

            nextTasks = new int[nextToRun.size()];
            for (int i=0; i<nextToRun.size(); i++)
                nextTasks[i] = nextToRun.get(i).id;

            // Calculate the date and time for the next job
            int nextJobDay = nextTask.nextDay;
            int nextJobHour = nextTask.getHour();
            int nextJobMinute = nextTask.getMinute();
            int nextInterval = nextTask.getIntervalMinutes();

            Calendar nextTime = new GregorianCalendar();
            nextTime.setTime(new Date());
            nextTime.setFirstDayOfWeek(firstDayOfWeek);

            // Move to the scheduled day of the current week
            nextTime.add(Calendar.DAY_OF_MONTH, nextTime.get(Calendar.DAY_OF_WEEK) * -1);
            nextTime.add(Calendar.DAY_OF_MONTH, nextJobDay);

            // Set the time to the next scheduled time, and add any future interval
            nextTime.set(Calendar.HOUR_OF_DAY, nextJobHour);
            nextTime.set(Calendar.MINUTE, nextJobMinute);
            nextTime.set(Calendar.SECOND, 0);
            nextTime.set(Calendar.MILLISECOND, 0);
            // The interval is added after the base time is set, and add rolls over into later
            // hours or days as needed.
            nextTime.add(Calendar.MINUTE, nextInterval);

            // If the time has already passed, move to next week
            if (nextTime.getTimeInMillis() < System.currentTimeMillis()) {
                nextTime.add(Calendar.DAY_OF_MONTH, 7);
            }

            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, BroadcastReceive.class);
            intent.putExtra("uk.co.alrolin.timedtoggles.tasktimehour", nextJobHour);
            intent.putExtra("uk.co.alrolin.timedtoggles.tasktimeminute", nextJobMinute);
            intent.putExtra("uk.co.alrolin.timedtoggles.tasktimeday", nextJobDay);
            intent.putExtra("uk.co.alrolin.timedtoggles.taskid", nextTasks);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so this alarm and
            // its extras replace any earlier one.
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // On M and above the alarm can fire in Doze. On KitKat to L it uses setExact, and
            // older versions use plain set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTime.getTimeInMillis(), alarmIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextTime.getTimeInMillis(), alarmIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime.getTimeInMillis(), alarmIntent);
            }
        } else { // No task can be run, cancel any pending alarm

            Intent intent = new Intent(context, BroadcastReceive.class);
            // An intent built the same way matches the existing PendingIntent, because extras are
            // not part of matching. Both the alarm and the PendingIntent are then cancelled.
            PendingIntent oldIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(oldIntent);
            oldIntent.cancel();

        }
    }
}
