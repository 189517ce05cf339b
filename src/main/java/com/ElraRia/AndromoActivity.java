/*
 * Base screen that fills its layout, sets up the toolbar and handles Up navigation for the section
 * screens built on it. onCreate first has the subclass build its layout, then sets up the support
 * action bar: it shows the Up arrow when a parent is reachable, or hides the bar when the toolbar
 * is off. onCreate also posts onDelayedAdLoad to run after start-up. onPostCreate passes the
 * theme's primary colour to the onToolbarSwatchReady hook. Pressing Up asks ParentChecker for the
 * first loadable parent class, starts it with CLEAR_TOP and SINGLE_TOP, and finishes this screen.
 */
package com.ElraRia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MenuItem;

/**
 * Base of every section screen: it sets the subclass's content view, the toolbar title and the
 * toolbar's Up button, which returns to the first parent named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    /**
     * Order matters: onOptionsItemSelected and isReachable both use the first name that loads and
     * is not this screen's own class.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Read once in onCreate to decide whether the Up arrow is shown; it is ignored when the
     * toolbar is disabled.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before getSupportActionBar, so the action bar set up below belongs to the layout
        // the subclass has just built.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // With no support action bar, for example under a theme without one, all toolbar setup is
        // skipped.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Posting defers the ad load to a later main-thread message, after the rest of start-up
        // has run. The isFinishing check drops it if the screen was closed in the meantime.
        getWindow().getDecorView().post(new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * The swatch is ready once the screen's onCreate has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue colorPrimary = new TypedValue();
        // resolveAttribute returns false when the theme does not define colorPrimary, and then the
        // hook is not called. With resolveRefs true, data holds the final colour value.
        if (getTheme().resolveAttribute(R.attr.colorPrimary, colorPrimary, true)) {
            // The toolbar has no image, so its swatch is its plain colour; -1 leaves the title
            // colour to the screen's theme.
            onToolbarSwatchReady(colorPrimary.data, -1);
        }
    }

    /**
     * Empty hooks for subclasses to override; the base class does nothing with the colour or the
     * ad load.
     */
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    }

    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // If the parent is already in the task, CLEAR_TOP removes the screens above it,
                // and SINGLE_TOP delivers this intent to that instance instead of creating a new
                // one. If no parent is found, the super implementation handles the item.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent can be reached: one of its parent class names is a class
     * of this app other than the screen itself.
     */
    public static class ParentChecker {

        /**
         * Names that fail to load are skipped. A null array, or no usable name, gives null.
         * Example: for names {own class, X}, the first is skipped as the screen itself and X is
         * returned. Class.forName also initialises the class it loads.
         */
        static Class<?> findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        Class<?> parent = Class.forName(name);
                        if (parent != activity.getClass()) {
                            return parent;
                        }
                    } catch (ClassNotFoundException e) {
                        // Try the next name
                    }
                }
            }
            return null;
        }

        /**
         * The style is the navigation style of the screen's toolbar; this app has only
         * "material", whose Up button returns to the parent.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }
    }
}
