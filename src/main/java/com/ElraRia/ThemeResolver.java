/*
 * Finds the theme resource an activity runs with, and the app label that goes with a theme.
 */
package com.ElraRia;

import android.app.Activity;
import android.content.Context;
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

    /**
     * The name the app goes by under a theme, as a share text names it. This app keeps one label
     * for every theme: the application's.
     */
    public static String getName(Context context, int theme) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
