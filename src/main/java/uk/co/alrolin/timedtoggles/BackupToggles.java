/*
 * Backs up the private "tasks" file and six preference values as one entity keyed
 * "TaskListBackup", and on restore writes that entity back and reapplies the preferences. onBackup
 * copies the file and appends a line starting with "_settings._.backup" that holds the preferences
 * as pipe-separated fields. onRestore acts only when the store holds no tasks: it writes the bytes
 * to "tasks", then restoreSettingsFromTasks reads that line back in the same field order, and the
 * store reloads. Both paths call lockTasks(true) before touching the file and lockTasks(false) in
 * a finally block.
 */
package uk.co.alrolin.timedtoggles;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class BackupToggles extends BackupAgent {
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		TaskStore tStore = TaskStore.getInstance(this);
		// Locking before the read and unlocking in finally means the lock is released even when
		// reading throws.
		tStore.lockTasks(true);

		InputStream inStream = null;
		try {
			File taskFile = new File(getFilesDir(), "tasks");
			// With no task file, no entity is written, so the backup carries neither tasks nor
			// settings.
			if (taskFile.exists()) {
				inStream = openFileInput("tasks");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len;

				// read returns -1 at end of stream; each chunk of up to 1024 bytes is appended in
				// order.
				while ((len = inStream.read(buffer)) != -1) {
					bytes.write(buffer, 0, len);
				}

				// Add app settings to the task file before backup.
				bytes.write((System.getProperty("line.separator") +
						"_settings._.backup|"
						+ prefs.getBoolean("wakelock_longer", false) + "|"
						+ prefs.getBoolean("immediate_flightmode_noconfirm", false) + "|"
						+ prefs.getBoolean("postpone", false) + "|"
						+ prefs.getString("notification_sound", "") + "|"
						+ prefs.getBoolean("toast_on_task_run", true) + "|"
						+ prefs.getBoolean("vibrate_on_task_run", false)
						+ System.getProperty("line.separator")).getBytes());

				byte[] bytesToWrite = bytes.toByteArray();
				// The header length and the data length are both the full array size, so they
				// include the appended settings line.
				data.writeEntityHeader("TaskListBackup", bytesToWrite.length);
				data.writeEntityData(bytesToWrite, bytesToWrite.length);
				bytes.close();
				inStream.close();
			}
		} catch (IOException ex) {
		} finally {
			if (inStream != null) try { inStream.close(); } catch (IOException ex) { }
			tStore.lockTasks(false);
		}
	}

	@Override
	public void onRestore(BackupDataInput data, int version, ParcelFileDescriptor newState) {
		TaskStore tStore = TaskStore.getInstance(this);

		// Restoring only into an empty store leaves any tasks already on the device untouched.
		if (tStore.getTasks().isEmpty()) {

			try {
				while (data.readNextHeader()) {
					String key = data.getKey();

					if ("TaskListBackup".equals(key)) {

						int dataSize = data.getDataSize();

						tStore.lockTasks(true);
						BufferedOutputStream taskStream = null;
						try {
							// The buffer is sized to the entity's reported size so the whole
							// entity is read in one call.
							byte[] dataBuf = new byte[dataSize];
							data.readEntityData(dataBuf, 0, dataSize);

							// MODE_PRIVATE replaces any existing contents of "tasks" with the
							// restored bytes.
							taskStream = new BufferedOutputStream(
									openFileOutput("tasks", MODE_PRIVATE));
							taskStream.write(dataBuf);
							taskStream.flush();
							taskStream.close();
							// Settings are read from the file just written, before reloadAll loads
							// the tasks from it.
							restoreSettingsFromTasks(this);
							tStore.reloadAll(this);
						} finally {
							if (taskStream != null) try { taskStream.close(); } catch (IOException ex) { }
							tStore.lockTasks(false);
						}

					} else {
						// Entities with other keys are skipped so readNextHeader can move on to
						// the next one.
						data.skipEntityData();
					}
				}
			} catch (FileNotFoundException ex) {
			} catch (IOException ioEx) {
			}
		}
	}

	/**
	 * Scans "tasks" line by line for the first line starting with the settings marker, then writes
	 * fields 1 to 6 back in the order onBackup wrote them. Example:
	 * "_settings._.backup|true|false|true|x|true|false" sets wakelock_longer true,
	 * immediate_flightmode_noconfirm false, postpone true, notification_sound "x",
	 * toast_on_task_run true and vibrate_on_task_run false.
	 */
	private static void restoreSettingsFromTasks(Context context) {
		String settingsLine = null;
		InputStream fileIS = null;
		try {
			fileIS = context.openFileInput("tasks");
			if (fileIS != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(fileIS);
				BufferedReader reader = new BufferedReader(inputStreamReader);
				String receiveString;
				while ((receiveString = reader.readLine()) != null) {
					// Only the first matching line is used; any later ones are ignored.
					if (receiveString.startsWith("_settings._.backup")) {
						settingsLine = receiveString;
						break;
					}
				}
			}

			fileIS.close();
		} catch (FileNotFoundException ex) {
		} catch (IOException ex) {
		} finally {
			if (fileIS != null) try { fileIS.close(); } catch (IOException ex) { }
		}

		if (settingsLine != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// split takes a regex, and a bare "|" would match the empty string and split between
			// every character, so it is quoted.
			String[] tokens = settingsLine.split(Pattern.quote("|"));
			SharedPreferences.Editor edit = prefs.edit();
			// Boolean.valueOf gives true only for "true" in any letter case; any other token gives
			// false.
			edit.putBoolean("wakelock_longer", Boolean.valueOf(tokens[1]));
			edit.putBoolean("immediate_flightmode_noconfirm", Boolean.valueOf(tokens[2]));
			edit.putBoolean("postpone", Boolean.valueOf(tokens[3]));
			edit.putString("notification_sound", tokens[4]);
			edit.putBoolean("toast_on_task_run", Boolean.valueOf(tokens[5]));
			edit.putBoolean("vibrate_on_task_run", Boolean.valueOf(tokens[6]));
			// apply commits the edits to memory at once and writes them to disk in the background.
			edit.apply();
		}
	}
}
