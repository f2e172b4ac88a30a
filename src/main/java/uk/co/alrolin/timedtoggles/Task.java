package uk.co.alrolin.timedtoggles;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Calendar;

/**
 * One scheduled toggle: a time, a weekday mask, a type and run state, stored as one
 * comma-separated line.
 */
public final class Task {

    /**
     * Task type; 0 = none
     */
    private int type = 0;

    /**
     * is the task paused?
     */
    private boolean paused = false;

    /**
     * How many times has this task repeated?
     */
    private int repeats = 0;

    /**
     * Hour to activate, 0-23
     */
    private int hour = -1;

    /**
     * The minutes component of the time to activate
     */
    private int minute = -1;

    /**
     * Days of week to activate, as a 7-bit bitfield; bit (day - 1)
     * is set for each active day 1-7.
     */
    private byte dayMask = (byte) 0x7F; // default - every day

    /**
     * Task ID.  This is assigned once and then never changed, even if the
     * task is edited.
     */
    public int id = -1;

    /**
     * The last time we executed this task, or null if it hasn't run yet.
     */
    private Calendar lastRun = null;

    /**
     * Interval in minutes added to the activation time for each repeat.
     */
    private int intervalMinutes = 5;

    /**
     * Whether the task has changed since it was last saved:
     */
    private boolean changed = false;

    /**
     * Whether the change should trigger a backup when the tasks are saved
     */
    private boolean pending = false;

    /**
     * Brightness if relevant
     */
    private int brightness = -1;

    /**
     * next day to come around - internal use only (ignore)
     */
    int nextDay = 0;

    /**
     * Hour and minute stay at -1 and type at 0, so the task is incomplete until they are set.
     */
    public Task()
    {
        // do nothing
    }

    /**
     * Create a task of the given type from a string
     * @param fromString The string, in comma-separated
     * values format, that we want to create the
     * task from    
     */
    public Task(String fromString)
    {
        // Fields follow the order toString writes; fewer than four fields leaves every default,
        // giving an incomplete task.
        String[] fields = fromString.split(",");
        if (fields.length > 3)
        {
            hour = Integer.parseInt(fields[0]);
            minute = Integer.parseInt(fields[1]);
            // The mask is a signed byte; 127 sets all seven day bits.
            dayMask = Byte.parseByte(fields[2]);
            type = Integer.parseInt(fields[3]);

            // The id field is optional; if it doesn't appear then an ID
            // has to be generated for it
            if (fields.length > 4)
            {
                id = Integer.parseInt(fields[4]);
            }

            // the last run and paused fields are optional as well
            if (fields.length > 5)
            {
                long lastRunTime = Long.parseLong(fields[5]);
                // toString writes -1 for never run, and any value of 0 or less keeps lastRun null.
                if (lastRunTime > 0)
                {
                    lastRun = Calendar.getInstance();
                    lastRun.setTimeInMillis(lastRunTime);
                }
                paused = Boolean.parseBoolean(fields[6]);
            }

            if (fields.length > 7)
                repeats = Integer.parseInt(fields[7]);

            if (fields.length > 8)
                brightness = Integer.parseInt(fields[8]);
        }
    }

    /**
     * Mark the task as modified since it was last saved
     * @param changePending Whether to mark the task with the
     *                      pending status as well
     */
    private void markChanged(boolean changePending)
    {
        // Any edit resets the repeat count, so the next run goes back to the base time with no
        // added interval.
        repeats = 0;
        changed = true;
        if (changePending)
            pending = true;
    }

    /**
     * Clear the changed and pending flags
     */
    public final void clearChanged()
    {
        pending = false;
        changed = false;
    }

    /**
     * Set the brightness parameter
     * @param level Value in 255-units
     */
    public final void setBrightness(int level)
    {
        // The value is in 0-255 units; getBrightnessPercent converts it back to percent.
        brightness = level;
        markChanged(true);
    }

    /**
     * Hide the labels of the days that the task is disabled on
     * @param forView RelativeLayout view to apply it to
     */
    public final void applyDayLabels(RelativeLayout forView)
    {
        forView.setTag(id);
        for (int weekday = 1; weekday <= 7; weekday++)
        {
            TextView day = (TextView) forView.findViewWithTag("day_" + weekday);
            if (!isDayEnabled(weekday))
                day.setVisibility(View.INVISIBLE);
            else
                day.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the last run time
     * @param toSet When the task last ran
     */
    public final void setLastRun(Calendar toSet)
    {
        lastRun = toSet;
        // Recording a run counts as a change but doesn't flag a backup.
        markChanged(false);
    }

    /**
     * Set the paused state
     * @param paused Whether we're paused or not
     */
    public final void setPaused(boolean paused)
    {
        this.paused = paused;
        markChanged(true);
    }

    /**
     * Set the days on which the task is active
     * @param days Array containing days for which the task is active
     */
    public final void setDays(boolean[] days)
    {
        // Rebuilt from scratch; days[0] is day 1 and sets bit 0, e.g. days 1 and 3 give 1 + 4 = 5.
        // days needs at least seven entries.
        dayMask = 0;
        for (int weekday = 1; weekday <= 7; weekday++)
        {
            if (days[weekday - 1])
                dayMask += (byte) Math.pow(2, weekday - 1);
        }
        markChanged(true);
    }

    /**
     * Sets the hour at which the task starts.
     * @param hour The hour to set (see the 'hour'
     *             parameter comment above for restrictions)     
     */
    public final void setHour(int hour)
    {
        this.hour = hour;
        markChanged(true);
    }

    public final boolean isPending()
    {
        return pending;
    }

    public final int getBrightness()
    {
        return brightness;
    }
    
    /**
     * Gets the brightness in percent
     */
    public final int getBrightnessPercent()
    {
    	// E.g. 128 gives round(50.2) = 50; the unset value -1 gives 0.
    	return Math.round((brightness / 255.0f) * 100.0f);
    }

    /**
     * Sets the minute component of the time to set
     * @param minute The minutes component
     */
    public final void setMinute(int minute)
    {
        this.minute = minute;
        markChanged(true);
    }

    /**
     * Tells whether the given weekday is included in the task cycle
     * @param weekday The day of week to check
     * @return true if the day is included in the task cycle, false otherwise
     */
    public final boolean isDayEnabled(int weekday)
    {
        // E.g. day 3 tests bit value 4; with the default mask 127 every day 1-7 tests true.
        int dayBit = (byte) Math.pow(2, weekday - 1);
        return ((dayMask & dayBit) == dayBit);
    }

    /**
     * Assign the task type to an integer.
     * @param typeToSet The integer representing the type of the task.
     */
    public final void setType(int typeToSet)
    {
        type = typeToSet;
        // Changing the type also forgets the last run time.
        lastRun = null;
        markChanged(true);
    }

    /**
     * Returns whether the task has changed since it was last saved
     * (will be reset when saved)
     * @return true if it has changed, false otherwise
     */
    public final boolean isChanged()
    {
        return changed;
    }

    public final int getIntervalMinutes()
    {
        // Total delay added by repeats, e.g. 3 repeats at 5 minutes gives 15.
        return repeats * intervalMinutes;
    }

    /**
     * Get the minute of the week at which the next run is due.
     *
     * @param currentMinute  The current time in minutes of the week
     * @return The minute of the week of the next run, or 0 if no day is enabled
     */
    public final int getNextRunDelay(int currentMinute) {
        int bestDelay = Integer.MAX_VALUE;
        for (int day = 1; day <= 7; day++) {
            if (isDayEnabled(day)) {
                // Minutes from the start of day 1; e.g. day 2 at 07:30 with no repeats is 1440 +
                // 450 = 1890.
                int dayDelay = (((day - 1) * 24 * 60) + (hour * 60) + minute) + (repeats * intervalMinutes);
                // A slot at or before the current minute moves a week (10080 minutes) ahead.
                if (dayDelay <= currentMinute)
                    dayDelay += (7 * 24 * 60);
                if (dayDelay < bestDelay) {
                    bestDelay = dayDelay;
                    // nextDay is updated as a side effect to the day of the chosen slot.
                    nextDay = day;
                }
            }
        }
        // 0 means no day is enabled and must not be taken as a real slot.
        if (bestDelay == Integer.MAX_VALUE)
            bestDelay = 0; // don't schedule!  No match!
        return bestDelay;
    }

    public final int getHour()
    {
        return hour;
    }

    public final int getMinute()
    {
        return minute;
    }

    /**
     * Increment the repeat counter.  This is used as a modifier
     * for the task's next activation time.
     */
    public final void incrementRepeats()
    {
        // Unlike markChanged, this keeps the count and doesn't flag a backup.
        repeats += 1;
        changed = true;
    }

    /**
     * Marks the task as modified since it was last saved
     */
    public final void touch()
    {
        markChanged(false);
    }

    public final boolean isPaused()
    {
        return paused;
    }

    public final boolean isComplete()
    {
        // Minute is not checked; only complete tasks are written to and read from the file.
        return (hour >= 0) && (type != 0) && (dayMask > 0);
    }

    /**
     * Return the time component of the task display format
     * @return The time component of the task display format.
     */
    public final String getTimeText()
    {
        String retStr;

        // An hour of -1 means no time has been chosen yet.
        if (this.hour < 0) // Task not set
            retStr = AppContext.getAppContext().getString(R.string.label_set_time);
        else // time is set
        {
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(AppContext.getAppContext());
            Calendar time = Calendar.getInstance();
            // Only hour and minute are replaced; today's date is kept but only the time is
            // formatted.
            time.set(Calendar.HOUR_OF_DAY, this.hour);
            time.set(Calendar.MINUTE, this.minute);
            retStr = timeFormat.format(time.getTimeInMillis());
        }

        return retStr;
    }

    public final boolean isDailyType()
    {
        // 1, 6 and 12 count as both daily and weekly types.
        switch (type)
        {
            case 1:
            case 4:
            case 6:
            case 8:
            case 10:
            case 12:
            case 13:
            case 19:
            case 20:
                return true;
            default:
                return false;
        }
    }

    public final boolean isWeeklyType()
    {
        switch (type)
        {
            case 1:
            case 2:
            case 5:
            case 6:
            case 11:
            case 12:
                return true;
            default:
                return false;
        }
    }

    public final boolean hasLastRun()
    {
    	return (lastRun != null);
    }

    public final String getLastRunText()
    {
        String dateString;

        if (lastRun == null)
            dateString = AppContext.getAppContext().getString(R.string.task_not_run);
        else
        {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(AppContext.getAppContext());
            // The time uses the default-locale medium style, while the date follows the device's
            // date setting.
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);

            dateString = MessageFormat.format(
                    AppContext.getAppContext().getString(R.string.task_run_display_format),
                    dateFormat.format(lastRun.getTimeInMillis()),
                    timeFormat.format(lastRun.getTimeInMillis())
            );
        }

        return dateString;
    }

    public final int getType()
    {
        return type;
    }

    // Convert the task to a string.  The task is serialised
    // as hour, minute, dayMask, type, id, last run time in
    // milliseconds (-1 if never run), paused, repeats and
    // brightness, as comma-separated fields.
    @Override
    public final String toString()
    {
        // Field order must match the parsing constructor; -1 reads back as never run.
        long lastRunMillis = (lastRun != null) ? lastRun.getTimeInMillis() : -1;
        return hour + ","
                + minute + ","
                + dayMask + ","
                + type + ","
                + id + ","
                + lastRunMillis + ","
                + paused + ","
                + repeats + ","
                + brightness;
    }
}
