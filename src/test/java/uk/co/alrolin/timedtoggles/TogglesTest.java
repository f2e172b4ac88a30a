/*
 * Runs tasks of each type through TaskRunnerTask and checks the state Robolectric records
 * afterwards: ringer mode, wifi, bluetooth, sync, brightness, volume, vibration and the commands
 * sent through su. Each batch adds tasks with fresh ids to the store, then runs them. The test
 * blocks until AsyncTask's serial executor has drained, so assertions see finished work. Root
 * toggles run in a shell, so their output is polled from the su log until the expected text
 * appears.
 */
package uk.co.alrolin.timedtoggles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each task type's toggle, run by TaskRunnerTask as the alarm starts it. */
@RunWith(RobolectricTestRunner.class)
public class TogglesTest {

	private Application app;
	private AudioManager audio;
	/**
	 * JUnit makes a new instance for each test, so ids start at 1 in every test and never repeat
	 * within one.
	 */
	private int nextId = 1;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The store is loaded first so that the runner finds the tasks added to it.
		TaskStore.getInstance(app);
	}

	/** Runs tasks of the given types, with the given level, in one batch. */
	private void runAtLevel(int level, int... types) throws Exception {
		int[] ids = new int[types.length];
		for (int i = 0; i < types.length; i++) {
			ids[i] = nextId++;
			// The type goes in field four and the id in field five. Last run is -1, the task is
			// not paused, and the level goes in the last field.
			TaskStore.getInstance(app).addTask(new Task("8,0,127," + types[i] + "," + ids[i] + ",-1,false,0," + level));
		}
		new TaskRunnerTask(app).execute(ids);
		// Without this wait, the assertions could run before the background toggles finish.
		TestSupport.waitForRunners();
	}

	private void run(int... types) throws Exception {
		runAtLevel(-1, types);
	}

	@Test
	public void ringerModesFollowTheirTasks() throws Exception {
		run(4);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		run(7);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		run(3);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		run(4);
		// Type 8 after a silent task brings the ringer back to normal.
		run(8);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void wifiBluetoothAndSyncSwitchOnAndOffAndFlightModeHoldsWeeklyTasks() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		BluetoothManager bluetooth = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
		// Types 5, 11 and 9 switch wifi, bluetooth and sync on. Types 6, 12 and 10 switch them
		// off.
		run(5, 11, 9);
		assertTrue(wifi.isWifiEnabled());
		assertTrue(bluetooth.getAdapter().isEnabled());
		assertTrue(ContentResolver.getMasterSyncAutomatically());
		run(6, 12, 10);
		assertFalse(wifi.isWifiEnabled());
		assertFalse(bluetooth.getAdapter().isEnabled());
		assertFalse(ContentResolver.getMasterSyncAutomatically());

		TaskStore.getInstance(app).setInFlightMode(app, true);
		// These get ids 7 and 8. The wifi task (id 7) runs on all days and is held in flight mode
		// without recording a last run, while sync (type 9) still switches on.
		run(5, 9);
		assertFalse("weekly task held in flight mode", wifi.isWifiEnabled());
		assertFalse(TaskStore.getInstance(app).findTask(7).hasLastRun());
		assertTrue(ContentResolver.getMasterSyncAutomatically());
	}

	@Test
	public void brightnessLevelAutomaticAndManual() throws Exception {
		// Level 128 sets brightness 128 and manual mode 0. Type 15 sets automatic mode 1, and type
		// 16 sets manual mode again.
		runAtLevel(128, 14);
		assertEquals(128, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), "screen_brightness_mode"));
		run(15);
		assertEquals(1, Settings.System.getInt(app.getContentResolver(), "screen_brightness_mode"));
		run(16);
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), "screen_brightness_mode"));
		run(15);
		// A level of -1 leaves the automatic mode from the previous type 15 in place.
		runAtLevel(-1, 14);
		assertEquals("an unset level changes nothing", 1,
				Settings.System.getInt(app.getContentResolver(), "screen_brightness_mode"));
	}

	@Test
	public void volumeScalesNotificationAndRingStreams() throws Exception {
		runAtLevel(128, 17);

		int notification = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		int ring = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
		// Level 128 is expected to give 50 percent of each stream's maximum. A maximum of 7, for
		// example, gives Math.round(3.5f) = 4.
		assertEquals(Math.round(notification * 50 / 100f), audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertEquals(Math.round(ring * 50 / 100f), audio.getStreamVolume(AudioManager.STREAM_RING));
	}

	@Test
	public void rootTogglesGoThroughSu() throws Exception {
		run(1, 18);
		// Types 1 and 18 send airplane mode on and mobile data on through su. The poll waits for
		// the last of these commands.
		String su = TestSupport.suLog("mobile_data 1");
		assertTrue(su.contains("start: --context u:r:system_app:s0 -c settings put global airplane_mode_on 1"));
		assertTrue(su.contains("command: am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true"));
		assertTrue(su.contains("command: settings put global mobile_data 1"));
		assertTrue(su.contains("command: am broadcast -a android.intent.action.ANY_DATA_STATE --ez state true"));

		// Types 19, 20 and 13 run in one batch. Mobile data goes off and the reboot is sent, but
		// no power-off.
		run(19, 20, 13);
		su = TestSupport.suLog("reboot now");
		assertTrue(su.contains("command: settings put global mobile_data 0"));
		assertTrue(su.contains("command: reboot now"));
		assertFalse("reboot wins over power off", su.contains("reboot -p"));
		// Run alone, type 20 sends the power-off command.
		run(20);
		assertTrue(TestSupport.suLog("reboot -p").contains("command: reboot -p"));
	}

	@Test
	public void olderFlightModeMethodWritesToAnOpenShell() throws Exception {
		// flightmode_kitkat selects the older method: a shell opened with no command, with the
		// commands written into it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("flightmode_kitkat", true).commit();

		run(2);

		String su = TestSupport.suLog("--ez state false");
		assertTrue(su.contains("start: \n"));
		assertTrue(su.contains("command: settings put global airplane_mode_on 0\ncommand: am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false"));
	}

	@Test
	public void silentTaskVibratesFirstWhenAsked() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("vibrate_on_task_run", true).commit();

		run(4);

		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// The pattern is no delay, 300 ms on, 200 ms off, 300 ms on, played before the ringer goes
		// silent.
		assertArrayEquals(new long[] {0, 300, 200, 300}, shadowOf(vibrator).getPattern());
	}
}
