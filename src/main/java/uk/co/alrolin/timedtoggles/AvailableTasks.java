package uk.co.alrolin.timedtoggles;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Lists the tasks this device can run, keeping each one's position in R.array.tasks.
 */
public final class AvailableTasks {

	private String[] taskNameCache = null;
	private ArrayList<String> availableNames;
	private ArrayList<Integer> availableIndices;

	public AvailableTasks(Context context) {					
	    // If a probe throws, the flags not yet assigned keep these defaults.
	    boolean hasVibrator = true;
	    boolean superUser = true; 
	    boolean hasWifi = true;
	    boolean hasBluetooth = true;
	    boolean hasTelephony = true;
	    boolean hasGPS = true;
		
		try {		
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			PackageManager pm = context.getPackageManager();
			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			hasVibrator = v.hasVibrator();
		    hasWifi = pm.hasSystemFeature(PackageManager.FEATURE_WIFI);
		    superUser = sharedPref.getBoolean("rooted_device",false);
		    hasBluetooth = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
		    hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		    hasGPS = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
		} catch (Exception e) {}

		String[] tasks = context.getResources().getStringArray(R.array.tasks);
		// The names, ids and requirement arrays are parallel by index.
		int[] taskIds = context.getResources().getIntArray(R.array.taskIds);
		// Requirement codes: 1 none, 2 wifi, 3 telephony, 4 vibrator,
		// 5 bluetooth, 6 GPS; 10 is added when root is needed
		int[] taskRequirements = context.getResources().getIntArray(R.array.taskHardwareRequirement);
		availableNames = new ArrayList<String>();
		availableIndices = new ArrayList<Integer>();
		
		//look through all our available tasks and see if this device is able to handle them
		for(int i=0;i<tasks.length;i++) {
			boolean supported = false;
			boolean root = false;
			
			// E.g. 13 means telephony plus root: 13 - 10 = 3.
			int requires = taskRequirements[i];
			// codes 10+ require root
			if (requires >= 10) {
				requires -= 10;
				root = true;
			}

			// We "require root" for this task
			if (root) {
				// Before API 17 these tasks don't need root
				if (taskIds[i] == 1 || taskIds[i] == 2) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
						root = false;
					}
				}	

				// Up to API 19 these tasks don't need root
				if (taskIds[i] == 18  || taskIds[i] == 19) {
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
						root = false;
					}
				}
				
			}
			
			if (root && !superUser) {
				supported = false;
			} else {
				// Unknown requirement codes leave the task unsupported.
				switch (requires) {
					case 1:
						supported = true;
						break;
					case 2:
						supported = hasWifi;
						break;
					case 3:
						supported = hasTelephony;
						break;
					case 4:
						supported = hasVibrator;
						break;
					case 5:
						supported = hasBluetooth;
						break;
					case 6:
						supported = hasGPS;
						break;
				}	
			}
			if (supported) {
				availableNames.add(tasks[i]);
				// Stores the position in the resource arrays, not the task id.
				availableIndices.add(i);	
			}
		}
		
		
	}

	/**
	 * Maps a picker position back to its position in R.array.tasks.
	 */
	public final int getOriginalIndex(int index) {
		return availableIndices.get(index);
	}

	/**
	 * Built once and then cached; the lists never change after the constructor.
	 */
	public final String[] getAvailableNames() {
		if (taskNameCache == null) {
			taskNameCache = new String[availableNames.size()];
			for (int i=0;i<availableNames.size();i++) taskNameCache[i] = availableNames.get(i);
		}
		return taskNameCache;
	}

	/**
	 * Finds the picker position of a position in R.array.tasks; returns -1 when that position
	 * isn't offered.
	 */
	public final int indexOfOriginal(int originalIndex) {
		for(int k=0;k < availableIndices.size();k++) {
			int ord = availableIndices.get(k);
			if (ord == originalIndex) {
			    return k;
			}
		}
		return -1;
	}
	
}
