package com.ElraRia;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Looks up the theme values the screens keep.
 */
public class ThemeResolver {

    /**
     * The theme of an activity: its own from the manifest, else the application's.
     */
    public static int resolve(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().theme;
        }
    }
}
