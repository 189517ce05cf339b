/*
 * Shows bundled HTML pages, or a page named in a string resource, inside a WebView screen with a
 * toolbar, a refresh menu item and an ad slot. onCreate sets up the WebView, attaches the two
 * inner clients and picks what to load. ArchiveWebViewClient decides per link whether the WebView
 * loads it or another app opens it, tracks the current and last URLs for refresh and retry, and
 * swaps the refresh item for a spinner while a page loads. ArchiveChromeClient answers
 * storage-quota and location prompts, and a location prompt can wait on a runtime permission
 * request that onRequestPermissionsResult completes through the two pending fields.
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

public class Html40518 extends AndromoActivity {

    /**
     * Both location permissions asked for together under request code 1;
     * onRequestPermissionsResult only handles that code.
     */
    private static String[] locationPermissions = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent screen can
     * be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    WebView webView;
    int themeId = -1;
    MenuItem refreshItem;
    private boolean resumed;
    /**
     * Last real page URL the WebView started loading; onPageStarted skips about:blank, so refresh
     * and retry reload the real page rather than the blank one loaded after an error.
     */
    private String currentUrl;
    private int pendingErrorCode = -1;
    private boolean internalLinks = false;
    /**
     * Set while a page loads so onCreateOptionsMenu can restore the spinner if the menu is built
     * after loading began.
     */
    private boolean loadingPage = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * A location prompt parked while the permission request or rationale dialog is open; set
     * together with pendingGeoOrigin and cleared after onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection and ignores it when the
     * method is missing, not accessible or throws, so onPause and onResume can be forwarded
     * without a direct call.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);

            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                /* Do nothing */
            }
        }
    }

    /**
     * Replaces the refresh item's view with an indeterminate progress bar; onPageFinished sets the
     * view back to null to show the normal icon again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(Html40518.this));
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40518_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Order matters: the clients and settings are set before any URL is loaded, and
     * CookieSyncManager is created here before onResume, onPause and onPageFinished call
     * getInstance on it.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Html40518_activity_title);
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, for example a package a.b gives
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);

        CookieManager.getInstance();

        CookieManager.setAcceptFileSchemeCookies(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives all four zoom and viewport settings together, while the on-screen
        // zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads go to another app as a VIEW intent with the URL and its MIME type. If nothing
        // handles that, the URL goes to the fallback opener.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);

                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // A navigation page extra takes priority over saved state and over the default page.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }

        // Without an extra, a saved bundle restores the WebView's own state written by
        // onSaveInstanceState; only a fresh start loads the URL from the string resource.
        if (navigationPage == null || navigationPage.equals("")) {
            if (bundle != null) {
                webView.restoreState(bundle);
            } else {
                webView.loadUrl(getString(R.string.Html40518_webview_content));
            }
        } else {
            String url = "file:///android_asset/Html40518".concat(String.valueOf(navigationPage));
            webView.loadUrl(url);
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * refreshItem is only known once the menu exists, so a page that started loading earlier gets
     * its spinner here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (loadingPage) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The back key first steps back through WebView history and only falls through to the activity
     * once there is nothing left to go back to.
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, keyevent);
        }
    }

    /**
     * Refresh reloads currentUrl when known, so after an error has replaced the page with
     * about:blank the real page is fetched again; reload() is only used before any page has
     * started.
     */
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        if (menuitem.getItemId() == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);

                } else {
                    webView.reload();
                }
            }
            return true;

        } else {
            return super.onOptionsItemSelected(menuitem);
        }
    }

    /**
     * resumed goes false here so showNetworkErrorDialog will not open a dialog while the activity
     * is in the background.
     */
    public void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    /**
     * Finishes a location prompt parked by ArchiveChromeClient; other request codes, or no parked
     * prompt, go to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Allowed only if at least one result came back and all were granted: [granted, granted]
        // allows, [granted, denied] denies, and an empty array denies.
        boolean allow = false;
        if (grantResults.length > 0) {
            allow = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allow = false;
                    break;
                }
            }
        }
        // The final false means the answer is not remembered, so the page may be asked again on a
        // later prompt.
        pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    /**
     * Pairs with restoreState in onCreate so back history and page survive recreation.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (webView != null) {
            webView.saveState(bundle);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Routes link clicks through handleUrl and reacts to page start, finish and error events;
     * lastUrl remembers the last URL handed off or loaded so that an about:blank navigation can
     * return to it.
     */
    final class ArchiveWebViewClient extends WebViewClient {

        /**
         * Starts empty and is overwritten by every branch of handleUrl that records a URL.
         */
        String lastUrl = "";

        /**
         * Only errors for the main page URL count; a failing URL that differs from currentUrl,
         * such as a single resource, is ignored. The page is cleared to about:blank and, if the
         * activity is resumed and not finishing, a dialog offers a retry of currentUrl.
         */
        private void showNetworkErrorDialog(WebView webview, String failingUrl) {

            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                webview.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40518.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                webview.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI before trying, so lastUrl is set even when no app handles it; returns
         * false after showing a toast on any exception.
         */
        private boolean openExternalApp(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;

            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself and false when it should. App
         * URIs, tel, mailto, geo, market and vnd.youtube always go to other apps; sms and smsto go
         * out only when internalLinks is false.
         */
        private boolean handleUrl(WebView webview, Uri uri) {
            String scheme = uri.getScheme();
            String sUri = uri.toString();

            boolean ret;
            // App URIs are checked first so no scheme rule below can catch them; the link is
            // consumed even if opening fails, and the user sees a toast.
            if (UriUtils.isAppUri(uri)) {
                ret = IntentUtils.openUri(Html40518.this, uri);
                if (!ret) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                ret = startIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            if (!internalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                ret = openExternalApp(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                ret = startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                ret = startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                ret = startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                ret = startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // With internalLinks on, web URIs stay in the WebView and anything else is converted
            // to an external URI and opened outside.
            if (internalLinks) {

                Uri uriFallback = null;
                String fallbackUrl = null;
                try {
                    // A web URI returns false so the WebView loads it, with lastUrl updated for a
                    // later about:blank return.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = sUri;
                        return false;
                    }

                    uriFallback = IntentFactory.toExternalUri(uri);
                    fallbackUrl = uriFallback.toString();
                    try {
                        IntentUtils.openUrl(webview.getContext(), fallbackUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fallbackUrl;
                    // The link counts as handled even when no app opened the fallback and only the
                    // toast was shown.
                    return true;

                } catch (Exception e) {
                    // Opening the link failed; report it below.
                }

                // Reached only when something in the try block threw; the toast names the best URI
                // known: the web URI, else the converted fallback, else the raw URI.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = sUri;
                    return true;
                }
                if (uriFallback != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uriFallback)), Toast.LENGTH_SHORT).show();
                    lastUrl = fallbackUrl;
                    return true;
                }
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = sUri;
                return true;
            }

            // This exact asset URL is always left to the WebView.
            if ("file:///android_asset/webkit/".equals(sUri)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(sUri)) {
                uri = Uri.parse(lastUrl);
                boolean loadInWebView = true;
                if (uri != null) {
                    String lastScheme = uri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        loadInWebView = false;
                    }
                }

                if (loadInWebView) {
                    webview.loadUrl(lastUrl);
                } else {
                    handleUrl(webview, uri);
                }
                return true;
            } else {
                // Every other URL is loaded by the WebView and becomes the new lastUrl.
                lastUrl = sUri;
                return false;
            }
        }

        /**
         * Starts an activity for the action and URI, returning false on any exception; a msg of 0
         * suppresses the toast.
         */
        private boolean startIntent(String action, Uri uri, int msg) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;

            } catch (Exception e) {
                if (msg != 0) {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        public final void onLoadResource(WebView webview, String url) {
            /* Do nothing */
        }

        /**
         * Restores the refresh icon, flushes cookies to storage and, after about:blank, clears
         * history so canGoBack in onKeyDown cannot step back onto pages left behind the blank one.
         */
        public final void onPageFinished(WebView webview, String url) {
            loadingPage = false;
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }

            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                webview.clearHistory();
            }
        }

        /**
         * about:blank still shows the spinner but leaves currentUrl pointing at the page that
         * failed.
         */
        public final void onPageStarted(WebView webview, String url, Bitmap bitmap) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loadingPage = true;
            updateRefreshItem();
        }

        /**
         * Older error callback; the request-based overload below does the same for newer
         * platforms, and both pass only the failing URL on.
         */
        public final void onReceivedError(WebView webview, int errorCode, String description, String errorUrl) {
            showNetworkErrorDialog(webview, errorUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView webview, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            String errorUrl = request.getUrl().toString();

            showNetworkErrorDialog(webview, errorUrl);
        }

        /**
         * Destroys the WebView and returns true to report that the renderer loss was handled.
         */
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null){
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Newer overload taking a request object; the string overload below serves older
         * platforms, and both send the URI to handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest request) {

            Uri uri = request.getUrl();

            return handleUrl(webview, uri);
        }

        /**
         * A null or empty URL is consumed without loading and stored as lastUrl.
         */
        public final boolean shouldOverrideUrlLoading(WebView webview, String url) {

            boolean override = true;
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);

            override = handleUrl(webview, uri);
            return override;
        }
    }

    /**
     * Answers WebView prompts for web database quota and for location access, the latter through
     * the runtime permission flow.
     */
    final class ArchiveChromeClient extends WebChromeClient {

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the requested size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        /**
         * If geolocation is off the origin is denied at once. If both permissions are already
         * granted it is allowed; otherwise the callback is parked and either the system request
         * runs directly or, when a rationale should be shown, a dialog runs first.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40518.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html40518.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html40518.this, "android.permission.ACCESS_FINE_LOCATION") &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html40518.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        ActivityCompat.requestPermissions(Html40518.this, locationPermissions, 1);
                    } else {
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Negative denies the origin; positive goes on to the system
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Denies using the parked fields, so the answer goes to
                                        // the same callback onRequestPermissionsResult would have
                                        // used.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Html40518.this, locationPermissions, 1);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                        };

                        // Dismissing the dialog by backing out also denies, so the page is not
                        // left waiting.
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html40518.this);
                        alert.setMessage(msg).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(onCancelListener).create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
}
