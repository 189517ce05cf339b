/*
 * Builds the launcher list from the activities the package manager reports for this app. Every
 * activity except this one becomes a row, and two parallel lists hold each row's class name and
 * label. A tapped row's position picks the class name at the same place, and that screen is
 * started by its component name.
 */
package com.ElraRia;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists every section declared in the manifest by its title and starts the one
 * that is tapped. It is the parent that activity_000_classes names for each section.
 */
public class MainActivity extends ListActivity {
    /**
     * Filled in step with the adapter's titles in onCreate, so a list position indexes both lists
     * alike.
     */
    private final List<String> sections = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<CharSequence> titles = new ArrayList<>();
        try {
            PackageManager packageManager = getPackageManager();
            for (ActivityInfo info : packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Skips the launcher itself, so tapping a row never starts a second copy of this
                // list.
                if (!info.name.equals(getClass().getName())) {
                    sections.add(info.name);
                    titles.add(info.loadLabel(packageManager));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package; the checked exception is rethrown unchecked
            // and ends onCreate.
            throw new IllegalStateException(e);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Relies on sections and titles having been filled in the same order, so the tapped
        // position names the matching class.
        startActivity(new Intent().setComponent(new ComponentName(this, sections.get(position))));
    }
}
