/*
 * Background worker that carries out scheduled device toggles, or forces flight mode on or off
 * when setForceState was called before execute. In normal mode it loads the given task ids from
 * TaskStore and sorts them by type. It then applies each task, records its last run, saves the
 * store, optionally plays an alert, and finally reboots or powers off. On newer releases flight
 * mode and mobile data go through root shell processes, kept in suProcess so they can be
 * destroyed. The wake lock held in BroadcastReceive is released in a finally block at the end of
 * every run.
 */
package uk.co.alrolin.timedtoggles;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public final class TaskRunnerTask extends AsyncTask {
	
	/**
	 * Ids of the tasks to run, taken from the first execute argument, which must be an int[].
	 */
	private int[] taskIds;
	/**
	 * When true, the worker also sleeps for the gap between the long and the normal wake lock
	 * durations after the alert.
	 */
	boolean useLongWakelock = false;
	/**
	 * 0 runs the scheduled tasks; 1 and 2 force flight mode on and off, as set by setForceState.
	 */
	private int mode = 0;
	private Context context;
	/**
	 * Latest root shell process, kept so the finally block in runTasks can destroy it.
	 */
	private Process suProcess = null;
	
	/**
	 * The context supplies system services, preferences, resources and the task store.
	 */
	public TaskRunnerTask(Context appContext) {
		this.context = appContext;
	}
	
	private Long runTasks(Object[] params) {
		Thread.currentThread().setName("timed_toggles_async_task");
		// With no parameters, taskIds keeps whatever value it already had.
		if (params.length > 0) taskIds = (int[])params[0];

		try {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			// When set, flight mode and mobile data skip the settings-command path even on
			// Lollipop and later, using the older routes instead.
			boolean kitKatSU = sharedPref.getBoolean("flightmode_kitkat",false);
			
			if (mode > 0) {
				// Forced flight mode on or off
				try {
					// Mode 1 turns flight mode on and mode 2 off; the half-second pause runs
					// before the finally block releases the wake lock.
					setAirplaneMode(mode == 1,kitKatSU);
					Thread.sleep(500);
				} catch (Exception e) {}
			} else {
				// Run the scheduled tasks
				String sound = sharedPref.getString("notification_sound","");
				boolean vibrate = sharedPref.getBoolean("vibrate_on_task_run",false);
				// Set once the silent-profile task has played the alert, so each run plays the
				// alert at most once.
				boolean ranOnce = false;
				// True once any task executes; saving, the alert and the reboot or power off all
				// depend on it.
				boolean anyRun = false;
				// Reboot and power off are only flagged in the loop and act after the store is
				// saved and the waits are done.
				boolean reboot = false;
				boolean powerOff = false;
				TaskStore store = TaskStore.getInstance(context);
				
				ArrayList<Task> todo = new ArrayList<Task>();
				// We add tasks to an array and sort them based on TaskType so that
				// disable flight mode always happens before disable wifi 
				for(int i=0;i<taskIds.length;i++) {
					Task task = store.findTask(taskIds[i]);
					// Dropped (0) and deleted ids find no task; a null would break the sort below.
					if (task != null) todo.add(task);
				}
				// For example, tasks with types 6 and 2 run as 2 then 6.
				Collections.sort(todo,new TaskRunComparator());
				
				for(int i=0;i<todo.size();i++) {
					// Each task has its own try, so one failing action does not stop the rest.
					try {
						boolean execute = false;
						Task task = todo.get(i);
						if (task != null) {
							// Some tasks are suppressed in flight mode
							if (!task.isWeeklyType() || !store.isInFlightMode()) {
								// A weekly-type task is skipped while the store reports flight
								// mode; other tasks always execute.
								execute = true;
								anyRun = true;
							}
							// The last run is recorded before the action, so it is kept even if
							// the action then throws.
							if (execute) task.setLastRun(Calendar.getInstance());
						}

						if (execute) {
							// Case numbers are task type ids, the same ids TaskLabels reads from
							// R.array.taskIds.
							switch (task.getType()) {
								// Enable flight mode
								case 1:
									setAirplaneMode(true,kitKatSU);
									break;
								// Disable flight mode
								case 2:
				 					setAirplaneMode(false,kitKatSU);
									break;
								// Normal ringer mode
								case 3: {
									AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				 					am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
									break;
								}
								// Silent profile
								case 4: {
									// The alert plays before the ringer is silenced.
									if (!ranOnce) {
										ranOnce = true;
										playAlert(sound,vibrate);
									}
									AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				 					am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
									break;
								}
								// Enable Wifi
								case 5:
									setWifi(true);
									break;
								// Disable Wifi
								case 6:
									setWifi(false);
									break;
								// Vibrate profile
								case 7: {
									AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				 					am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
									break;
								}
								// Normal profile
								case 8: {
									AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				 					am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			 					    break;
								}
								// Turn on auto sync
								case 9:
									// Switches the master sync setting for all accounts.
									ContentResolver.setMasterSyncAutomatically(true);
			 					    break;
								// Turn off auto sync
								case 10:
									ContentResolver.setMasterSyncAutomatically(false);
			 					    break;
								// Enable bluetooth
								case 11:
			 					    setBluetooth(true);
			 					    break;
								// Disable bluetooth
								case 12:
			 					    setBluetooth(false);
			 					    break;
								// Reboot
								case 13:
									reboot = true;
			 					    break;
								// Set screen brightness
								case 14: {
									// Only values from 0 to 255 are written, after switching
									// brightness to manual mode; other values leave brightness
									// untouched.
									int brightness = task.getBrightness();
				                	if (brightness >= 0 && brightness <= 255) {
				                		setAutoBrightness(false);
				    					Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
				                	}
			 					    break;
								}
								// Auto screen brightness
								case 15:
									setAutoBrightness(true);
			 					    break;
								// Manual screen brightness
								case 16:
									setAutoBrightness(false);
			 					    break;
								// Device volume
								case 17: {
									// The task's percentage drives the volume; with a max of 7 and
									// 40%, the notification volume is round(7 * 40 / 100f) =
									// round(2.8) = 3.
									int percent = task.getBrightnessPercent();
				                	AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				                    int maxAudioVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
				                    int maxAudioVolumeRing = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
				                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, Math.round(maxAudioVolume * percent / 100f), 0);
				                    audioManager.setStreamVolume(AudioManager.STREAM_RING, Math.round(percent * maxAudioVolumeRing / 100f), 0);
			 					    break;
								}
								// Mobile data on
								case 18:
									setMobileData(true,kitKatSU);
			 					    break;
								// Mobile data off
								case 19:
									setMobileData(false,kitKatSU);
			 					    break;
								// Power off 
								case 20:
									powerOff = true;
			 					    break;
							}
						}
					} catch (Exception e) {  }
				}
				// Nothing is saved, played or rebooted when every task was skipped or none were
				// found.
				if (anyRun) {
					store.saveAll(context);
					// The waits happen only while the receiver's wake lock exists; if normal is
					// 1000 ms and long is 3000 ms, the alert plays after 1000 ms and a long wake
					// lock adds 2000 ms more.
					if (BroadcastReceive.wakeLock != null) {
						try {
							int normalWLInt = context.getResources().getInteger(R.integer.wakelock_normal_ms);
							int longWLInt = context.getResources().getInteger(R.integer.wakelock_long_ms);
							int longAddition = longWLInt - normalWLInt;
							// Play the alert after the normal wake lock period unless a silent task already played it
							Thread.sleep(normalWLInt);
							if (!ranOnce) playAlert(sound,vibrate);
							if (useLongWakelock) {
								Thread.sleep(longAddition);
							}
						} catch (InterruptedException e) {}
					}
					// If both are flagged, reboot wins over power off.
					if (reboot) {
						rebootDevice();
					} else if (powerOff) {
						powerOff();
					}
				}
			}		
		} finally {
			// Runs even when a task throws; the wake lock is released only if still held, since
			// releasing an unheld one throws.
			if (suProcess != null) suProcess.destroy();
			if (BroadcastReceive.wakeLock != null) {
				if (BroadcastReceive.wakeLock.isHeld()) {
					BroadcastReceive.wakeLock.release();
				}
			}			
		}
		// The return value is constant and carries no result.
		return 0L;
	}

	/**
	 * Starts a root shell reboot without waiting on the process.
	 */
	private static void rebootDevice() {
		try {
			Runtime.getRuntime().exec(new String[]{ "su","-c","reboot now"});
		} catch (IOException e) {
			e.printStackTrace();
		}			
	}

	/**
	 * Writes manual or automatic into the system brightness mode setting.
	 */
	private void setAutoBrightness(boolean isAuto) {
		int modeInt = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
		if (isAuto) modeInt = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, modeInt);
	}

	/**
	 * Runs one or two commands in separate su processes under the system_app context, waiting for
	 * each and pausing 200 ms between them.
	 */
	private void runShellCommands(String command,String command2, boolean asUser) {
		try {
			String[] firstCommandContext = new String[]{ "su","--context","u:r:system_app:s0","-c",command};
			String[] secondCommandContext = new String[]{ "su","--context","u:r:system_app:s0","-c",command2};

			// Stored in the field so that the finally block in runTasks can destroy it.
			suProcess = Runtime.getRuntime().exec(firstCommandContext);
			suProcess.waitFor();
			suProcess.destroy();
			Thread.sleep(200);
			// A null second command means only the first one runs.
			if (command2 != null) {
				suProcess = Runtime.getRuntime().exec(secondCommandContext);
				suProcess.waitFor();
				suProcess.destroy();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}			
	}
	
	/**
	 * Alerts only for scheduled runs (mode 0). It vibrates once with the R.array.vibrate_pattern
	 * timings, converted from int to long, with -1 for no repeat, then plays the notification
	 * sound on the notification stream.
	 */
	private void playAlert(String notificationURI, boolean useVibrate) {
		if (mode == 0) {
			try {
				if (useVibrate) {
	    			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	    			if (v.hasVibrator()) {
		    			int[] patternValues = context.getResources().getIntArray(R.array.vibrate_pattern);
		    			long[] pattern = new long[patternValues.length];
		    			for(int i=0;i<patternValues.length;i++) pattern[i] = patternValues[i];
	    				v.vibrate(pattern, -1);
	    			}
				}
		    	if (!notificationURI.equals("")) {
			    	Uri notification = Uri.parse(notificationURI);
					Ringtone ringtone = RingtoneManager.getRingtone(context, notification);
					ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
					ringtone.play();
					// Wait at most 10 seconds for the sound to finish
					for(int i=0;i<50 && ringtone.isPlaying();i++) {
						Thread.sleep(200);
					}
		    	}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * On Lollipop and later, unless the preference is set, this uses root settings commands;
	 * otherwise it calls setMobileDataEnabled on ConnectivityManager through reflection.
	 */
	private void setMobileData(boolean onOrOff,boolean kitKatSU) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !kitKatSU) {
			String settingsCommand = "settings put global mobile_data 0";
			String broadcastCommand = "am broadcast -a android.intent.action.ANY_DATA_STATE --ez state false";
			if (onOrOff) {
				settingsCommand = "settings put global mobile_data 1";
				broadcastCommand = "am broadcast -a android.intent.action.ANY_DATA_STATE --ez state true";
			}
			// Writes the global mobile_data setting, then broadcasts the new data state.
			runShellCommands(settingsCommand, broadcastCommand, false);
		} else {
			final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Method mobileDataToggle = null; 
			
			try {
				// The method is looked up as a declared method, and setAccessible lets it be
				// invoked from outside its class.
				mobileDataToggle = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			mobileDataToggle.setAccessible(true);
			try {
				mobileDataToggle.invoke(conman, onOrOff);
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			} catch (InvocationTargetException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Starts a root shell power-off (reboot -p) without waiting on the process.
	 */
	private static void powerOff() {
		try {
			Runtime.getRuntime().exec(new String[]{ "su","-c","reboot -p"});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the adapter from BluetoothManager on API 18 and later, or the default adapter before
	 * that; when no adapter is found, nothing happens.
	 */
	private void setBluetooth(boolean onOrOff) {
		BluetoothAdapter bta = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
		    BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		    if (manager != null) bta = manager.getAdapter();
		} else {
			// Before API 18
			bta = BluetoothAdapter.getDefaultAdapter();
		}
		if (bta != null) {
			if (onOrOff) {
				// Enable is skipped when Bluetooth is already on; disable is called either way.
				if (!bta.isEnabled()) bta.enable();
			} else {
				bta.disable();
			}
		}
	}

	/**
	 * Picks one of three paths by release. On Lollipop and later it runs settings commands under
	 * the system_app context. From API 17 it pipes the commands into a plain su shell, and below
	 * that it writes the setting directly and broadcasts.
	 */
	private void setAirplaneMode(boolean onOrOff, boolean kitKatSU) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !kitKatSU) {		
			String settingsCommand = "settings put global airplane_mode_on 0";
			String broadcastCommand = "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false";

			if (onOrOff) {
				settingsCommand = "settings put global airplane_mode_on 1";
				broadcastCommand = "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true";
			}
			runShellCommands(settingsCommand, broadcastCommand, false);
			
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Write the setting through a root shell
			try {
				// The commands go to the shell's standard input; closing the stream ends input so
				// the shell exits and waitFor returns.
				suProcess = Runtime.getRuntime().exec("su");
				DataOutputStream os = new DataOutputStream(suProcess.getOutputStream()); 
				
				String settingsCommand = "settings put global airplane_mode_on 0";
				String broadcastCommand = "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false";
				if (onOrOff) {
					settingsCommand = "settings put global airplane_mode_on 1";
					broadcastCommand = "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true";
				}
				
				os.writeBytes(settingsCommand + "\n");
			    os.flush();
			    // The 300 ms pauses space the setting write apart from the broadcast and the
			    // close.
			    Thread.sleep(300);
		        os.writeBytes(broadcastCommand + "\n");
			    os.flush();			    
				os.close();
				Thread.sleep(300);						
				suProcess.waitFor();
				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			// Before API 17
			Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, onOrOff?1:0);
			// Below API 17 the setting is written directly, then announced with the airplane-mode
			// broadcast carrying the new state.
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", onOrOff);
			context.sendBroadcast(intent);
	    }
	}

	private void setWifi(boolean status) {
		// Turns Wifi on or off through WifiManager.
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(status);
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return runTasks(params);
	}

	/**
	 * Switches the worker to forced flight mode: true sets mode 1 (on) and false sets mode 2
	 * (off); call it before execute.
	 */
	public final void setForceState(boolean status) {
		if (status)
			mode = 1;
		else
			mode = 2;
	}
}
