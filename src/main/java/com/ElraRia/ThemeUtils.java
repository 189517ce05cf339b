/*
 * Reads values from themes for the Audio screens. A caller can wrap a context in a theme overlay
 * with getThemedContext and then read that overlay's text colours. Both text-colour getters go
 * through getTextColor, which reads one attribute from the given context's theme.
 */
package com.ElraRia;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the Audio screens' colours from a theme: a theme attribute's resource or colour, and the
 * text colours of a theme overlay such as the toolbar's.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Returns the resource an attribute of the context's theme points at, or 0 if it is not set.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value. An unset attribute gives 0, which is
        // never a valid resource ID.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Returns the colour of an attribute of the context's theme, or 0 if it is not set.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // For a colour value, data holds the ARGB int. Because 0 is also fully transparent
            // black, an unset attribute and a transparent colour look the same.
            return value.data;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    public static int getPrimaryTextColor(Context context) {
        return getTextColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * Falls back to the given colour when the theme has no secondary text colour.
     */
    public static int getSecondaryTextColor(Context context, int fallbackColor) {
        return getTextColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int getTextColor(Context context, int attr, int fallbackColor) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        // getColor takes a colour state list's default colour; the fallback is used only when the
        // attribute has no value.
        int color = array.getColor(0, fallbackColor);
        // This returns the array to a shared pool, so it must not be used after this line.
        array.recycle();
        return color;
    }
}
