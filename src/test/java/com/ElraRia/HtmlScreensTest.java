/*
 * Starts each Html section activity declared in the manifest under Robolectric and checks it
 * against its own string resources: the page URL in "<SimpleName>_webview_content", the title in
 * "<SimpleName>_activity_title", and a non-empty asset behind that URL. The jobs the sections
 * share are driven on Html40475 alone. The tests call the WebViewClient, WebChromeClient and
 * DownloadListener the activity installed, then read back what the shadows record: loaded URLs,
 * started intents, toasts, dialogs and permission requests. start() builds the Screen that every
 * test reads from, and pressBack() and lastLoadedUrl() wrap shadow calls.
 */
package com.ElraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

/**
 * The jobs of the Html screens: every section loads its page; the jobs that all of them share
 * are run in the first section.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlScreensTest {

    /**
     * The application context whose package manager, resources and assets the tests read;
     * shadowOf(app) is also where the intents started by the screens are read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A started Html screen and the views and page its jobs use. */
    private static class Screen {
        /**
         * Built by setup(), so creation has run and the options menu and WebView already exist
         * when a test reads them.
         */
        Activity activity;
        String name;
        WebView webView;
        WebViewClient client;
        String content;
    }

    private Screen start(Class<? extends Activity> section) {
        Screen screen = new Screen();
        screen.activity = Robolectric.buildActivity(section).setup().get();
        screen.name = section.getSimpleName();
        // Every section lays out its WebView under the same id webView1, which lets one helper
        // serve all of them.
        screen.webView = screen.activity.findViewById(R.id.webView1);
        // The client the activity installed; tests call its callbacks directly instead of loading
        // real pages.
        screen.client = shadowOf(screen.webView).getWebViewClient();
        // The resource name is built from the class's simple name, so Html40475 reads
        // "Html40475_webview_content".
        screen.content = string(screen.name + "_webview_content");
        return screen;
    }

    private String string(String name) {
        // getIdentifier looks the name up at run time and gives 0 when no string has it; getString
        // then throws Resources.NotFoundException, so a section without its strings fails the
        // test.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    private String lastLoadedUrl(Screen screen) {
        // The shadow keeps only the URL of the most recent load, so a test that must see a reload
        // first loads something else.
        return shadowOf(screen.webView).getLastLoadedUrl();
    }

    @Test
    public void everySectionLoadsItsPage() throws Exception {
        int sections = 0;
        // Sections are found from the manifest and not from a list kept here, so a newly declared
        // Html activity is checked without changing this loop.
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (!info.name.startsWith("com.ElraRia.Html")) {
                continue;
            }
            // asSubclass throws ClassCastException if a manifest name matching the prefix is not
            // an Activity.
            Screen screen = start(Class.forName(info.name).asSubclass(Activity.class));
            assertEquals(screen.content, lastLoadedUrl(screen));
            assertEquals(string(screen.name + "_activity_title"), screen.activity.getTitle().toString());
            try (InputStream page = app.getAssets().open(screen.content.replace("file:///android_asset/", ""))) {
                // read() returns -1 for an empty asset, so an empty page fails here, and so does
                // one whose first byte is zero.
                assertTrue(page.read() > 0);
            }
            sections++;
        }
        // Pins the number of Html sections in the manifest; adding or removing one means changing
        // this count.
        assertEquals(65, sections);
    }

    @Test
    public void refreshShowsProgressAndReloadsThePage() throws Exception {
        Screen screen = start(Html40475.class);
        MenuItem refresh = shadowOf(screen.activity).getOptionsMenu().findItem(R.id.refresh);
        // Page start swaps the refresh item's action view for a ProgressBar, and page finish sets
        // it back to null.
        screen.client.onPageStarted(screen.webView, screen.content, null);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        screen.client.onPageFinished(screen.webView, screen.content);
        assertNull(refresh.getActionView());
        // Loading a blank page first means the next assertion can only pass if the refresh click
        // loaded the section's page again.
        screen.webView.loadUrl("about:blank");
        shadowOf(screen.activity).clickMenuItem(R.id.refresh);
        assertEquals(screen.content, lastLoadedUrl(screen));
    }

    @Test
    public void backWalksThePageHistoryThenLeaves() throws Exception {
        Screen screen = start(Html40475.class);
        // While history remains, back goes back in the WebView exactly once and leaves the
        // activity running; once history is gone, the same press finishes it.
        shadowOf(screen.webView).setCanGoBack(true);
        pressBack(screen.activity);
        assertEquals(1, shadowOf(screen.webView).getGoBackInvocations());
        assertFalse(screen.activity.isFinishing());
        shadowOf(screen.webView).setCanGoBack(false);
        pressBack(screen.activity);
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void backLeavesEverySectionWhosePageRendererIsGone() throws Exception {
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.startsWith("com.ElraRia.Html")) {
                Screen screen = start(Class.forName(info.name).asSubclass(Activity.class));
                // A lost renderer is reported with a null detail; the class name is the failure
                // message, so a section that stays open is named.
                screen.client.onRenderProcessGone(screen.webView, null);
                pressBack(screen.activity);
                assertTrue(info.name, screen.activity.isFinishing());
            }
        }
    }

    private static void pressBack(Activity activity) {
        // Both the down and the up event are sent, as a real key press delivers them, so a handler
        // acting on either one is reached.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Link, action and data of the intent it starts, message shown when no app takes it. */
    private static final String[][] SCHEME_LINKS = {
            {"tel:5550123?call=1", Intent.ACTION_DIAL, "tel:5550123", "dialer_not_available"},
            {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com", "no_email_clients_configured"},
            {"geo:48.85,2.35", Intent.ACTION_VIEW, "geo:48.85,2.35", "no_app_found_to_open_map_location"},
            {"market://details?id=com.example", Intent.ACTION_VIEW, "market://details?id=com.example", "no_app_found_to_open_market_link"},
            {"vnd.youtube:dQw4w9WgXcQ", Intent.ACTION_VIEW, "vnd.youtube:dQw4w9WgXcQ", "no_app_found_to_open_url"},
            {"sms:5550123", Intent.ACTION_VIEW, "sms:5550123", "no_app_found_to_open_url"},
    };

    @Test
    public void schemeLinksStartTheirIntentOrShowTheirMessage() throws Exception {
        Screen screen = start(Html40475.class);
        // Each row holds the link, the intent action and data the client must start, and the
        // string resource of the toast shown when nothing takes it; the tel row's query "?call=1"
        // is dropped, giving data "tel:5550123" under ACTION_DIAL.
        for (String[] link : SCHEME_LINKS) {
            // With checking off, the intent is recorded whether or not an app could take it;
            // clearing first makes the next read return this row's intent and not one left by an
            // earlier row.
            shadowOf(app).checkActivities(false);
            shadowOf(app).clearNextStartedActivities();
            // true means the client handled the link itself and the WebView does not load it.
            assertTrue(screen.client.shouldOverrideUrlLoading(screen.webView, link[0]));
            Intent intent = shadowOf(app).getNextStartedActivity();
            // The link is the assertion message, so a failure names its row.
            assertEquals(link[0], link[1], intent.getAction());
            assertEquals(link[2], intent.getData().toString());

            // With checking on and no app registered for the link, the intent cannot start; the
            // client must still report the link handled and show the row's message as a toast.
            shadowOf(app).checkActivities(true);
            assertTrue(screen.client.shouldOverrideUrlLoading(screen.webView, link[0]));
            assertEquals(link[0], string(link[3]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void webLinksLoadInTheWebView() throws Exception {
        Screen screen = start(Html40475.class);
        // false leaves http and https links for the WebView to load itself.
        assertFalse(screen.client.shouldOverrideUrlLoading(screen.webView, "https://example.com/"));
    }

    @Test
    public void blankPageReplaysTheLastLink() throws Exception {
        Screen screen = start(Html40475.class);
        // The tel link becomes the last link; its intent is cleared next, so only the replay is
        // read below.
        screen.client.shouldOverrideUrlLoading(screen.webView, "tel:5550123");
        shadowOf(app).clearNextStartedActivities();
        // about:blank is not loaded as a page: the client repeats the last link it saw, here
        // starting the dial intent again.
        assertTrue(screen.client.shouldOverrideUrlLoading(screen.webView, "about:blank"));
        assertEquals("tel:5550123", shadowOf(app).getNextStartedActivity().getData().toString());

        // A web link also becomes the last link, so the next about:blank loads it into the WebView
        // instead of starting an intent.
        assertFalse(screen.client.shouldOverrideUrlLoading(screen.webView, "https://example.com/page"));
        assertTrue(screen.client.shouldOverrideUrlLoading(screen.webView, "about:blank"));
        assertEquals("https://example.com/page", lastLoadedUrl(screen));
    }

    @Test
    public void andromoLinkOpensThatSection() throws Exception {
        Screen screen = start(Html40475.class);
        assertTrue(screen.client.shouldOverrideUrlLoading(screen.webView, "andromo://Html40480/index.html"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Html40480.class.getName(), intent.getComponent().getClassName());
        // The section is built from the started intent itself, so the page it loads must come from
        // that intent.
        Activity section = Robolectric.buildActivity(Html40480.class, intent).setup().get();
        WebView sectionWebView = section.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Html40480/index.html", shadowOf(sectionWebView).getLastLoadedUrl());

        shadowOf(app).checkActivities(true);
        // A section name with no class behind it cannot be started; the client reports the link
        // handled and shows failed_to_open_url with the link filled in.
        assertTrue(screen.client.shouldOverrideUrlLoading(screen.webView, "andromo://NoSuchSection"));
        assertEquals(app.getString(R.string.failed_to_open_url, "andromo://NoSuchSection"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLoadShowsNoConnectionDialogAndRetryLoadsAgain() throws Exception {
        Screen screen = start(Html40475.class);
        String page = "https://example.com/offline";
        screen.client.onPageStarted(screen.webView, page, null);
        // A host-lookup error replaces the page with about:blank and shows the no-connection
        // dialog.
        screen.client.onReceivedError(screen.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        assertEquals("about:blank", lastLoadedUrl(screen));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button retries; idling the main looper runs any work the click posted
        // before the loaded URL is read, and that URL must be the failed page again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, lastLoadedUrl(screen));
    }

    @Test
    public void geolocationPromptAsksForLocationPermissionAndAnswersThePage() throws Exception {
        Screen screen = start(Html40475.class);
        WebChromeClient chrome = shadowOf(screen.webView).getWebChromeClient();
        // A one-element array lets the lambda store the answer; null means the page has not been
        // answered yet.
        Boolean[] answer = new Boolean[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answer[0] = allow;
        // The screens ship with geolocation off: the page is refused without asking.
        chrome.onGeolocationPermissionsShowPrompt("https://example.com", callback);
        assertEquals(false, answer[0]);
        assertNull(shadowOf(screen.activity).getLastRequestedPermission());

        // Reflection turns geolocation on for the rest of this test.
        ReflectionHelpers.setField(screen.activity, "geolocationEnabled", true);
        // Where the platform wants a reason first, a dialog gives it; its negative button denies.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        answer[0] = null;
        chrome.onGeolocationPermissionsShowPrompt("https://example.com", callback);
        // While the rationale dialog is up, the page gets no answer.
        assertNull(answer[0]);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, answer[0]);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        answer[0] = null;
        chrome.onGeolocationPermissionsShowPrompt("https://example.com", callback);
        // Without a rationale, the activity asks for ACCESS_FINE_LOCATION at once, and the page
        // stays unanswered until the result comes back.
        ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertNull(answer[0]);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // The result is fed back under the request's own code with every entry granted, which
        // answers the page true.
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals(true, answer[0]);
    }

    @Test
    public void downloadGoesToAViewerAppElseToTheFallbackOpener() throws Exception {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        // A browser activity is registered for https VIEW intents, so the fallback has something
        // to resolve to once activity checking is on.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter webPages = new IntentFilter(Intent.ACTION_VIEW);
        webPages.addCategory(Intent.CATEGORY_DEFAULT);
        webPages.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, webPages);
        String file = "https://example.com/guide.pdf";
        Screen screen = start(Html40475.class);
        // A PDF download first starts a VIEW intent carrying the file URL as data and
        // application/pdf as type.
        shadowOf(screen.webView).getDownloadListener().onDownloadStart(file, "agent", "", "application/pdf", 1024);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(file, viewer.getData().toString());
        assertEquals("application/pdf", viewer.getType());

        // No app views PDF files: the browser gets the plain URL.
        shadowOf(app).checkActivities(true);
        // With checking on, the typed intent finds no activity, so the listener falls back.
        shadowOf(screen.webView).getDownloadListener().onDownloadStart(file, "agent", "", "application/pdf", 1024);
        Intent fallback = null;
        // The fallback may follow other started intents, so the loop drains them all and keeps the
        // last one.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            fallback = next;
        }
        assertEquals(file, fallback.getData().toString());
        // The fallback carries no type, which lets the browser's https filter match it.
        assertNull(fallback.getType());
    }
}
