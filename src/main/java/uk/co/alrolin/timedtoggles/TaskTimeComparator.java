/*
 * Orders tasks by how soon each next runs, measured from the current minute of the week, so the
 * soonest task sorts first.
 */
package uk.co.alrolin.timedtoggles;

import java.util.Calendar;
import java.util.Comparator;

public final class TaskTimeComparator implements Comparator<Task> {
	@Override
	public int compare(Task task1, Task task2) {
		Calendar now = Calendar.getInstance();
		int currentSlot = TaskScheduler.toMinutesOfWeek(now.get(Calendar.DAY_OF_WEEK),
				now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		return task1.getNextRunDelay(currentSlot)
				- task2.getNextRunDelay(currentSlot);
	}
}
