/*
 * Shows HTML content in a WebView under a toolbar. The start page comes from one of three places:
 * a page named by an intent extra inside the bundled asset folder, a saved WebView state, or a
 * default URL from resources. A nested chrome client grants database quota and handles geolocation
 * prompts, parking the pending callback and origin in fields until onRequestPermissionsResult
 * answers them. A nested view client tracks currentUrl and lastUrl, shows a retry dialog when the
 * current page fails, toggles the refresh progress icon through pageLoading, and sends phone, SMS,
 * mail, map, market and video links to other apps by intent. The lifecycle methods forward pause
 * and resume to the WebView by reflection and start or stop cookie syncing.
 */
package com.ElraRia;

import android.Manifest;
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

public class Html40478 extends AndromoActivity {
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Reads the class-name list from the array resource on every call; nothing is cached.
     */
    public String[] getParentClassNamesArray()  {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

    /**
     * The value -1 means not yet resolved; onCreate asks ThemeResolver only while the field still
     * holds -1.
     */
    int themeResId = -1;

    private static final int REQUEST_GEOLOCATION_PERMISSION = 1;
    /**
     * Fine and coarse location are requested together, and onRequestPermissionsResult counts the
     * request as granted only if every returned result is a grant.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    WebView webView;
    private String currentUrl;
    /**
     * True only between onResume and onPause; handleLoadError reads it so the failure dialog is
     * not shown while the activity is in the background.
     */
    private boolean resumed;
    /**
     * Never reassigned in this class. While it is false, handleUrl sends sms and smsto links to
     * launchExternalUri and skips its external-intent branch.
     */
    private boolean externalIntents = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to show the
     * progress icon for a load that began before the menu existed.
     */
    private boolean pageLoading = false;

    /**
     * While false, onCreate leaves WebView geolocation off and ChromeClientImpl denies every
     * prompt.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Holds the geolocation prompt that is waiting for a permission answer;
     * onRequestPermissionsResult invokes it and then resets both fields to null.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    protected void setContentView() {
        setContentView(R.layout.webview_main);

    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40478_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }
    
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it first.
     */
    private MenuItem refreshMenuItem;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (themeResId == -1)
            themeResId = ThemeResolver.resolve(this);

        setToolbarTitle(R.string.Html40478_activity_title);

        // Creates the cookie sync singleton before onResume and onPause call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClientImpl());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new WebViewClientImpl());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the path from the package name. For example, package a.b gives
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // The mixed-content mode and the per-view third-party cookie setting exist only from API
        // 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Enable plugins.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Zoom is supported, but the on-screen zoom controls are not displayed
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // Overview mode together with the wide viewport makes pages open zoomed out to fit the
        // screen width when zoom is enabled.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Offers each download to any app that can view the URL with its MIME type; if no activity
        // matches, falls back to IntentUtils.openUrl with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String navLinkUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            navLinkUrl = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }

        if (navLinkUrl != null && !navLinkUrl.equals("")) {
            navLinkUrl = "file:///android_asset/Html40478" + navLinkUrl;
            webView.loadUrl(navLinkUrl);
        }
        else {
            // Restores the back/forward list written by onSaveInstanceState; a fresh start loads
            // the default content URL from resources instead.
            if (savedInstanceState != null)
                webView.restoreState(savedInstanceState);
            else
                webView.loadUrl(getString(R.string.Html40478_webview_content));
        }

                    // Loads the content ad once at creation; onDelayedAdLoad repeats the load into
                    // the same layout.
                    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
                    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
            // Kept so updateRefreshIcon and onPageFinished can swap the refresh icon for a
            // progress bar and back.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Refresh could have started before we had actually created the menu, in which case we need
            // to update the icon
            if (pageLoading)
                updateRefreshIcon();
        
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Replaces the refresh icon with a spinning ProgressBar; onPageFinished removes it by setting
     * the action view to null. Before the menu exists this does nothing, and onCreateOptionsMenu
     * catches up by reading pageLoading.
     */
    protected final void updateRefreshIcon() {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(new android.widget.ProgressBar(Html40478.this));
        }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            
        // Prefers loading currentUrl over reload(). After a failure the view shows about:blank,
        // but currentUrl still holds the failed page, so refresh retries that page rather than the
        // blank one.
        case (R.id.refresh):
            if (webView != null) {
                if (currentUrl != null)
                    webView.loadUrl(currentUrl);
                else
                    webView.reload();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onResume() {
        super.onResume();

        // Reflection lets the call work where WebView lacks a public onResume; a missing method is
        // ignored.
        callWebViewMethod("onResume");
        // Cookie syncing runs only while the activity is in the foreground; onPause stops it.
        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    public void onPause() {
        super.onPause();

        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the WebView history into the bundle so onCreate can pass it to restoreState
            // when no navigation extra is given.
            webView.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    private int pendingId = -1;

    final class ChromeClientImpl extends WebChromeClient {
        /**
         * For example, an estimated size of 1,048,576 bytes sets the quota to 2,097,152 bytes.
         */
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grant twice the estimated database size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Only allow access to geolocation if the feature is enabled
            if (geolocationEnabled) {
                // Grants at once only when both location permissions are already held; the final
                // false tells WebView not to remember the decision for this origin.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40478.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html40478.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                }
                else {
                    // Only one pending prompt is kept, so a second prompt arriving before the
                    // result replaces the first callback and origin.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // When the system suggests no rationale for either permission, asks directly;
                    // otherwise it first shows the explanation dialog.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html40478.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Html40478.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html40478.this, locationPermissions, REQUEST_GEOLOCATION_PERMISSION);
                    }
                    else {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK hands the decision to onRequestPermissionsResult through the
                                // permission request. Cancel, like dismissing the dialog, denies
                                // the origin at once.
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html40478.this, locationPermissions, REQUEST_GEOLOCATION_PERMISSION);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        // Explain why the permission is needed before requesting it
                        new android.support.v7.app.AlertDialog.Builder(Html40478.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();

                    }
                }
            }
            else
                callback.invoke(origin, false, false);
        }
    }

    /**
     * Routes page navigation and load failures. lastUrl records the last URL handled or attempted,
     * so an about:blank load can replay it.
     */
    final class WebViewClientImpl extends WebViewClient {
        String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Failures of subresources such as images or scripts carry other URLs and are ignored.
         * Loading about:blank hides the error page, and because onPageStarted does not copy
         * about:blank into currentUrl, Retry and refresh still target the failed URL.
         */
        private void handleLoadError(final WebView view, String failUrl) {
            // Only deal with failure of the page we're loading
            if (currentUrl != null && currentUrl.equals(failUrl)) {
                // If the webview is visible to the user, advise
                view.loadUrl("about:blank");
                // Shows the dialog only while the activity is resumed and not finishing, so
                // nothing is shown to a user who has left.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40478.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // "Retry" loads the page that failed
                                if (currentUrl != null)
                                    view.loadUrl(currentUrl);
                            }
                        });
                    builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel just dismisses the dialog
                                dialog.dismiss();
                            }
                        });
                    builder.create().show();
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int code = error.getErrorCode();
            // The request-based callback converts the request URL to a string so both
            // onReceivedError overloads share handleLoadError.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older callback already supplies the failing URL as a string.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the dead view and drops the reference; returning true reports the crash as
            // handled. The refresh, lifecycle, save and back-key paths check webView for null
            // afterwards.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            // Returning true keeps the WebView from loading the URL itself; false lets it load the
            // URL.
            return handleUrl(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded in lastUrl and consumed without loading anything.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * Checks run in a fixed order: app URIs, then the tel, sms, mailto, geo, market and
         * vnd.youtube schemes, then the externalIntents branch, then the asset, about:blank and
         * plain-URL cases. Returning false lets the WebView load the URL.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppUri(uri))
            {
                // Shows a short toast with the display form of the URI when it cannot be opened;
                // the link is consumed either way.
                if (!IntentUtils.openUri(Html40478.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // Opens the dialer with the extracted number through ACTION_DIAL, which shows the
                // number without placing a call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // The sms and smsto check applies only while externalIntents is false; otherwise these
            // links reach the external-intent branch.
            if (!externalIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs load in the view; any other URI is converted and opened outside. A
            // conversion exception falls through to the toasts below, which pick the best
            // available text to show.
            if (externalIntents) {
                Uri intentUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    intentUri = IntentFactory.toExternalUri(uri);
                    String intentUrl = intentUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), intentUrl);
                    }
                    catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                }
                catch (Exception ignore) {
                }

                // Reached only when something other than the openUrl call throws, since a missing
                // app is caught inside and returns true.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                            Toast.LENGTH_SHORT).show();
                }
                else if (intentUri != null) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = intentUri.toString();
                    return true;
                }
                else {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                // Ignore attempts to load /android_asset/webkit/
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                // An 'about:blank' load following a URL with an app scheme handles that URL again;
                // otherwise the last URL is loaded
                Uri previousUri = Uri.parse(lastUrl);
                // For example, if lastUrl is tel:123, the dialer is launched again; if it is an
                // https page, that page is reloaded in the view.
                boolean appScheme = false;
                if (previousUri != null) {
                    String previousScheme = previousUri.getScheme();
                    if ("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme)
                            || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
                            || "sms".equals(previousScheme) || "smsto".equals(previousScheme))
                        appScheme = true;
                }
                if (appScheme)
                    handleUrl(view, previousUri);
                else
                    view.loadUrl(lastUrl);
                return true;
            }
            else {
                // An ordinary URL is remembered for the about:blank case and loaded by the
                // WebView.
                lastUrl = url;
                return false;
            }
        }

        private boolean launchIntent(String action, Uri data, int errorMessageRes) {
            // Recorded before launching so the about:blank path can replay this intent even if the
            // launch fails.
            lastUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                // An errorMessageRes of 0 suppresses the toast.
                if (errorMessageRes != 0)
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private boolean launchExternalUri(Uri data, String scheme) {
            // Like launchIntent, records the URI first, but the failure toast is always shown.
            lastUrl = data.toString();
            try {
                Intent intent = (IntentUtils.createIntent(data, scheme));
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        public void onLoadResource(WebView view, String url) {
        }

        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag and restores the plain refresh icon set by
            // updateRefreshIcon.
            pageLoading = false;
            if (refreshMenuItem != null)
                refreshMenuItem.setActionView(null);

            // Flushes cookies after each finished page.
            CookieSyncManager.getInstance().sync();

            // Clearing the history when the blank placeholder finishes leaves canGoBack false, so
            // the back key exits instead of returning to the failed page.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps the failed page for Retry and refresh.
            if (!url.equals("about:blank"))
                currentUrl = url;

            pageLoading = true;
            updateRefreshIcon();
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. A null view, a missing
     * method, denied access or a throwing call all end silently.
     */
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only the geolocation request code, and only while a prompt is pending; all other
        // results go to the superclass.
        if (requestCode == REQUEST_GEOLOCATION_PERMISSION && geoCallback != null && geoOrigin != null) {
            boolean permissionGranted = false;
            // Grants only if the array is non-empty and every entry is a grant. For example,
            // [GRANTED, DENIED] gives false, and an empty array from an interrupted request also
            // gives false.
            if (grantResults.length > 0) {
                permissionGranted = true;
                for (int g : grantResults) {
                    if (g != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
            }

            geoCallback.invoke(geoOrigin, permissionGranted, false);
            // Clearing the pending prompt keeps a later result from answering an origin twice.
            geoCallback = null;
            geoOrigin = null;

        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // The back key walks the WebView history first; only when there is nothing to go back to
        // does the activity handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {   
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        
        super.onBackPressed();
            }

}
