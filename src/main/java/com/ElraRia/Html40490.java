/*
 * Hosts a WebView that shows HTML pages bundled under the app's Html40490 asset folder, or a page
 * named by an intent extra, inside an activity with a toolbar, an ad slot and a refresh menu item.
 * onCreate configures the WebView and installs two inner clients. ChromeClient handles database
 * quota and geolocation prompts. PageClient decides which link URLs the WebView loads itself and
 * which are handed to other apps, tracks the page being loaded, and shows a retry dialog when the
 * main page fails. The activity and PageClient share currentUrl, pageLoading and isResumed. The
 * geolocation prompt and onRequestPermissionsResult share a pending callback and origin, matched
 * by request code 1.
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

public class Html40490 extends AndromoActivity {
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds -1 until onCreate resolves a theme, so the resolver runs only when no theme has been
     * set yet.
     */
    int themeResId = -1;
    /**
     * Refresh menu item; it is null until onCreateOptionsMenu runs, so every use is null-checked.
     */
    MenuItem refreshItem;
    /**
     * Last real page URL seen by onPageStarted, kept apart from the about:blank placeholder so
     * refresh and retry can reload the real page.
     */
    private String currentUrl;
    /**
     * Set only between onResume and onPause; PageClient checks it before showing a dialog.
     */
    private boolean isResumed;
    private int savedIndex = -1;
    /**
     * When false, sms and smsto links go straight to openExternalApp. When true, schemes not
     * matched by the earlier branches in handleUrlOverride are converted to an external URI and
     * opened outside the WebView.
     */
    private boolean externalSchemeHandling = false;
    private boolean pageLoading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and whether ChromeClient denies
     * every location prompt outright.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    private static final String[] locationPermissions = new String[]{
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * The prompt callback and origin waiting on a runtime permission answer;
     * onRequestPermissionsResult consumes both and clears them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    WebView webView;

    public Html40490() {
    }

    /**
     * Calls a public no-argument WebView method by name through reflection, so a missing method
     * causes no error; it does nothing once the WebView has been dropped after a renderer crash.
     */
    private void callWebViewMethod(String method) {
        if (this.webView != null) {
            // The method may not exist on every WebView version; failures are ignored.
            try {
                WebView.class.getMethod(method).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Replaces the refresh icon with a spinner while a page loads; onPageFinished restores the
     * icon by clearing the action view.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(new android.widget.ProgressBar(Html40490.this));
        }

    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Html40490_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
     * Configures the WebView before choosing what to load. The intent extra page wins over
     * restored state, which wins over the default content URL.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is resolved only while it still holds the -1 default.
        if (this.themeResId == -1) {
            this.themeResId = ThemeResolver.resolve(this);
        }

        this.setToolbarTitle(R.string.Html40490_activity_title);
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new Html40490.ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new Html40490.PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        String path = "/data/data/" + this.getPackageName() + "/databases/";
        this.webView.getSettings().setDatabasePath(path);

        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        // From Lollipop on, WebView blocks mixed content and third-party cookies by default, so
        // both are relaxed here for the page's own resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // All zoom-related settings follow zoomEnabled, while the on-screen zoom buttons stay
        // hidden, so zooming is by gesture only.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);

        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download opens a VIEW intent for the URL and MIME type. If no app accepts it, the URL
        // is passed to IntentUtils.openUrl instead.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentSize) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);

                try {
                    Html40490.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(Html40490.this.webView.getContext(), url);
                }

            }
        });
        String intentNavigationPage = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            intentNavigationPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }

        if (intentNavigationPage != null && !intentNavigationPage.equals("") && isWithinAssetFolder("file:///android_asset/Html40490" + intentNavigationPage)) {
            String url = "file:///android_asset/Html40490" + intentNavigationPage;
            this.webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(this.getString(R.string.Html40490_webview_content));
        }

        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Accepts only file URLs whose path starts with the Html40490 asset prefix. Any ".." segment
     * or backslash rejects the URL, and the final raw-path check catches a trailing or embedded
     * ".." that survives segment parsing.
     */
    private static boolean isWithinAssetFolder(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith("/android_asset/Html40490")) {
            return false;
        }
        for (String segment : uri.getPathSegments()) {
            if ("..".equals(segment) || segment.contains("\\")) {
                return false;
            }
        }
        return !path.contains("/../") && !path.endsWith("/..");
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        // The menu may be built after a load has begun, so the spinner is reapplied here if
        // pageLoading is already set.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            this.updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back first walks the WebView history. Only when there is nothing to go back to does the
     * activity handle the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    // Loading currentUrl instead of reloading matters after an error, when the
                    // WebView is showing about:blank and reload would only reload the blank page.
                    if (this.currentUrl != null) {
                        this.webView.loadUrl(this.currentUrl);
                    } else {
                        this.webView.reload();
                    }
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();
        this.callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.isResumed = false;
    }

    /**
     * Handles only request code 1 while a prompt is pending; any other result goes to the
     * superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            boolean permissionGranted = false;
            // Access is granted only if the array is non-empty and every entry is granted. For
            // example, [GRANTED, DENIED] stops at the second entry and leaves false, and an empty
            // array also stays false.
            if (grantResults.length > 0) {
                int n = grantResults.length;

                for (int index = 0; index < n; ++index) {
                    int gr = grantResults[index];
                    if (gr != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }

                    permissionGranted = true;
                }
            }

            // Passes retain as false, so WebView asks again on the next request from this origin.
            // The pending fields are cleared so a later result cannot reuse them.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, permissionGranted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    public void onResume() {
        super.onResume();
        this.callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.isResumed = true;
    }

    /**
     * Saves the WebView's history so the savedInstanceState branch of onCreate can restore it.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            this.webView.saveState(outState);
        }

    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    /**
     * Handles the WebView's browser-level events: database quota and location permission prompts.
     */
    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        /**
         * Grants twice the estimated size. For example, a database estimated at 5 MB gets a 10 MB
         * quota.
         */
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        /**
         * Answers in one of three ways: deny at once when geolocation is off, allow at once when
         * both location permissions are held, or store the callback and origin and ask for
         * permission. Each answer passes retain as false.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!Html40490.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (ContextCompat.checkSelfPermission(Html40490.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html40490.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                Html40490.this.pendingGeoCallback = callback;
                Html40490.this.pendingGeoOrigin = origin;
                // If no rationale is needed, the system dialog is requested directly. Otherwise an
                // explanation dialog is shown first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html40490.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Html40490.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    ActivityCompat.requestPermissions(Html40490.this, Html40490.locationPermissions, 1);
                } else {
                    String message = Html40490.this.getString(R.string.location_permission_request);
                    // One listener serves both buttons. Cancel denies the pending request, and OK
                    // starts the system permission request with the same code.
                    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html40490.this.pendingGeoCallback.invoke(Html40490.this.pendingGeoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html40490.this, Html40490.locationPermissions, 1);
                            }

                        }
                    };
                    // Dismissing the dialog without choosing a button also denies location access.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            Html40490.this.pendingGeoCallback.invoke(Html40490.this.pendingGeoOrigin, false, false);
                        }
                    };
                    (new android.support.v7.app.AlertDialog.Builder(Html40490.this)).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
                }
            }
        }
    }

    /**
     * Routes link navigation and tracks page load state for the activity. lastUrl records the most
     * recent URL handled, so an about:blank navigation can replay it.
     */
    final class PageClient extends WebViewClient {
        String lastUrl = "";

        private PageClient() {
        }

        /**
         * Reacts only when the failing URL is the current main page, so failures of other
         * resources are ignored. The page is replaced by about:blank, and the dialog appears only
         * while the activity is resumed and not finishing, since a dialog cannot be shown for an
         * activity that is closing.
         */
        private void showRetryDialog(final WebView webView, final String url) {
            if (Html40490.this.currentUrl != null && Html40490.this.currentUrl.equals(url)) {
                webView.loadUrl("about:blank");
                if (Html40490.this.isResumed && !Html40490.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40490.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int id) {
                            if (Html40490.this.currentUrl != null) {
                                // currentUrl still holds the failed page here because
                                // onPageStarted skips about:blank.
                                webView.loadUrl(Html40490.this.currentUrl);
                            }

                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int id) {
                            dialogInterface.dismiss();
                        }
                    });
                    android.support.v7.app.AlertDialog alert = builder.create();
                    alert.show();
                }
            }

        }

        /**
         * Records the URI before trying so an about:blank replay can repeat it. Any exception from
         * building or starting the intent shows a toast and returns false.
         */
        private boolean openExternalApp(Uri uri, String scheme) {
            this.lastUrl = uri.toString();

            try {
                Intent newIntent = IntentUtils.createIntent(uri, scheme);
                Html40490.this.startActivity(newIntent);
            } catch (Exception e) {
                Toast.makeText(Html40490.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        /**
         * Returns true when the link was handled here and the WebView must not load it, or false
         * to let the WebView load it. Branches are tested in order, so tel, mailto, geo, market
         * and vnd.youtube are handled before the externalSchemeHandling branch can see them.
         */
        private boolean handleUrlOverride(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openUri(Html40490.this, uri)) {
                    Toast.makeText(Html40490.this.getApplicationContext(), Html40490.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                this.launchIntent("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html40490.this.externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openExternalApp(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html40490.this.externalSchemeHandling) {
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
                        IntentUtils.openUrl(webView.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html40490.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(Html40490.this.getApplicationContext(), Html40490.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = urlString;
                        return true;
                    }

                    if (externalUri != null) {
                        Toast.makeText(Html40490.this.getApplicationContext(), Html40490.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(externalUri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    }

                    Toast.makeText(Html40490.this.getApplicationContext(), Html40490.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                    this.lastUrl = urlString;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if (!"about:blank".equalsIgnoreCase(urlString)) {
                this.lastUrl = urlString;
                return false;
            } else {
                // An about:blank navigation replays lastUrl. App-type schemes go back through this
                // method, so "tel:123" opens the dialer again, while anything else, such as a web
                // page, is loaded into the WebView.
                Uri lastUri = Uri.parse(this.lastUrl);
                String lastScheme = lastUri.getScheme();
                boolean isAppScheme;
                if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)) {
                    isAppScheme = true;
                } else if ("sms".equals(lastScheme)) {
                    isAppScheme = true;
                } else {
                    isAppScheme = "smsto".equals(lastScheme);
                }

                if (isAppScheme) {
                    this.handleUrlOverride(webView, lastUri);
                } else {
                    webView.loadUrl(this.lastUrl);
                }

                return true;
            }
        }

        /**
         * Starts an activity for the action and URI after recording the URI in lastUrl. On failure
         * it shows the given message unless the id is 0, and returns false.
         */
        private boolean launchIntent(String action, Uri uri, int failMessageId) {
            this.lastUrl = uri.toString();

            try {
                Intent newIntent = new Intent(action, uri);
                Html40490.this.startActivity(newIntent);
            } catch (Exception e) {
                if (failMessageId != 0) {
                    Toast.makeText(Html40490.this.getApplicationContext(), failMessageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }

            return true;
        }

        public final void onLoadResource(WebView webView, String url) {
        }

        /**
         * Ends the loading state, restores the refresh icon and flushes cookies to storage.
         */
        public final void onPageFinished(WebView webView, String url) {
            Html40490.this.pageLoading = false;
            if (Html40490.this.refreshItem != null) {
                Html40490.this.refreshItem.setActionView(null);
            }

            CookieSyncManager.getInstance().sync();
            // Clearing history after the blank error page means back navigation cannot land on
            // that placeholder.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }

        }

        /**
         * about:blank never replaces currentUrl, so refresh and retry keep targeting the real
         * page.
         */
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                Html40490.this.currentUrl = url;
            }

            Html40490.this.pageLoading = true;
            Html40490.this.updateRefreshItem();
        }

        /**
         * Older WebView versions report errors through this overload; both overloads share
         * showRetryDialog's check against currentUrl.
         */
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            this.showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            this.showRetryDialog(view, failingUrl);
        }

        /**
         * Returning true tells the system the crash was handled, so the app process is not killed.
         * The dead WebView is destroyed and the field is cleared, which is why other methods
         * null-check webView.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Html40490.this.webView != null) {
                Html40490.this.webView.destroy();
                Html40490.this.webView = null;
            }

            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            return this.handleUrlOverride(webView, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked outright and recorded as lastUrl.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }

            return this.handleUrlOverride(view, Uri.parse(url));
        }
    }
}
