/*
 * Shows bundled HTML pages or a configured URL in one WebView, with a toolbar refresh item that
 * turns into a progress spinner while a page loads. onCreate sets up the WebView and attaches
 * ChromeClient, which handles storage quota and location prompts, and PageClient, which handles
 * load state, link routing and load errors. The first page comes from an intent extra, then saved
 * state, then a string resource. PageClient shares pageUrl, pageLoading, refreshItem and resumed
 * with the activity, and its own lastUrl lets an about:blank navigation replay the previous link.
 * A location prompt parks its callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it under request code 1.
 */
package com.ElraRia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class Html40524 extends AndromoActivity {
    /**
     * Shared by every instance of this activity; isParentReachable asks it about this activity
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the result of ThemeResolver.resolve once onCreate has run.
     */
    int themeId = -1;
    /**
     * Assigned in onCreate; onRenderProcessGone destroys it and sets it to null, which is why
     * later uses check for null first.
     */
    WebView webView;
    /**
     * The last URL other than about:blank that started loading; refresh and the Retry button
     * reload it, and showConnectionError reacts only to failures of this URL.
     */
    private String pageUrl;
    /**
     * True between onResume and onPause; the connection error dialog is only built while it is
     * true.
     */
    private boolean resumed;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks it first.
     */
    MenuItem refreshItem; // Updated with the page loading state.
    private int lastCode = -1;
    /**
     * Never changed in this class; when true, handleUrl sends non-web links out of the WebView and
     * skips its sms branch.
     */
    private boolean openExternally = false;
    /**
     * Set by PageClient when a page starts and finishes; lets onCreateOptionsMenu show the spinner
     * when a load began before the menu existed.
     */
    private boolean pageLoading = false;

    //region Geolocation Support
    private boolean geolocationEnabled = false;
    /**
     * Drives every zoom and wide-viewport setting in onCreate together, so one flag switches page
     * zooming on or off.
     */
    private boolean zoomEnabled = true;
    /**
     * Requested together under code 1, the code onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * The WebView's pending location answer, kept while the runtime permission request is open and
     * cleared once onRequestPermissionsResult has answered it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    /**
     * The page origin the pending answer belongs to; it is passed back with geoCallback.
     */
    private String geoOrigin = null;
    //endregion

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the parent class names from the activity_000_classes string array to the base
        // activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40524_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks the theme as not resolved yet.
        if (themeId == -1) {
            // Resolved only once, so a value already set before onCreate is kept.
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html40524_activity_title);

        // CookieSyncManager.getInstance throws unless createInstance has run, and onPause,
        // onResume and onPageFinished all call getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        // geolocationEnabled is never set to true in this class, so this block is skipped and
        // ChromeClient refuses every location prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // Allow window.open()
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true); // Enable database storage
        // Builds the storage folder from the package name, e.g. package a.b gives
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true); // Enable HTML5 Local Web Storage

        CookieManager.getInstance().setAcceptCookie(true);
        // Lets pages loaded from file URLs, such as the bundled assets, keep cookies too.
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // Both calls below exist only from Lollipop on, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Plugin state is only set on versions newer than Eclair MR1.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Keeps pinch zoom from the line above but hides the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to any app that can view that URL and MIME type; when no app
        // matches, the same URL goes to IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String downloadUrl, String userAgent,
                    String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(downloadUrl), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ane) {
                    String url = downloadUrl;
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Check for initial page to load.
        String entryPage = "";
        // getStringExtra returns null when the extra is absent, so entryPage can be null as well
        // as empty, and both cases are checked below.
        Intent intent = getIntent();
        if (intent != null) {
            entryPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }

        // Load the initial page.
        if (entryPage != null && !entryPage.equals("")) {
            String url = "file:///android_asset/Html40524".concat(String.valueOf(entryPage));
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Saved state is used only when no entry page was passed, so an explicit page always
            // wins over the restored history.
            webView.restoreState(savedInstanceState);
        } else {
            // With neither an entry page nor saved state, the start URL comes from a string
            // resource.
            webView.loadUrl(getString(R.string.Html40524_webview_content));
        }

        // Places the content ad in contentAdLayout; onDelayedAdLoad makes the same call again
        // later.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The menu can be created after a page has already started loading, so the spinner is
        // applied here if needed.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through WebView history; only when there is nothing to go
        // back to does the activity handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null) {
                // pageUrl is preferred over reload because after a load error the WebView shows
                // about:blank, and a plain reload would only reload the blank page.
                if (pageUrl != null) {
                    webView.loadUrl(pageUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it, doing nothing when
     * webView is null or the lookup or call throws.
     */
    private void invokeWebViewMethod(String name) {
        Method method;
        if (webView != null) {
            try {
                method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) { // ignore
            } catch (IllegalAccessException e) { // ignore
            } catch (InvocationTargetException e) { // ignore
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; onResume reverses both steps.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    //region Geolocation Support
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Code 1 is the code used for the location request in ChromeClient.
        switch (requestCode) {
        case 1: {
            // Without a pending prompt there is nothing to answer, so the result goes to the base
            // class.
            if (geoCallback != null && geoOrigin != null) {
                boolean granted = false;
                // An empty result, as when the request is interrupted, counts as denied, and one
                // refused permission denies the whole request; for example [GRANTED, DENIED] gives
                // false.
                if (grantResults.length > 0) {
                    boolean denied = false;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            denied = true;
                            break;
                        }
                    }
                    granted = !denied;
                }

                // The last argument false tells the WebView not to remember the decision, so the
                // page is asked again next time.
                geoCallback.invoke(geoOrigin, granted, false);
                // Cleared so a later code 1 result with no pending prompt falls through to the
                // base class.
                geoCallback = null;
                geoOrigin = null;
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }
    }
    //endregion

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Stores the WebView's back/forward list, which onCreate restores when no entry page
            // is given.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Swaps the refresh icon for a spinning progress bar; onPageFinished puts the icon back by
     * setting the action view to null.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(Html40524.this));
        }
    }

    // This chrome client provides database quota and geolocation handling.
    final class ChromeClient extends WebChromeClient {

        //region Database quota
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
        //endregion

        //region Geolocation
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            // Fail quietly if location support is disabled.
            if (!geolocationEnabled) {
                // Answers at once so the page does not wait on a prompt that is never shown.
                callback.invoke(origin, false, false);
                return;
            }

            // Check to see if we already have permission.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40524.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html40524.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Both permissions are already held, so the page is allowed without asking.
                callback.invoke(origin, true, false);
                return;
            }

            // If we don't already have permission, ask the user for it.
            geoCallback = callback;
            geoOrigin = origin;

            // If the permission was denied previously, explain the request to the user.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html40524.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Html40524.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String message = getString(R.string.location_permission_request);

                // Build the dialog.
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // OK starts the system request; its answer comes back through
                            // onRequestPermissionsResult under code 1.
                            ActivityCompat.requestPermissions(Html40524.this,
                                    locationPermissions, 1);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel denies the page directly without asking the system.
                            geoCallback.invoke(geoOrigin, false, false);
                            break;
                        }
                    }
                };

                // Allow the user to cancel the request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog counts as a denial.
                        geoCallback.invoke(geoOrigin, false, false);
                    }

                };

                new android.support.v7.app.AlertDialog.Builder(Html40524.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, buttonListener)
                        .setNegativeButton(android.R.string.cancel, buttonListener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
            } else {
                // Reached when no rationale is needed, which includes the first request; the
                // system dialog answers through onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Html40524.this,
                        locationPermissions, 1);
            }
        }
        //endregion

    }

    // This web client provides custom protocol handling via shouldOverrideUrlLoading().
    final class PageClient extends WebViewClient {
        /**
         * The most recent URL handled, whether loaded here or handed to another app; the
         * about:blank branch of handleUrl replays it.
         */
        String lastUrl = "";

        /**
         * Records lastUrl before trying to launch, so even a failed launch can be replayed;
         * returns true only when the activity started, and a toastMsgId of 0 means no message on
         * failure.
         */
        private boolean startActivityForUri(String action, Uri uri, int toastMsgId) {
            boolean isStarted = false;

            // Remember the URL for the about:blank handling.
            lastUrl = uri.toString();

            try {
                Intent eventIntent = new Intent(action, uri);
                startActivity(eventIntent);
                isStarted = true;
            } catch (Exception e) {
                if (toastMsgId != 0) {
                    Toast.makeText(getApplicationContext(), toastMsgId, Toast.LENGTH_SHORT).show();
                }
            }

            return isStarted;
        }

        /**
         * Unlike startActivityForUri, the intent is built by IntentUtils.createIntent from the URI
         * and its scheme, and failure always shows the same no-app message.
         */
        private boolean launchExternal(Uri uri, String scheme) {

            // Open the URL.
            boolean isStarted = true;

            lastUrl = uri.toString(); // Remember the URL for the about:blank handling.
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) { // Can't launch for some reason.
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                isStarted = false;
            }

            return isStarted;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state and restores the plain refresh icon.
            pageLoading = false;
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }

            // Writes the cookies gathered during this load to storage.
            CookieSyncManager.getInstance().sync();

            // Clear the history on the blank page so "back" does not return to it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so pageUrl keeps the page that failed, which refresh and
            // Retry then reload.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }

            pageLoading = true;
            // Shows the spinner, or, before the menu exists, leaves pageLoading for
            // onCreateOptionsMenu to act on.
            updateRefreshItem();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            // Both error callbacks lead to showConnectionError, which ignores failures of any URL
            // other than pageUrl.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();

            // For a failed sub-resource such as an image, this URL differs from pageUrl, so no
            // error is shown.
            showConnectionError(view, request.getUrl().toString());
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroy the WebView.
            if (webView != null) {
                // Returning true tells the system the crash was handled, so the app keeps running;
                // from then on webView is null and the null checks elsewhere skip it.
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both shouldOverrideUrlLoading overloads route into handleUrl; a true result keeps
            // the WebView from loading the URL.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Handle special URL patterns like "tel:" and "sms:".
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);

            return handleUrl(view, uri);
        }

        private boolean handleUrl(WebView view, Uri uri) {
            boolean returnValue = false;
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Consume and handle the URLs that the app handles itself.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openUri(Html40524.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri))
                            , Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Each special scheme below launches another app and returns true so the WebView does
            // not navigate; for tel, the number is taken out by UriUtils.getPhoneNumber and
            // rebuilt before ACTION_DIAL.
            if ("tel".equals(scheme)) {
                startActivityForUri(Intent.ACTION_DIAL,
                        IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432),
                        R.string.dialer_not_available);
                returnValue = true;
            } else if ((!openExternally) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternal(IntentFactory.buildUri(uri, 5432), scheme);
                returnValue = true;
            } else if ("mailto".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_email_clients_configured);
                returnValue = true;
            } else if ("geo".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                returnValue = true;
            } else if ("market".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                returnValue = true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                returnValue = true;
            } else if (openExternally) {
                // Open the URL outside the WebView unless it should load locally.
                String actualUrl = null;
                Uri actualUri = null;
                try {
                    // Web URIs still load inside the WebView; only other URIs are converted by
                    // toExternalUri and opened outside.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    actualUri = IntentFactory.toExternalUri(uri);
                    actualUrl = actualUri.toString();
                    returnValue = true;

                    try {
                        IntentUtils.openUrl(view.getContext(), actualUrl);
                    } catch (ActivityNotFoundException ane) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any failure still consumes the URL, and the toast shows the most useful form
                    // of it: the formatted web URI, the converted URI, or the raw URI.
                    returnValue = true;
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                    } else if (actualUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.toDisplayString(actualUri)),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                // Remembers the converted URL when conversion succeeded, else the original.
                lastUrl = actualUrl != null ? actualUrl : url;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Let the WebView load this special URL itself.
                returnValue = false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Instead of displaying the blank page, handle the previous URL again.
                Uri lastUri = Uri.parse(lastUrl);
                // The scheme list below matches the schemes handled earlier in this method, so
                // those links are replayed through handleUrl instead of being loaded as pages.
                String lastScheme = (lastUri != null ? lastUri.getScheme() : null);
                boolean lastWasExternal = ("andromo".equals(lastScheme) ||
                        "tel".equals(lastScheme) ||
                        "mailto".equals(lastScheme) ||
                        "geo".equals(lastScheme) ||
                        "market".equals(lastScheme) ||
                        "vnd.youtube".equals(lastScheme) ||
                        "sms".equals(lastScheme) ||
                        "smsto".equals(lastScheme));
                if (lastWasExternal) {
                    // The last URL used an external scheme; try to handle it again.
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                returnValue = true;
            } else {
                // Default to loading any URL within the webview.
                lastUrl = url;
                returnValue = false;
            }

            return returnValue;
        }

        /**
         * Only a failure of the main page matters: it is replaced with a blank page, and the
         * dialog is built only while the activity is resumed and not finishing.
         */
        private void showConnectionError(final WebView view, String failingUrl) {
            // Display an error if a known page failed to load.
            if (pageUrl != null && pageUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !Html40524.this.isFinishing()) {
                    // Show an alert for a connection problem.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40524.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (pageUrl != null) {
                                // pageUrl still holds the failed URL, since onPageStarted skips
                                // about:blank, so Retry loads that page again.
                                view.loadUrl(pageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

    }

}
