/*
 * Shows bundled HTML pages in a WebView and sends link clicks, downloads, geolocation prompts and
 * load failures to Android intents, permission requests and dialogs. onCreate sets up the WebView
 * and picks the first page: an asset path from the navigation-page intent extra, else saved state,
 * else a string resource. PageWebViewClient keeps the latest started page in homeUrl and the last
 * handled link in lastUrl, and these drive the refresh item, the retry dialog and the about:blank
 * replay. ChromeClient parks a geolocation callback and origin in fields that
 * onRequestPermissionsResult answers and clears. The resumed flag, set in onResume and cleared in
 * onPause, keeps the retry dialog from opening while the activity is in the background.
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
import android.support.v4.content.ContextCompat;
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
import java.lang.reflect.Method;

public class Html40484 extends AndromoActivity {

    /**
     * Both location permissions are always requested together under request code 1, the only code
     * onRequestPermissionsResult handles itself.
     */
    private static String[] locationPermissions = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Set in onCreate and set to null after a renderer crash, which is why the lifecycle, key and
     * menu methods check it for null first.
     */
    WebView webView;
    /**
     * -1 is the marker for a theme that has not been resolved yet; onCreate replaces it through
     * ThemeResolver.
     */
    int themeResId = -1;
    /**
     * True only between onResume and onPause; showRetryDialog reads it so no dialog opens while
     * the activity is not in front.
     */
    private boolean resumed;
    /**
     * URL of the most recent page start other than about:blank, null until the first page starts.
     * Refresh reloads it, and a load error on exactly this URL brings up the retry dialog.
     */
    private String homeUrl;

    /**
     * Null until onCreateOptionsMenu runs, and pages can start loading before that, so every use
     * checks for null.
     */
    MenuItem refreshItem;

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method, an
     * access failure or an exception thrown by the method is swallowed, so the call becomes a
     * no-op. A null webView, as after a renderer crash, also skips it.
     */
    private void invokeWebViewMethod(String name) {
        if (webView == null) {
            return;
        }
        try {
            Method m = WebView.class.getMethod(name);
            m.invoke(webView);
        } catch (NoSuchMethodException e) { /* ignore */ }
        catch (IllegalAccessException e) { /* ignore */ }
        catch (InvocationTargetException e) { /* ignore */ }
    }

    private static ParentChecker helper = new ParentChecker();

    private int pendingValue = -1;
    /**
     * Starts false. When true, handleUrl lets web links load in the WebView and sends every other
     * link, sms included, to an external app. When false, sms links go through launchUri and other
     * links load in place.
     */
    private boolean openExternally = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu checks it so a menu built
     * mid-load still shows the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Starts false. It gates the WebView geolocation setting in onCreate and the prompt handling
     * in ChromeClient; while false every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds the five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * A pending geolocation answer: the callback and its origin are set together in ChromeClient
     * and cleared together once the permission result arrives.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    /**
     * Swaps the refresh action for an indeterminate ProgressBar. onPageFinished undoes this by
     * clearing the action view. It does nothing before the menu exists.
     */
    protected final void updateRefreshIcon() {
        if (refreshItem != null) {
            // Updates the refresh item while a page loads
            refreshItem.setActionView(new android.widget.ProgressBar(Html40484.this));
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40484_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content-placement ad into the same contentAdLayout that onCreate fills.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new instance always has the -1 marker here, so the theme is resolved on each creation.
        if (themeResId == -1) { themeResId = ThemeResolver.resolve(this); }

        setToolbarTitle(R.string.Html40484_activity_title);

        // Has to run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);

        // Both clients are attached before any loadUrl below, so even the first page start, finish
        // and error reach them.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Keeps WebView databases under this package's own databases folder, built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookies only exist from API 21 on, so they are set
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden. With
        // zoomEnabled false, zoom, overview mode and the wide viewport are all off.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Each download goes to an app that can view the URL with its MIME type. If no activity
        // matches, IntentUtils.openUrl is given the plain URL instead.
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

        // getStringExtra returns null when the extra is absent, so the check below treats null and
        // empty alike.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String webviewUrl = "file:///android_asset/Html40484";
            webviewUrl += navigationPage;
            webView.loadUrl(webviewUrl);
        } else {
            // Saved WebView history is used only when no navigation page was asked for; a
            // requested asset page takes priority over restored state.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html40484_webview_content));
            }
        }


        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);

        // Pages may start loading before the menu exists, so the spinner is applied here if a load
        // is already under way.
        if (pageLoading) {
            updateRefreshIcon();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first. It falls through to the activity when there is no
        // history or the WebView has been destroyed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loading homeUrl rather than calling reload matters after a failure.
                    // showRetryDialog replaces the page with about:blank, and homeUrl skips
                    // about:blank, so refresh loads the failed page again.
                    if (homeUrl != null) {
                        webView.loadUrl(homeUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and clears resumed, so that later load errors
        // bring up no dialog.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending callback and origin is handled here; anything else
        // goes to the base class.
        if ((requestCode != 1) || (locationCallback == null) || (locationOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean status = false;
        // Location counts as granted only if at least one result came back and every result is
        // PERMISSION_GRANTED. For example, {GRANTED, DENIED} gives false, and an empty array
        // counts as denied.
        if (grantResults.length > 0) {
            status = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    status = false;
                    break;
                }
            }
        }

        // retain is false, so the WebView asks again for the next prompt. Clearing the fields
        // afterwards sends later results to the base class.
        locationCallback.invoke(locationOrigin, status, false);
        locationCallback = null;
        locationOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: it resumes the WebView, restarts cookie syncing and sets resumed so
        // retry dialogs can show again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Stores the WebView back/forward list in the bundle that onCreate hands to
            // restoreState.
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }


    /**
     * Handles storage quota and geolocation prompts for pages in the WebView, using the activity's
     * fields and permission flow.
     */
    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size the page asked for. For example, a 5 MB estimate
            // gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Location is allowed at once only when both fine and coarse permissions are
                // already held; otherwise the callback is parked and the user is asked.
                if ((ContextCompat.checkSelfPermission(Html40484.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(Html40484.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED)) {
                    // We already have permission to access location, so just allow it
                    callback.invoke(origin, true, false);
                } else {
                    // We do not have permission to access location, so request it
                    locationCallback = callback;
                    locationOrigin = origin;
                    // The explanation dialog shows if either permission wants a rationale. OK
                    // requests the permissions, while Cancel, the negative button or dismissing
                    // the dialog deny the page at once.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html40484.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html40484.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        final String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Html40484.this, locationPermissions, 1);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        locationCallback.invoke(locationOrigin, false, false);
                                        break;
                                    }
                                }
                            }
                        };
                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                locationCallback.invoke(locationOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html40484.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // No rationale is needed, so the system request goes out directly and the
                        // answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html40484.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation is off for this activity, so every origin is denied without asking
                // and without remembering the choice.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Tracks page loads for the refresh spinner and cookie sync, turns main-page load errors into
     * a retry dialog, and decides in handleUrl which links the WebView loads and which go to other
     * apps.
     */
    final class PageWebViewClient extends WebViewClient {

        /**
         * Last link that handleUrl let through or handed off; it starts empty. The about:blank
         * branch uses it to return to, or repeat, the previous link.
         */
        private String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Acts only when the failing URL is homeUrl, meaning the page itself rather than one of
         * its resources. Loading about:blank replaces the error page. Because onPageStarted skips
         * about:blank, homeUrl still names the failed page for Retry and refresh.
         */
        private void showRetryDialog(final WebView view, String url) {
            if ((homeUrl != null) && homeUrl.equals(url)) {
                // Forcefully stop page loading
                view.loadUrl("about:blank");

                // When the activity is paused or finishing, the blank page is left without a
                // dialog.
                if (!resumed || isFinishing()) {
                    return;
                }

                // We've failed to load the page
                final android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Html40484.this);
                dialog.setTitle("No Internet connection");
                dialog.setMessage("Please check your connection and try again.");
                dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // homeUrl is read at click time, so Retry loads whatever page started most
                        // recently other than about:blank.
                        if (homeUrl != null) {
                            view.loadUrl(homeUrl);
                        }
                    }
                });
                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            pageLoading = false;
            if (refreshItem != null) {
                // Restores the refresh item once the page has loaded
                refreshItem.setActionView(null);
            }

            // Flushes cookies collected during this load to storage.
            CookieSyncManager.getInstance().sync();

            // Clearing history at the blank page makes canGoBack false, so Back leaves the
            // activity instead of returning to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            if (!url.equals("about:blank")) {
                // about:blank is skipped so that the blank page showRetryDialog loads does not
                // overwrite the failed URL.
                homeUrl = url;
            }

            pageLoading = true;
            updateRefreshIcon();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Error callback for older WebViews; it passes the failing URL through the same
            // homeUrl check.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This overload also reports errors for sub-resources, and the homeUrl comparison
            // inside showRetryDialog filters those out.
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Handle renderer crash
            if (webView != null) {
                // Destroys the crashed WebView and nulls the field so that later null checks skip
                // it. Returning true tells the platform the app has handled the renderer loss.
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }



        // Handle intents and external apps
        private boolean handleUrl(WebView view, Uri uri) {

            // Returning true stops the WebView from loading the URI, and false lets it load. The
            // checks run in a fixed order: app URIs, then tel, sms, mailto, geo, market and
            // vnd.youtube, then either the external branch or the in-WebView branch.
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // If opening fails, a toast names the link. Either way the WebView does not navigate,
            // and lastUrl records the link.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openUri(Html40484.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            // Handle telephone calls
            if ("tel".equals(scheme)) {
                // Opens the dialer with the number from UriUtils.getPhoneNumber; it does not place
                // the call.
                startIntentWithError(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // Handle sms
            if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.buildUri(uri, 5432);
                launchUri(smsUri, scheme);
                return true;
            }

            // Handle mailto
            if ("mailto".equals(scheme)) {
                // Like the tel, market and YouTube cases, this returns true even when
                // startIntentWithError fails, so a failure shows only as a toast.
                startIntentWithError(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            // Handle maps
            if ("geo".equals(scheme)) {
                startIntentWithError(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Handle market
            if ("market".equals(scheme)) {
                startIntentWithError(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            // Handle YouTube links
            if ("vnd.youtube".equals(scheme)) {
                startIntentWithError(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Open other links outside the WebView
            if (openExternally) {
                Uri fallbackUri = null;
                String fallback = null;
                // Any exception from the conversion is swallowed and leaves fallback null, which
                // moves handling on to the toasts below.
                try {
                    // Exclude some schemes from being handled the normal way
                    if (!(UriUtils.isWebUri(uri))) {
                        fallbackUri = IntentFactory.toExternalUri(uri);
                        fallback = fallbackUri.toString();
                    }
                    else {
                        lastUrl = urlString;
                        return false;
                    }

                }
                catch (Exception e) {
                    /* ignore */
                }

                // If we found a fallback href then open it in external browser,
                // otherwise report that the URL could not be opened
                if (fallback != null) {
                    // A missing app shows a toast but still counts as handled. Any other exception
                    // from openUrl falls through to the toasts.
                    try {
                        try {
                            IntentUtils.openUrl(view.getContext(), fallback);
                        }
                        catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = fallback;
                        return true;
                    }
                    catch (Exception e) {
                        /* ignore */
                    }
                }

                // The toast text uses the best string available: the formatted web URI, else the
                // converted fallback URI, else the original URI.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                }
                else if (fallbackUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = fallback;
                    return true;
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = urlString;
                return true;
            }
            else {
                // This asset URL loads in the WebView and is deliberately not recorded in lastUrl.
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                }

                // Special case for about:blank
                if ("about:blank".equalsIgnoreCase(urlString)) {
                    boolean specialUri = false;
                    Uri lastUri = Uri.parse(lastUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        specialUri = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                                "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                                "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }

                    if (specialUri) {
                        handleUrl(view, lastUri);
                    }
                    else {
                        // Otherwise go back to the last page
                        view.loadUrl(lastUrl);
                    }

                    return true;
                }
            }

            // Any other link is remembered and left to load in the WebView.
            lastUrl = urlString;
            return false;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Request-based overload used on newer WebViews; it shares all routing through
            // handleUrl.
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked and stored as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }



        // Helper methods
        private void launchUri(Uri uri, String scheme) {
            // lastUrl is set before the attempt, so even a launch that fails is remembered for the
            // about:blank replay.
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        /**
         * Records the URI in lastUrl and returns whether the activity started. Any exception
         * counts as failure, and an errorId of 0 suppresses the toast.
         */
        private boolean startIntentWithError(String action, Uri uri, int errorId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
                if (errorId != 0) {
                    Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }

            return true;
        }

    }

}
