/*
 * Shows HTML content in a WebView. On create it loads an asset page named by the launching intent,
 * else the saved WebView state, else a URL from a string resource. PageClient decides for each
 * navigation whether the WebView loads the URL or hands it to another app through an intent, and
 * it keeps the last URL for about:blank recovery. On a main-page load error it blanks the view and
 * offers a retry dialog. ChromeClient answers geolocation prompts, parking the callback and origin
 * in the activity until onRequestPermissionsResult settles them. Lifecycle methods pause and
 * resume the WebView and cookie syncing.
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
import java.lang.reflect.Method;

public class Html40501 extends AndromoActivity {

    WebView webView;

    /**
     * Last non-blank URL whose load started. showRetryDialog compares failing URLs against it, and
     * the Retry button and the refresh menu item reload it.
     */
    private String retryUrl;

    /**
     * True between onResume and onPause. The retry dialog is only shown while this is true.
     */
    private boolean resumed;

    /**
     * -1 means not yet resolved. onCreate fills it once through ThemeResolver.
     */
    int themeId = -1;

    // Returns whether the URL points to a file inside the application's asset folder.
    private static boolean isAssetPage(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // Opaque URIs such as mailto have a null path and are rejected here.
        if (path == null || !path.startsWith("/android_asset/")) {
            return false;
        }
        // Each decoded segment is checked. A ".." segment or one with a backslash rejects the URL,
        // so a page name from the intent cannot climb out of the asset folder. Example: the name
        // "/../x.html" yields the segments android_asset, Html40501, .., x.html and returns false.
        for (String segment : uri.getPathSegments()) {
            if ("..".equals(segment) || segment.indexOf('\\') >= 0) {
                return false;
            }
        }
        return true;
    }

    // Invokes a no-argument WebView method by name, ignoring failures.
    private void callWebViewMethod(String name) {
        // webView is null after onRenderProcessGone destroyed it, so lifecycle calls become no-ops
        // then.
        if (webView == null) {
            return;
        }
        // The method is looked up at run time. A missing method, an access failure or an exception
        // thrown inside the call is swallowed, so the caller's lifecycle step still completes.
        try {
            Method method = WebView.class.getMethod(name);
            method.invoke(webView);
        } catch (NoSuchMethodException unused) {
        } catch (IllegalAccessException unused) {
        } catch (InvocationTargetException unused) {
        }
    }

    /**
     * Routes WebView navigations and reacts to page start, finish, load errors and renderer loss.
     */
    final class PageClient extends WebViewClient {
        /**
         * Last URL loaded or handed to another app. It is used to recover when about:blank is
         * requested, and it starts empty.
         */
        String lastUrl;

        private PageClient() {
            this.lastUrl = "";
        }

        /**
         * Returns true when the navigation is consumed (handed off, replaced or refused) and false
         * to let the WebView load it. App URIs are checked first, then the tel, sms, mailto, geo,
         * market and youtube schemes, then the web rules selected by handleExternalIntents. Order
         * matters because a later branch would otherwise catch these schemes.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                // Whether or not another app opened it, the URI is recorded and the navigation is
                // consumed.
                if (!IntentUtils.openUri(Html40501.this, uri)) {
                    Toast.makeText(Html40501.this.getApplicationContext(), Html40501.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The phone number is pulled from the URI and rebuilt before the dial intent is
                // fired. A missing dialer shows a toast.
                launchActionIntent("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html40501.this.handleExternalIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntent(IntentFactory.buildUri(uri, 5432), uri.getScheme());
                return true;
            } else if ("mailto".equals(scheme)) {
                launchActionIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchActionIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchActionIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchActionIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (!Html40501.this.handleExternalIntents) {
                // That exact asset-folder URL loads in place without touching lastUrl.
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                }
                // A blank page is never shown directly. If lastUrl had one of the handed-off
                // schemes, it is dispatched again. Otherwise lastUrl is reloaded, so a web page
                // replaces the blank.
                if ("about:blank".equalsIgnoreCase(urlString)) {
                    Uri lastUri = Uri.parse(this.lastUrl);
                    boolean handled = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            handled = true;
                        }
                    }
                    if (handled) {
                        // The recursion ends at once because lastUri's scheme is one of the listed
                        // ones and not "about", so the nested call cannot reach this branch again.
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(this.lastUrl);
                    }
                    return true;
                }
                // Any other URL loads in the WebView and becomes lastUrl.
                this.lastUrl = urlString;
                return false;
            } else {
                // Web URIs stay in the WebView. Others are converted to an external URI and opened
                // by another app, and an app that is not found gives a toast. Any other exception
                // from conversion or opening drops to the toasts below.
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        this.lastUrl = urlString;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException unused) {
                        Toast.makeText(Html40501.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                } catch (Exception unused) {
                    // Falls through to the failure message below.
                }
                // The toast names the most specific URI known. If conversion succeeded before the
                // failure, externalUri is non-null and is shown and recorded. If conversion itself
                // threw, the original URI is used.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(Html40501.this.getApplicationContext(), Html40501.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                    this.lastUrl = urlString;
                    return true;
                } else if (externalUri != null) {
                    Toast.makeText(Html40501.this.getApplicationContext(), Html40501.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(externalUri)}), Toast.LENGTH_SHORT).show();
                    this.lastUrl = externalUrl;
                    return true;
                } else {
                    Toast.makeText(Html40501.this.getApplicationContext(), Html40501.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                    this.lastUrl = urlString;
                    return true;
                }
            }
        }

        /**
         * The target is recorded before starting, so about:blank recovery sees it even when no app
         * accepts it. An errorMessageId of 0 suppresses the toast. handleUrl ignores the result
         * and consumes the navigation either way.
         */
        private boolean launchActionIntent(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();
            try {
                Html40501.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception unused) {
                if (errorMessageId != 0) {
                    Toast.makeText(Html40501.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same pattern as launchActionIntent, but the intent is built by IntentUtils from the URI
         * and scheme, and failure always shows the same toast.
         */
        private boolean launchIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Html40501.this.startActivity(IntentUtils.createIntent(uri, scheme));
                return true;
            } catch (Exception unused) {
                Toast.makeText(Html40501.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Only a failure of the URL that last started loading counts, so errors for other URLs are
         * ignored. The view is blanked, and onPageStarted skips about:blank, so retryUrl still
         * holds the failing page. The dialog is shown only while the activity is resumed and not
         * finishing.
         */
        private void showRetryDialog(final WebView view, String failingUrl) {
            if (Html40501.this.retryUrl != null && Html40501.this.retryUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (Html40501.this.resumed && !Html40501.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40501.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // retryUrl is read at click time, so the most recently started page is
                            // the one reloaded.
                            if (Html40501.this.retryUrl != null) {
                                view.loadUrl(Html40501.this.retryUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading state, removes the progress bar from the refresh item and flushes
            // cookies.
            Html40501.this.loading = false;
            if (Html40501.this.refreshItem != null) {
                Html40501.this.refreshItem.setActionView(null);
            }
            CookieSyncManager.getInstance().sync();
            // Only the blank page left by the retry flow clears history, so the back key then
            // leaves the activity instead of revisiting the failed page.
            if (!url.equals("about:blank")) {
                return;
            }
            view.clearHistory();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Blank loads are excluded so retryUrl keeps the page that failed.
            if (!url.equals("about:blank")) {
                Html40501.this.retryUrl = url;
            }
            // loading is set before the progress bar is shown. onCreateOptionsMenu also checks it
            // when the menu is built after loading began.
            Html40501.this.loading = true;
            Html40501.this.updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead WebView is destroyed and dropped. Returning true reports the crash as
            // handled, and later callers check webView for null.
            if (Html40501.this.webView != null) {
                Html40501.this.webView.destroy();
                Html40501.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading and stored as lastUrl.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }
    }

    /**
     * Handles database quota requests and geolocation prompts for the WebView.
     */
    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota becomes twice the estimated database size.
            // Example: an estimate of 5 MB grants 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation off, every origin is denied and the answer is not retained.
            if (!Html40501.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // Both fine and coarse permissions must already be held to grant at once.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40501.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(Html40501.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Stored before asking, because the answer arrives later in onRequestPermissionsResult
            // under request code 1.
            Html40501.this.geoCallback = callback;
            Html40501.this.geoOrigin = origin;
            // When neither permission needs a rationale, the system request is made directly.
            // Otherwise an explanatory dialog comes first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html40501.this, "android.permission.ACCESS_FINE_LOCATION")
                    && !ActivityCompat.shouldShowRequestPermissionRationale(Html40501.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                ActivityCompat.requestPermissions(Html40501.this, Html40501.locationPermissions, 1);
                return;
            }
            String message = Html40501.this.getString(R.string.location_permission_request);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // The negative button denies the origin. The positive button asks for the
                        // permissions, which leaves the callback pending.
                        case DialogInterface.BUTTON_NEGATIVE:
                            Html40501.this.geoCallback.invoke(Html40501.this.geoOrigin, false, false);
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html40501.this, Html40501.locationPermissions, 1);
                            return;
                        default:
                            break;
                    }
                }
            };
            // Dismissing the dialog by back or by an outside tap denies the origin, like the
            // negative button.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Html40501.this.geoCallback.invoke(Html40501.this.geoOrigin, false, false);
                }
            };
            new android.support.v7.app.AlertDialog.Builder(Html40501.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
        }
    }

    private int pendingIndex = -1;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it.
     */
    MenuItem refreshItem;
    /**
     * Selects which of the two web-navigation strategies handleUrl applies, including whether sms
     * links are caught early.
     */
    private boolean handleExternalIntents = false;
    /**
     * True from onPageStarted until onPageFinished. It lets a menu created mid-load show the
     * progress bar.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the answer to geolocation
     * prompts.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation answer, set together with geoOrigin and cleared after
     * onRequestPermissionsResult uses it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Requested together under request code 1, the code onRequestPermissionsResult filters on.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Shared by all instances. isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Swaps the refresh icon for an indeterminate progress bar. onPageFinished restores it by
     * setting the action view to null.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(new android.widget.ProgressBar(Html40501.this));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40501_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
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
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (this.themeId == -1) {
            this.themeId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Html40501_activity_title);
        // The cookie sync manager must exist before onPageFinished, onPause and onResume call
        // getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's own data directory, built from the package
        // name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode allows some insecure subresources on secure pages.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom is enabled, but the on-screen zoom buttons are hidden.
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is offered to any app that views its URL with the given MIME type. If none
        // exists, the URL is opened through IntentUtils instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html40501.this.startActivity(intent);
                } catch (ActivityNotFoundException unused) {
                    IntentUtils.openUrl(Html40501.this.webView.getContext(), url);
                }
            }
        });
        // A missing extra and an empty extra both skip the asset page.
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }
        String pageUrl = null;
        if (pageName != null && !pageName.equals("")) {
            // The name is appended directly to the asset prefix. Example: "/index.html" gives the
            // Html40501/index.html page in the asset folder.
            pageUrl = "file:///android_asset/Html40501".concat(String.valueOf(pageName));
        }
        // Precedence: a valid asset page wins over saved state, and saved state wins over the
        // default URL.
        if (pageUrl != null && isAssetPage(pageUrl)) {
            this.webView.loadUrl(pageUrl);
        } else if (bundle != null) {
            this.webView.restoreState(bundle);
        } else {
            this.webView.loadUrl(getString(R.string.Html40501_webview_content));
        }
        // Loads an ad into the content ad layout. onDelayedAdLoad repeats this call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Captured for updateRefreshItem. A page that is already loading gets the progress bar
        // immediately.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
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
        // The back key steps back through WebView history before leaving the activity.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (this.webView != null) {
            // Reloading retryUrl rather than calling reload matters after a failure, because the
            // view then shows the blank page while retryUrl still names the failed page.
            if (this.retryUrl != null) {
                this.webView.loadUrl(this.retryUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and clears resumed so no retry dialog appears
        // in the background.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending geolocation answer is handled here. Any other result
        // goes to the base class.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Access is granted only if at least one result came back and every entry is
        // PERMISSION_GRANTED. An empty array from a cancelled request denies it. Example:
        // {granted, denied} gives false.
        boolean granted = false;
        if (grantResults.length > 0) {
            int length = grantResults.length;
            int index = 0;
            while (true) {
                if (index >= length) {
                    granted = true;
                    break;
                } else if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    break;
                } else {
                    index++;
                }
            }
        }
        this.geoCallback.invoke(this.geoOrigin, granted, false);
        // Cleared after use so a later result cannot invoke a callback that was already answered.
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView and cookie syncing, and sets resumed so retry dialogs may show
        // again.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.webView != null) {
            // The saved state is restored in onCreate only when no asset page is named in the
            // intent.
            this.webView.saveState(bundle);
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
        // The layout must provide the webView1 and contentAdLayout ids that onCreate looks up.
        setContentView(R.layout.webview_main);
    }
}
