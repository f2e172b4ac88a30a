/*
 * Maps task type ids to display names from R.array.taskIds and R.array.tasks, building a shared
 * static lookup on the first describeTask call. taskKeyAt and indexOfTaskId read those static
 * arrays, so describeTask must have run first.
 */
package uk.co.alrolin.timedtoggles;

import android.content.Context;
import android.util.SparseArray;

public final class TaskLabels {
	
	private static SparseArray<String> taskNames = null;
	private static int[] taskIds = null;
	
	public static int taskKeyAt(int index) {
		// SparseArray keeps its keys sorted, so keyAt(id - 1) gives back id only when the ids are
		// 1 to n with no gaps.
		return taskNames.keyAt(taskIds[index] - 1);
	}

    public static String describeTask(Context context, Task task) {
    	int type = task.getType();
    	
    	String desc = "";

    	if (taskNames == null) {
	    	taskIds = context.getResources().getIntArray(R.array.taskIds);
	    	String[] tasks = context.getResources().getStringArray(R.array.tasks);
	    	taskNames = new SparseArray<String>();
	    	for(int i=0;i<taskIds.length;i++) {
	    		taskNames.put(taskIds[i], tasks[i]);
	    	}
    	}
		if (type == 0) {		
			desc = context.getString(R.string.label_set_the_task);
		} else {			
			desc = taskNames.get(type);
			// Types 14 and 17 carry a percentage, which is appended, giving for example "Name
			// 40%".
			if (type == 14 || type == 17) {
				desc = desc +" "+ task.getBrightnessPercent()+"%";
			}
		}
		return desc;
    }

	public static int indexOfTaskId(int taskId) {
    	for(int i=0;i<taskIds.length;i++) {
    		if (taskIds[i] == taskId) {
    			return i;
    		}
    	}
    	// An unknown id falls back to position 0.
    	return 0;
	}
}
