package app.support.compat.navigation;

import android.app.Activity;
import android.os.Build;

import app.navigation.JellyBeanUpNavigation;
import app.navigation.ParentIntentSupport;

/**
 * Navigates up from an activity to its parent.
 */
public final class ParentNavigation {

    /**
     * The platform knows about parent activities from Jelly Bean (API 16); before that the
     * manifest meta-data is read.
     */
    public static void navigateUp(Activity activity) {
        final ParentIntentSupport navigation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                ? new JellyBeanUpNavigation() : new ParentIntentSupport();
        navigation.navigateUp(activity, navigation.getUpIntent(activity));
    }
}
