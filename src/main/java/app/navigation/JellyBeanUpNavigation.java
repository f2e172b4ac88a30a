package app.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

/**
 * Up navigation that prefers the parent activity declared by the platform and
 * falls back to the inherited behaviour when none is declared.
 */
public final class JellyBeanUpNavigation extends ParentIntentSupport {

    @Override
    public final Intent getUpIntent(Activity sourceActivity) {
        // getParentActivityIntent returns null when the manifest declares no parent activity, so
        // the inherited lookup is used instead.
        final Intent result = sourceActivity.getParentActivityIntent();
        return result == null ? super.getUpIntent(sourceActivity) : result;
    }

    @Override
    public final String getUpActivityName(Context sourceContext, ActivityInfo sourceActivityInfo) {
        // parentActivityName is null when no parent is declared, and then the inherited lookup
        // decides.
        final String result = sourceActivityInfo.parentActivityName;
        return result == null ? super.getUpActivityName(sourceContext, sourceActivityInfo) : result;
    }

    @Override
    public final void navigateUp(Activity sourceActivity, Intent targetIntent) {
        // Uses the platform's own up navigation to reach the target.
        sourceActivity.navigateUpTo(targetIntent);
    }
}
