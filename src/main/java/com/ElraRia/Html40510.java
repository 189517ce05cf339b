/*
 * Shows pages of an HTML archive bundled in the app's assets inside a WebView in a toolbar
 * activity, along with ads, cookies, zoom and optional geolocation. onCreate configures the
 * WebView, installs the two inner clients and picks the first page: an asset page named in the
 * launching intent, else the saved WebView state, else a URL from a string resource.
 * ArchiveWebViewClient sends each navigation through handleUrl, which hands non-web schemes to
 * other apps and records the last URL in lastUrl, while the page callbacks keep currentUrl and the
 * refresh spinner in step. ArchiveWebChromeClient and onRequestPermissionsResult share
 * pendingGeoCallback and pendingGeoOrigin to answer a page's location request after the runtime
 * permission prompt, both using request code 1.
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

public class Html40510
        extends AndromoActivity {

    /**
     * Requested together under request code 1; onRequestPermissionsResult allows location only if
     * every entry comes back granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one checker serves every instance; isParentReachable queries it with the
     * "material" key.
     */
    private static ParentChecker parentReachability = new ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver only while it is still -1.
     */
    int themeId = -1;

    private int lastKnownId = -1;

    /**
     * Changes handleUrl: when true, sms/smsto skip their own branch, and any URI not matched
     * earlier is either loaded in place (web URIs) or converted by IntentFactory.toExternalUri and
     * opened outside the WebView.
     */
    private boolean openLinksExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * created in the middle of a load still shows the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Read in onCreate to switch on WebView geolocation and in onGeolocationPermissionsShowPrompt;
     * while false, every page prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;

    // Menu items
    MenuItem refreshItem;

    /**
     * Held from onGeolocationPermissionsShowPrompt until the permission result;
     * onRequestPermissionsResult handles code 1 only when both this and pendingGeoOrigin are
     * non-null, and it resets both after answering.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Current URL
    private String currentUrl;

    /**
     * Assigned in onCreate and set to null by onRenderProcessGone, so code that runs later checks
     * it for null first.
     */
    WebView webView;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
     */
    private boolean resumed;

    /**
     * Calls a public no-argument WebView method by name through reflection; a missing method, an
     * access failure or an exception thrown inside the method is swallowed, and nothing runs while
     * webView is null.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // No such method, continue
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Error inside WebView method, ignore
            }
        }
    }

    /**
     * Accepts the page only if no decoded path segment of the asset URL is "..", or holds a slash
     * or backslash. getPathSegments decodes each segment, so "/a/%2E%2E/b" yields ".." and "%2F"
     * yields "/", and both are rejected. Example: "/index.html" gives segments android_asset,
     * Html40510, index.html, so the method returns true.
     */
    private static boolean isPageInsideArchive(String page) {
        Uri uri = Uri.parse("file:///android_asset/Html40510" + page);
        for (String segment : uri.getPathSegments()) {
            if (segment.equals("..") || segment.contains("/") || segment.contains("\\")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Swaps in a new ProgressBar as the refresh item's action view; onPageFinished restores the
     * item by setting the action view to null. Does nothing until the options menu has been
     * created.
     */
    protected final void updateRefreshMenuItem() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(Html40510.this));
        }
    }


    public void onBackPressed() {
        super.onBackPressed();
    }


    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40510_activity_title);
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
        return parentReachability.isReachable(this, "material");
    }


    protected boolean isToolbarEnabled() {
        return true;
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html40510_activity_title);

        // Must run before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance(), which fails if no instance was created.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are installed before any loadUrl below, so the first navigation already
        // passes through handleUrl and the page callbacks.
        webView.setWebChromeClient(new ArchiveWebChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // Mixed-content mode and third-party cookie settings exist only from API 21, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only above API 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to an ACTION_VIEW intent carrying the reported MIME type; if no app
        // accepts that type, IntentUtils.openUrl is tried with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                              long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // Fall back on URL opening
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Preload a page from intent
        String page = "";
        // getStringExtra returns null when the extra is absent, and the null check below covers
        // that case as well as the "" default.
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals("") && isPageInsideArchive(page)) {
            String url = "file:///android_asset/Html40510" + page;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html40510_webview_content));
        }

        // onDelayedAdLoad repeats this same call into contentAdLayout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Create Options menu from XML
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);

        // Get a reference to the refresh item
        refreshItem = menu.findItem(R.id.refresh);

        // The item should be updated if a page is still loading
        if (pageLoading)
            updateRefreshMenuItem();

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
     * Back walks WebView history first and leaves the activity only when no history remains or the
     * WebView is gone. onPageFinished clears history on about:blank, so pressing back after a load
     * error leaves the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Reloads currentUrl instead of calling reload() because, after an error, the WebView
            // shows about:blank while currentUrl still holds the failed page (onPageStarted skips
            // about:blank). reload() is used only before any page has started.
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();
        // Pairs with onResume: WebView pausing and cookie syncing are bracketed by the foreground
        // period.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Other request codes, or a result that arrives with no pending page request, go to the
        // base class.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean allow = false;
        // An empty grantResults array, as from an interrupted request, leaves allow false;
        // otherwise every result must be granted. Example: [GRANTED, DENIED] gives false.
        if (grantResults.length > 0) {
            allow = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allow = false;
                    break;
                }
            }
        }
        // The last argument false asks the WebView not to remember the decision, so the next
        // request from this origin prompts again.
        pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // The saved history is used by onCreate only when the intent names no valid page.
            webView.saveState(outState);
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
     * Grows storage quotas and answers page location requests through the runtime permission flow.
     */
    final class ArchiveWebChromeClient
            extends WebChromeClient {

        /**
         * Each time a quota is exceeded, it grants twice the estimated size; for example, an
         * estimate of 5 MB raises the quota to 10 MB.
         */
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        /**
         * Grants at once when both location permissions are already held. Otherwise it stores the
         * callback and origin, then either shows a rationale dialog or requests the permissions
         * directly; the grant arrives later in onRequestPermissionsResult.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin,
                                                             final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat
                        .checkSelfPermission(Html40510.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat
                                .checkSelfPermission(Html40510.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }

                // Ask for permission
                pendingGeoCallback = callback;
                // Stored before any dialog so that the dialog listeners and
                // onRequestPermissionsResult all answer the same callback.
                pendingGeoOrigin = origin;

                if (ActivityCompat.shouldShowRequestPermissionRationale(Html40510.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html40510.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Explain why we need location
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                // OK starts the system request with code 1; the answer reaches
                                // onRequestPermissionsResult.
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.
                                            requestPermissions(Html40510.this, locationPermissions, 1);
                                    break;

                                // Cancel denies without asking the system.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Html40510.this).setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                // Dismissing the dialog by back or by tapping outside counts as a
                                // denial.
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                }
                            })
                            .create().show();
                } else {
                    ActivityCompat.requestPermissions(Html40510.this, locationPermissions, 1);
                }
            } else {
                // Geolocation is turned off, so the page is refused without retaining the
                // decision.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes navigations to other apps or lets them load, and shows an error page with a retry
     * dialog.
     */
    final class ArchiveWebViewClient
            extends WebViewClient {

        /**
         * The last URL let through or handed to another app; a later navigation to about:blank
         * replays it. It starts empty.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL is the main page held in currentUrl, so errors for other
         * URLs are ignored. The page is replaced with about:blank, whose finish clears history,
         * and the retry dialog appears only while the activity is resumed and not finishing.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40510.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (currentUrl != null) {
                                        // Retry reloads currentUrl, which the about:blank load
                                        // left unchanged.
                                        view.loadUrl(currentUrl);
                                    }
                                }
                            });
                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI before trying; any exception from building or starting the intent shows
         * a toast and returns false.
         */
        private boolean launchIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string
                        .no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returning true means the WebView must not load the URL, and false means it loads in
         * place. The checks run in a fixed order: app URIs, tel, sms (only when links are not
         * external), mailto, geo, market, vnd.youtube, the external-links mode, the asset webkit
         * path, then about:blank.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppUri(uri)) {
                boolean opened = IntentUtils.openUri(Html40510.this, uri);
                if (!opened) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The number from UriUtils.getPhoneNumber is rebuilt into a URI and sent to
                // ACTION_DIAL, which opens the dialer rather than placing the call.
                startIntentWithFallback("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;

            } else if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.buildUri(uri, 5432);
                launchIntent(smsUri, scheme);
                return true;

            } else if (("mailto".equals(scheme))) {
                startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;

            } else if (("geo".equals(scheme))) {
                startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;

            } else if (("market".equals(scheme))) {
                startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;

            } else if (("vnd.youtube".equals(scheme))) {
                startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;

            } else if (openLinksExternally) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    } else {
                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                        try {
                            IntentUtils.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string
                                    .no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = externalUrl;
                        return true;
                    }
                } catch (Exception ex) {
                    // Reached when isWebUri, toExternalUri or toString throws; the toast shows the
                    // web display form, the converted URI or the raw URI. Every path in this catch
                    // returns true, so the WebView does not load the URL.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils
                                .formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                uri = Uri.parse(lastUrl);
                if (uri != null) {
                    String lastScheme = uri.getScheme();

                    boolean isSpecialScheme = "andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);

                    if (isSpecialScheme) {
                        handleUrl(view, uri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Any other URL is recorded and loaded in place.
            lastUrl = url;
            return false;
        }

        /**
         * Records the URI before starting the intent; an errorString of 0 suppresses the toast. It
         * returns true only if startActivity succeeded, although the callers here ignore the
         * result.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorString) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorString != 0) {
                    Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Stops the spinner and flushes cookies to storage; on about:blank it clears history so
         * back cannot return to the blank or failed page.
         */
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }

            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * about:blank is not stored, so refresh and retry keep targeting the real page.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            updateRefreshMenuItem();
        }

        /**
         * Older error callback; like the request-based overload below, it passes the failing URL
         * to handleLoadError.
         */
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        /**
         * Returning true tells the system the renderer loss was handled, so the app is not killed;
         * the destroyed view is dropped, and later code checks webView for null.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true; // Tell the system it handled the crash
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Request-based overload; only the request URL is used.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * A null or empty URL is blocked and stored as lastUrl without being parsed.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            if (urlString != null && !urlString.equals("")) {
                return handleUrl(view, Uri.parse(urlString));
            } else {
                lastUrl = urlString;
                return true;
            }
        }
    }
}
