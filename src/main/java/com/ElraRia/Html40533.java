/*
 * Hosts one WebView screen that shows bundled HTML content, or an asset page named by the
 * launching intent, and hands links the WebView should not load itself to other apps. onCreate
 * configures the WebView and attaches two inner clients. The chrome client answers location
 * prompts by storing a callback, which onRequestPermissionsResult later completes. The view client
 * routes URLs, tracks the last real page and replaces a failed page with a blank one plus a retry
 * dialog. Loading state is shared with the refresh menu item, and the pause and resume callbacks
 * set the flag that decides whether that dialog may appear.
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

public class Html40533 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, and both must be
     * granted before a page may use location.
     */
    private static String[] LOCATION_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means no theme has been resolved yet; onCreate resolves it only in that case.
     */
    int themeId = -1;
    private int pendingRequestCode = -1;
    /**
     * Chooses between two branches of routeUrl: true sends every non-web URI out through an
     * external intent, while false lets sms links launch an intent and lets other unknown schemes
     * fall through to the WebView.
     */
    private boolean useCustomSchemeHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
     * show the spinner.
     */
    private boolean isPageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    WebView webView;

    MenuItem refreshItem;

    /**
     * True only between onResume and onPause; the error dialog is shown only while it is true.
     */
    private boolean pageResumed;
    /**
     * The last page that started loading other than about:blank, so retry and refresh still reach
     * the real page after an error has swapped in a blank one.
     */
    private String lastLoadedUrl;
    /**
     * Holds the pending WebView location prompt until the permission result arrives; geoOrigin is
     * the origin it must be answered for.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    final class AppWebChromeClient extends WebChromeClient {
        AppWebChromeClient() {
        }

        /**
         * With location off the page is denied at once. With both permissions already held it is
         * allowed. Otherwise the callback is stored and permissions are requested, either directly
         * or after a rationale dialog, and the answer comes in onRequestPermissionsResult. The
         * third invoke argument is false, so WebView does not remember the decision between
         * prompts.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Html40533.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40533.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html40533.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                Html40533.this.geoCallback = callback;
                Html40533.this.geoOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html40533.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html40533.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = Html40533.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // Negative denies; positive asks the system.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html40533.this.geoCallback.invoke(Html40533.this.geoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html40533.this, Html40533.LOCATION_PERMISSIONS, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the rationale dialog without a button counts as a denial, so the
                    // page is never left waiting.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            Html40533.this.geoCallback.invoke(Html40533.this.geoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html40533.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                    return;
                }
                ActivityCompat.requestPermissions(Html40533.this, LOCATION_PERMISSIONS, 1);
                return;
            }
            callback.invoke(origin, false, false);
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }
    }

    final class AppWebViewClient extends WebViewClient {
        /**
         * The last URL this client routed or handed off. When the WebView is sent to about:blank
         * it is replayed, and it starts empty.
         */
        String lastUrl = "";

        AppWebViewClient() {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and consumed, so the WebView loads nothing.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return routeUrl(view, Uri.parse(url));
        }

        /**
         * The string-based and request-based overloads below both funnel into the same helpers, so
         * the routing and error handling act alike on every API level.
         */
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryOnError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return routeUrl(view, request.getUrl());
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showRetryOnError(view, request.getUrl().toString());
        }

        /**
         * Only a failure of the page that is itself loading triggers this, not a failed
         * sub-resource such as an image. The page is swapped for about:blank, and onPageStarted
         * skips that URL, so lastLoadedUrl still names the failed page for Retry. The dialog
         * appears only while the activity is resumed and not finishing.
         */
        private void showRetryOnError(final WebView view, String failingUrl) {
            if (Html40533.this.lastLoadedUrl != null && Html40533.this.lastLoadedUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (Html40533.this.pageResumed && !Html40533.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40533.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            if (Html40533.this.lastLoadedUrl != null) {
                                view.loadUrl(Html40533.this.lastLoadedUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Blank pages are not recorded, so refresh and retry go back to the last real URL.
            if (!url.equals("about:blank")) {
                Html40533.this.lastLoadedUrl = url;
            }
            Html40533.this.isPageLoading = true;
            // Swaps the refresh icon for a progress spinner; onPageFinished removes it by clearing
            // the action view.
            Html40533.this.updateRefreshMenuItem();
        }

        public final void onPageFinished(WebView view, String url) {
            Html40533.this.isPageLoading = false;
            if (Html40533.this.refreshItem != null) {
                Html40533.this.refreshItem.setActionView(null);
            }
            // CookieSyncManager.createInstance in onCreate must run before this and the other
            // getInstance calls.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clearing history on the blank error page keeps Back from stepping onto it, or
                // onto the failed page beneath it.
                view.clearHistory();
            }
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Returning true tells WebView the app dealt with the lost renderer, so the app process is
         * not killed with it. The view is destroyed and nulled, which is why later callers check
         * webView for null.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Html40533.this.webView != null) {
                Html40533.this.webView.destroy();
                Html40533.this.webView = null;
            }
            return true;
        }

        private boolean routeUrl(WebView view, Uri url) {
            String scheme = url.getScheme();
            String urlText = url.toString();
            if (UriUtils.isAppUri(url)) {
                if (!IntentUtils.openUri(Html40533.this, url)) {
                    Toast.makeText(Html40533.this.getApplicationContext(), Html40533.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(url)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = url.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The phone number is pulled out of the URI and opened in the dialer with DIAL,
                // not called directly.
                launchIntentWithFallback("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getPhoneNumber(url), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html40533.this.useCustomSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalIntent(IntentFactory.buildUri(url, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(url, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(url, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(url, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(url, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html40533.this.useCustomSchemeHandling) {
                String firstFallbackUrl = null;
                Uri firstFallbackUri = null;
                try {
                    if (UriUtils.isWebUri(url)) {
                        this.lastUrl = urlText;
                        return false;
                    }
                    firstFallbackUri = IntentFactory.toExternalUri(url);
                    firstFallbackUrl = firstFallbackUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), firstFallbackUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html40533.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = firstFallbackUrl;
                    return true;
                } catch (Exception e2) {
                    if (UriUtils.isWebUri(url)) {
                        Toast.makeText(Html40533.this.getApplicationContext(), Html40533.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(url))}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = urlText;
                        return true;
                    } else if (firstFallbackUri != null) {
                        Toast.makeText(Html40533.this.getApplicationContext(), Html40533.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(firstFallbackUri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = firstFallbackUrl;
                        return true;
                    } else {
                        Toast.makeText(Html40533.this.getApplicationContext(), Html40533.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(url)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = urlText;
                        return true;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(urlText)) {
                return false;
            } else {
                // Navigating to about:blank replays the previous target instead. If that was one
                // of the listed schemes it is dispatched again through routeUrl; otherwise it is
                // loaded in the WebView.
                if ("about:blank".equalsIgnoreCase(urlText)) {
                    Uri lastUri = Uri.parse(this.lastUrl);
                    boolean isCustom = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        isCustom = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }
                    if (isCustom) {
                        routeUrl(view, lastUri);
                    } else {
                        view.loadUrl(this.lastUrl);
                    }
                    return true;
                }
                // Ordinary URLs are recorded and then loaded by the WebView itself.
                this.lastUrl = urlText;
                return false;
            }
        }

        /**
         * lastUrl is set before launching so that a later about:blank can replay it. routeUrl
         * reports the link as handled either way, so the WebView never opens these schemes itself.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                startActivity(IntentUtils.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Html40533.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Starts an activity for the action and URI and shows the given message if that fails; a
         * resource id of 0 gives a silent failure.
         */
        private boolean launchIntentWithFallback(String action, Uri originalUri, int errorMessageRes) {
            this.lastUrl = originalUri.toString();
            try {
                startActivity(new Intent(action, originalUri));
                return true;
            } catch (Exception e) {
                if (errorMessageRes != 0) {
                    Toast.makeText(Html40533.this.getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40533_activity_title);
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
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Setup order matters: the cookie sync manager exists before any client callback uses it, and
     * both clients are attached before the first loadUrl. The page to load comes from the
     * NAVIGATION_PAGE extra when present. Without it, saved state is restored or, on a fresh
     * start, the page named by a string resource is loaded.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (this.themeId == -1) {
            this.themeId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Html40533_activity_title);
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new AppWebChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new AppWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both calls here only exist from API 21.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // Plugin state is set only on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All zoom-related settings follow zoomEnabled, while the on-screen zoom buttons stay
        // hidden either way.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are offered to any app that can view the URL with its MIME type. If none
        // exists, the URL is opened through IntentUtils instead.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String urlString, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(urlString), mimeType);
                try {
                    Html40533.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(Html40533.this.webView.getContext(), urlString);
                }
            }
        });
        String navPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }
        if (navPage == null || navPage.equals("")) {
            if (bundle != null) {
                this.webView.restoreState(bundle);
            } else {
                this.webView.loadUrl(getString(R.string.Html40533_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Html40533" + navPage);
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu may be built after a load has begun; this puts the spinner on the new refresh
        // item.
        if (this.isPageLoading) {
            updateRefreshMenuItem();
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

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and falls back to normal handling only when
        // there is no history or no WebView.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            // Loading lastLoadedUrl rather than calling reload lets refresh recover from the blank
            // error page, since reload would just reload about:blank.
            if (this.lastLoadedUrl != null) {
                this.webView.loadUrl(this.lastLoadedUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    public void onPause() {
        super.onPause();
        // Pauses the WebView by name through reflection. pageResumed goes false so the error
        // dialog is not shown while paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.pageResumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a result for request code 1 that has a stored prompt is handled here; anything else
        // goes to the superclass.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean allGranted = false;
        // An empty result array counts as denied, and every entry must be granted.
        if (grantResults.length > 0) {
            allGranted = true;
            // With results {GRANTED, DENIED}, the loop stops at the second entry and the page is
            // denied.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        }
        this.geoCallback.invoke(this.geoOrigin, allGranted, false);
        // Clearing the stored prompt makes sure each callback is answered once, and a later
        // unrelated result cannot answer it again.
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.pageResumed = true;
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.webView != null) {
            // The WebView saves its history into the same bundle that onCreate passes to
            // restoreState.
            this.webView.saveState(bundle);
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

    // Calls a no-argument WebView method by name, ignoring it when it is unavailable.
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                // Any exception the target method throws arrives as InvocationTargetException and
                // is ignored as well.
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    protected final void updateRefreshMenuItem() {
        if (this.refreshItem != null) {
            // A fresh ProgressBar stands in for the refresh icon while a page loads.
            this.refreshItem.setActionView(new android.widget.ProgressBar(Html40533.this));
        }
    }
}
