package app.navigation;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import app.launch.LaunchIntents;

/**
 * Up navigation through the parent named in the activity's "android.support.PARENT_ACTIVITY"
 * meta-data, for when the platform declares no parent.
 */
public class ParentIntentSupport {

    private static final String PARENT_ACTIVITY = "android.support.PARENT_ACTIVITY";

    /**
     * Returns null when no parent is named. A parent with no parent of its own gets its main
     * launcher intent.
     */
    public Intent getUpIntent(Activity sourceActivity) {
        final String parentName = getUpActivityName(sourceActivity,
                activityInfo(sourceActivity, sourceActivity.getComponentName()));
        if (parentName == null) {
            return null;
        }
        final ComponentName target = new ComponentName(sourceActivity, parentName);
        if (getUpActivityName(sourceActivity, activityInfo(sourceActivity, target)) == null) {
            return LaunchIntents.createMainIntent(target);
        }
        return new Intent().setComponent(target);
    }

    /**
     * A name starting with '.' is taken as relative to the app's package.
     */
    public String getUpActivityName(Context sourceContext, ActivityInfo sourceActivityInfo) {
        if (sourceActivityInfo == null || sourceActivityInfo.metaData == null) {
            return null;
        }
        final String parentName = sourceActivityInfo.metaData.getString(PARENT_ACTIVITY);
        if (parentName != null && parentName.startsWith(".")) {
            return sourceContext.getPackageName() + parentName;
        }
        return parentName;
    }

    /**
     * Brings the parent back to the top of its task and finishes the source activity.
     */
    public void navigateUp(Activity sourceActivity, Intent targetIntent) {
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sourceActivity.startActivity(targetIntent);
        sourceActivity.finish();
    }

    private static ActivityInfo activityInfo(Context context, ComponentName component) {
        try {
            return context.getPackageManager().getActivityInfo(component,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
