package uk.co.alrolin.timedtoggles;

import java.util.Comparator;

	/**
	 * Orders tasks by ascending type id, so lower-numbered toggles run first.
	 */
	final class TaskRunComparator implements Comparator {
		@Override
		public final int compare(Object arg0, Object arg1) {
			Task a = (Task)arg0;
			Task b = (Task)arg1;
			return a.getType() - b.getType();
		}
	}
