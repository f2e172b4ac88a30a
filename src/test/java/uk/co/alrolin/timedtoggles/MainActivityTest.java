package uk.co.alrolin.timedtoggles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void firstStartShowsWelcomeAndStoresVersion() {
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_title_welcome),
				shadowTitle(dialog));
		assertEquals(12, RuntimeEnvironment.getApplication()
				.getSharedPreferences("LastRunVersion", Context.MODE_PRIVATE).getInt("LastRunVersion", 0));
	}

	private static String shadowTitle(AlertDialog dialog) {
		return org.robolectric.Shadows.shadowOf(dialog).getTitle().toString();
	}
}
