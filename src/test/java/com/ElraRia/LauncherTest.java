/*
 * Opens the launcher list, taps the entry whose text equals Html40480's activity title, and checks
 * three things: the started intent targets Html40480, the section loads the URL in its
 * webview_content string, and its up button starts MainActivity again.
 */
package com.ElraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void tappingATitleOpensThatSectionAndUpReturns() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Items are compared by toString, so the list's items must render as their titles.
            titles.add(list.getItemAtPosition(i).toString());
        }
        // indexOf gives -1 when no entry has the title, which the next check rejects.
        int position = titles.indexOf(launcher.getString(R.string.Html40480_activity_title));
        assertTrue(position >= 0);

        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Html40480.class.getName(), intent.getComponent().getClassName());
        // The section is built from the started intent, so it runs as the tap would have launched
        // it.
        Html40480 section = Robolectric.buildActivity(Html40480.class, intent).setup().get();
        WebView webView = section.findViewById(R.id.webView1);
        assertEquals(section.getString(R.string.Html40480_webview_content), shadowOf(webView).getLastLoadedUrl());

        // android.R.id.home is the id the action bar's up button reports.
        shadowOf(section).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(section).getNextStartedActivity().getComponent().getClassName());
    }
}
