/*
 * Shows one WebView screen and loads one of three things into it: a bundled asset page named by
 * the launching intent's extra, the saved WebView state, or a default content URL from resources.
 * onCreate sets up JavaScript, HTML5 storage, cookies, zoom and downloads, then attaches
 * PageClient and ChromeClient. These inner clients read and write the activity's shared fields:
 * currentUrl, pageLoading, refreshMenuItem, resumed, geoCallback/geoOrigin and webView itself.
 * PageClient sends non-web schemes to other apps through intents, offers a retry dialog when a
 * load fails, and shows a spinner on the refresh menu item while a page loads. ChromeClient raises
 * storage quotas and answers geolocation prompts, which may wait for onRequestPermissionsResult
 * with request code 1.
 */
package com.ElraRia;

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
import android.view.MenuInflater;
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

public class Html40516 extends AndromoActivity
{
    /**
     * Assigned in onCreate and set to null by PageClient.onRenderProcessGone after it is
     * destroyed, which is why several methods below check it for null before use.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so every place that swaps its action view checks for
     * null first.
     */
    MenuItem refreshMenuItem;
    /**
     * Last URL passed to onPageStarted other than about:blank, and null before the first page
     * starts; refresh and the retry dialog reload from it.
     */
    private String currentUrl;
    /**
     * -1 means the theme is not resolved yet. onCreate resolves it only in that case.
     */
    int themeId = -1;
    private int pendingColor = -1;

    //region Internal Fields
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Decides two branches in handleUrlOverride: when false, sms/smsto links go through
     * launchExternalIntent; when true, every non-web link not matched earlier is opened outside
     * the WebView.
     */
    private boolean useExternalHandler = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu created in the middle of a load can
     * still show the spinner.
     */
    private boolean pageLoading = false;
    /**
     * When false, the WebView's geolocation setting is left alone and ChromeClient denies every
     * geolocation prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in
     * onCreate; the on-screen zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;
    /**
     * True between onResume and onPause; showRetryDialog only opens its dialog while this is true.
     */
    private boolean resumed;
    /**
     * Holds a geolocation prompt that is waiting on the runtime permission request, together with
     * geoOrigin below; onRequestPermissionsResult answers it and then clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both location permissions are requested together under request code 1, the code that
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
    //endregion

    //region Protected Methods
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Html40516_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

    @Override protected boolean isToolbarEnabled() { return true; }
    /**
     * Parent reachability goes to the shared static checker, keyed by the "material" string.
     */
    @Override protected boolean isParentReachable() { return Html40516.parentChecker.isReachable(this, "material"); }
    @Override protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView()
    {
        // The layout must contain webView1 and contentAdLayout, since onCreate and onDelayedAdLoad
        // look both of them up by id.
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of parent activities come from a string-array resource, not from code.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Look up the theme
        if (themeId == -1) {
            // The theme is resolved at most once per instance, because of the -1 sentinel.
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html40516_activity_title);

        // Sync cookies
        CookieSyncManager.createInstance(this);

        // Locate WebView and set clients
        webView = (WebView)findViewById(R.id.webView1);
        // ChromeClient handles storage quota and geolocation prompts; PageClient, set below,
        // handles URL routing, errors and the loading state.
        webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());

        // Enable Java Script
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets page script open windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Enable touch highlights
        webView.getSettings().setLightTouchEnabled(true);

        // Enable HTML5 storage
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so package "a.b" gives
        // "/data/data/a.b/databases/".
        String databasePath = "/data/data/" + getPackageName() + "/databases/";

        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        // Enable cookies
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // Android 5.0+ fixes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // From Lollipop the WebView blocks mixed content by default; compatibility mode lets
            // some insecure subresources load on secure pages.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Third-party cookies are off by default from Lollipop and must be turned on for each
            // WebView, which is why this call is inside the version check.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Android 2.2+ only
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // The condition holds for API level 8 and above.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom settings
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Keeps pinch zoom working (when zoomEnabled) but hides the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // Overview mode together with the wide viewport makes pages start zoomed out to fit the
        // screen width.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Download listener
        webView.setDownloadListener(new DownloadListener() {
            // A download is handed to another app by URL and MIME type; if no app takes that pair,
            // the fallback opens the URL alone through IntentUtils.
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                // Open in external app
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html40516.this.startActivity(i);
                }
                catch (ActivityNotFoundException ex)
                {
                    IntentUtils.openUrl(webView.getContext(), url);
                }

            }
        });

        // Load content
        String pageURL = "";
        final Intent launchIntent = getIntent();
        if (launchIntent != null) pageURL = launchIntent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        // A null or empty extra means either a recreated activity, which restores the saved
        // WebView state, or a fresh start, which loads the default content URL.
        if (null == pageURL || pageURL.equals("")) {
            if (savedInstanceState != null) {
                // Restore WebView state
                webView.restoreState(savedInstanceState);
            } else {
                pageURL = getString(R.string.Html40516_webview_content);
                webView.loadUrl(pageURL);
            }
        } else {
            pageURL = "file:///android_asset/Html40516" + pageURL;
            webView.loadUrl(pageURL);
        }

        // Ads
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad goes into the layout's content slot; onDelayedAdLoad repeats this same call when
        // the base class triggers a later load.
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Replaces the refresh icon with a progress bar; onPageFinished restores the icon by clearing
     * the action view.
     */
    protected final void refreshMenuIcon() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(Html40516.this));
        }
    }

    //endregion

    //region WebView lifecycle

    @Override
    public void onStart()
    {
        // The activity is about to become visible.
        super.onStart();
    }

    @Override
    public void onResume()
    {
        // The activity has become visible (it is now "resumed").
        super.onResume();

        // Called through reflection by method name; tryExecuteMethod does nothing if webView is
        // null and ignores any failure of the lookup or the call.
        tryExecuteMethod(webView, "onResume");

        // Resume syncing cookies
        CookieSyncManager.getInstance().startSync();
        // Set after cookie syncing resumes, and cleared in onPause, so the retry dialog knows
        // whether the activity is in the foreground.
        resumed = true;
    }

    @Override
    public void onPause()
    {
        // Another activity is taking focus (this activity is about to be "paused").
        super.onPause();

        // Pauses the WebView before cookie syncing stops, the reverse of the order in onResume.
        tryExecuteMethod(webView, "onPause");

        // Stop syncing cookies
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onStop()
    {
        // The activity is no longer visible (it is now "stopped")
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // The activity is about to be destroyed.
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The saved WebView state is only read back in onCreate when the launch intent has no
        // navigation extra.
        super.onSaveInstanceState(savedInstanceState);
        // Save the state of the WebView
        if (webView != null) webView.saveState(savedInstanceState);
    }
    //endregion

    //region Activity Events
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu items
        MenuInflater inflater = getMenuInflater();
        // The inflated menu must contain an item with id refresh, or refreshMenuItem stays null.
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Retain reference to refresh button item
        refreshMenuItem = menu.findItem(R.id.refresh);

        // If a page began loading before the menu existed, onPageStarted found no item to update,
        // so the spinner is applied here.
        if (pageLoading) {
            refreshMenuIcon();
        }

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int menuItemId = item.getItemId();
        if (menuItemId == R.id.refresh) {
            if (webView != null) {
                // Reloads currentUrl instead of calling reload(): after an error the WebView shows
                // about:blank, and reload() would only reload that blank page.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 while a geolocation prompt is waiting; other results go to
        // the base class.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean permissionGranted = false;
            // Access counts as granted only if the results are non-empty and every entry is
            // granted; an empty array, as from an interrupted request, counts as a denial.
            if (grantResults.length > 0) {
                permissionGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
            }

            // The last argument false tells the WebView not to remember the decision, so the
            // origin is asked again next time.
            this.geoCallback.invoke(this.geoOrigin, permissionGranted, false);
            // Both fields are cleared so a later permission result cannot answer the same prompt
            // twice.
            this.geoCallback = null;
            this.geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
        // The back key first steps back through WebView history; only when there is no history
        // does the activity handle it and close.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, evt);
    }
    //endregion

    //region Private methods
    private void tryExecuteMethod(Object target, String functionName)
    {
        if (target != null) {
            try {
                // The method is looked up on WebView by name with no parameters; a missing method,
                // access failure or exception inside it is ignored.
                WebView.class.getMethod(functionName).invoke(target);
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Ignore
            }
        }
    }
    //endregion

    //region WebViewClient
    final class PageClient extends WebViewClient
    {
        /**
         * Last URL that the handler loaded, sent to another app or blanked; when the WebView later
         * goes to about:blank, this decides whether to open that link again or reload it.
         */
        String lastRequestedUrl = "";

        /**
         * Returns true when the WebView must not load the URL itself. The checks run in a fixed
         * order: app URIs, tel, sms/smsto when not external, mailto, geo, market, vnd.youtube,
         * then external mode, then in-WebView loading.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            // Intercept andromo:// tel://, etc.
            boolean intercepted = false;

            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // App URIs are always consumed; if no app can open them, a toast shows the URI in
            // display form.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openUri(Html40516.this, uri)) {
                    // No external app can open this URL. Show an error.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastRequestedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Tel link
                launchIntentWithFallback(Intent.ACTION_DIAL,
                        IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432),
                        R.string.dialer_not_available);
                // Tel links use ACTION_DIAL, which opens the dialer with the number rather than
                // placing the call.
                return true;
            } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Reached only when useExternalHandler is false; in external mode sms links fall
                // through to the general external branch.
                launchExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Send e-mail
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                // Open in maps
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                // Open in Google Play
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                // Open in YouTube
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (useExternalHandler) {
                // Open other links outside the WebView
                Uri browserUri = null;
                String newUrlString = null;
                try {
                    // Even in external mode, http-style web URIs stay in the WebView: they are
                    // recorded and false is returned.
                    if (UriUtils.isWebUri(uri)) {
                        lastRequestedUrl = url;
                        return false;
                    }

                    // Other schemes are converted to a URI that a browser or app can open, and
                    // then handed off; a missing handler only shows a toast and still consumes the
                    // link.
                    browserUri = IntentFactory.toExternalUri(uri);

                    newUrlString = browserUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), newUrlString);
                    }
                    catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastRequestedUrl = newUrlString;
                    return true;
                } catch (Exception ex) {
                    // Invalid URL
                    if (UriUtils.isWebUri(uri)) {
                        // Show simple message
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastRequestedUrl = url;
                    } else if (browserUri != null) {
                        // Show simple message
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(browserUri)), Toast.LENGTH_SHORT).show();
                        lastRequestedUrl = newUrlString;
                    } else {
                        // Show generic message
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastRequestedUrl = url;
                    }

                    // Any other exception during conversion or opening also consumes the link; the
                    // toast shows the original web URI, the converted URI if conversion succeeded,
                    // or the original URI otherwise.
                    return true;
                }
            } else {
                // WebKit
                if ("file:///android_asset/webkit/".equals(url))
                {
                    // Ignore the WebKit asset base URL.
                    return false;
                }
                else if ("about:blank".equalsIgnoreCase(url))
                {
                    // Check the last request URL

                    Uri lastUri = Uri.parse(lastRequestedUrl);

                    // about:blank is loaded after an error. If the previous request used one of
                    // the listed schemes, that link is sent through this handler again (for
                    // example "tel:123" opens the dialer again); otherwise the previous URL is
                    // reloaded in the WebView.
                    boolean handled = false;
                    if (lastUri != null)
                    {
                        final String lastUriScheme = lastUri.getScheme();
                        // Check for andromo://, tel://, sms://, etc.
                        handled = ("andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) || "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme));
                    }

                    if (handled) {
                        // Open Link
                        handleUrlOverride(view, lastUri);
                    } else {
                        // Reload page
                        view.loadUrl(lastRequestedUrl);
                    }
                    return true;
                }

                // An ordinary URL is recorded, and intercepted stays false so the WebView loads it
                // itself.
                lastRequestedUrl = url;
            }

            return intercepted;
        }

        private boolean launchExternalIntent(Uri intentUri, String scheme) {
            // The URL is recorded before the launch attempt, so it is kept even when no app
            // accepts the intent.
            lastRequestedUrl = intentUri.toString();
            boolean launched = false;
            try {
                Intent intent = IntentUtils.createIntent(intentUri, scheme);
                startActivity(intent);
                launched = true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return launched;
        }

        /**
         * Same pattern as launchExternalIntent but with a plain action intent; a failResourceId of
         * 0 suppresses the toast.
         */
        private boolean launchIntentWithFallback(String action, Uri intentUri, int failResourceId) {
            lastRequestedUrl = intentUri.toString();
            boolean launched = false;
            try {
                Intent intent = new Intent(action, intentUri);
                startActivity(intent);
                launched = true;
            }
            catch (Exception e)
            {
                if (failResourceId != 0) {
                    Toast.makeText(getApplicationContext(), failResourceId, Toast.LENGTH_SHORT).show();
                }
            }
            return launched;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Intercept andromo:// tel://, etc.
            boolean intercepted = false;

            // A null or empty URL is consumed without loading anything, and lastRequestedUrl takes
            // that value.
            if (url != null && !url.equals(""))
            {
                Uri uri = Uri.parse(url);
                intercepted = handleUrlOverride(view, uri);
            }
            else
            {
                lastRequestedUrl = url;
                intercepted = true;
            }

            return intercepted;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Uri requestUrl = request.getUrl();
            // On API 24 and later the request's URI goes straight to the shared handler, without
            // the empty-string check of the String overload.
            return handleUrlOverride(view, requestUrl);
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
            // Do nothing
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is not stored, so currentUrl keeps pointing at the real page for refresh
            // and retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            // Shows the spinner if the menu already exists; otherwise onCreateOptionsMenu applies
            // it later using pageLoading.
            refreshMenuIcon();
        }

        /**
         * Reacts only when the failing URL is the current main page, so a failed subresource does
         * not blank the view or open a dialog.
         */
        private void showRetryDialog(final WebView view, String url) {
            // Only handle error if this is the correct URL
            if (currentUrl != null && currentUrl.equals(url)) {
                // If WebView is showing an error, blank out the content
                view.loadUrl("about:blank");

                // The dialog is built only while the activity is resumed and not finishing, so
                // none is attached to a paused or closing window; the content is blanked either
                // way.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html40516.this);
                    dialogBuilder.setTitle("No Internet connection");
                    dialogBuilder.setMessage("Please check your connection and try again.");
                    dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (currentUrl != null) {
                                // Retry reads currentUrl at the moment of the click, not the URL
                                // that failed.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    dialogBuilder.create().show();
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            int errorCode = error.getErrorCode();
            String url = request.getUrl().toString();
            // Both onReceivedError overloads lead to showRetryDialog, so error handling is the
            // same on every API level.
            showRetryDialog(view, url);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            showRetryDialog(view, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            if (refreshMenuItem != null) {
                // Clearing the action view puts the plain refresh icon back after refreshMenuIcon
                // replaced it.
                refreshMenuItem.setActionView(null);
            }

            // Writes the session's cookies to persistent storage after each page finishes.
            CookieSyncManager.getInstance().sync();

            // Check for blank .html page after showing a browser error
            // If this is the case, clear the WebView's history so it can be closed cleanly.
            if (url.equals("about:blank")) {
                // With history cleared, onKeyDown sees canGoBack false, so the next back press
                // closes the activity instead of returning to the failed page.
                view.clearHistory();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            // Passes every request through unchanged; nothing is intercepted or replaced.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // If destroyed, clean up WebView reference
            if (webView != null) {
                // The dead renderer's WebView is destroyed and the field set to null; the later
                // null checks in lifecycle, menu and key handlers depend on this.
                webView.destroy();
                webView = null;
            }

            // Returning true tells the system the app has handled the crash, so the app process
            // keeps running without this view.
            return true;
        }

    }
    //endregion

    //region WebChromeClient
    final class ChromeClient extends WebChromeClient
    {
        /**
         * The new quota is twice the estimated size, so an estimate of 5 MB gives a quota of 10
         * MB.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater WebStorage)
        {
            // Increase quota to support HTML5 storage
            WebStorage.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // If geolocation is disabled, the prompt is denied at once (see the else branch).
            if (Html40516.this.geolocationEnabled) {
                // When both permissions are already granted, access is allowed at once, and the
                // decision is not remembered for the origin.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40516.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html40516.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Already have permissions. Callback with success.
                    callback.invoke(origin, true, false);
                } else {
                    // We need permission. Check if we should explain this.
                    Html40516.this.geoCallback = callback;
                    // The prompt waits in these fields until onRequestPermissionsResult or the
                    // dialog below answers it.
                    Html40516.this.geoOrigin = origin;
                    // If no rationale is needed for either permission, the system request is made
                    // immediately; otherwise an explanation dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html40516.this, android.Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html40516.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html40516.this, locationPermissions, 1);
                    } else {
                        String permissionRequestText = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener locationPermissionClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK makes the system permission request, and its result comes
                                // back through onRequestPermissionsResult; Cancel denies the
                                // waiting prompt.
                                switch (i) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html40516.this.geoCallback.invoke(Html40516.this.geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html40516.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener locationCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Dismissing the dialog without pressing a button also denies the
                                // waiting prompt.
                                Html40516.this.geoCallback.invoke(Html40516.this.geoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html40516.this).setMessage(permissionRequestText).setPositiveButton(android.R.string.ok, locationPermissionClickListener).setNegativeButton(android.R.string.cancel, locationPermissionClickListener).setOnCancelListener(locationCancelListener).create().show();
                    }
                }
            } else {
                // Geolocation is turned off for this screen, so every origin is denied and the
                // decision is not remembered.
                callback.invoke(origin, false, false);
            }
        }
    }
    //endregion


}
