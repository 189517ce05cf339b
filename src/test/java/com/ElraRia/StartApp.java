/*
 * Builds the launcher activity through its full start-up and prints each entry of its list
 * adapter.
 */
package com.ElraRia;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, as the host does: `mvn -q test -Dtest=StartApp` prints
 * the section titles that the launcher lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        // Each entry is printed through its toString, one line per entry.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println(list.getAdapter().getItem(i));
        }
    }
}
