/*
 * Orders tasks by ascending type id, so lower-numbered task types run first.
 */
package uk.co.alrolin.timedtoggles;

import java.util.Comparator;

final class TaskRunComparator implements Comparator<Task> {
	@Override
	public final int compare(Task task1, Task task2) {
		return task1.getType() - task2.getType();
	}
}
