/*
 * Stores the application context statically in onCreate so code without a Context can fetch it
 * through getAppContext.
 */
package uk.co.alrolin.timedtoggles;

import android.app.Application;
import android.content.Context;

public class AppContext extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		AppContext.context = getApplicationContext();
	}

	public static Context getAppContext() {
		return AppContext.context;
	}
}
