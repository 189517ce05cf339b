/*
 * Hosts a WebView screen that shows a bundled HTML asset page or a configured start URL, and keeps
 * the toolbar refresh item, cookies, history and saved state in step with the activity lifecycle.
 * onCreate configures the view and installs two inner clients. ArchiveChromeClient answers
 * storage-quota and geolocation prompts. ArchiveWebViewClient tracks page loads, shows a retry
 * dialog when the main page fails, and sends each navigation through routeUrl, which either lets
 * the WebView load it or hands it to another app as an intent. Shared fields tie these together:
 * pageLoading and refreshItem drive the spinner, lastPageUrl feeds refresh and retry, resumed
 * gates dialogs, and the two pending location fields carry a geolocation prompt across the runtime
 * permission request.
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

public class Html40528 extends AndromoActivity {

    /**
     * Matched in onRequestPermissionsResult to recognise the geolocation permission request made
     * by ArchiveChromeClient.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Both location permissions are requested together, and a prompt is granted only if every
     * returned result is granted.
     */
    private static String[] locationPermissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set to null by onRenderProcessGone, which is why the key, menu and lifecycle handlers check
     * it before use.
     */
    WebView webView;
    /**
     * Assigned in onCreateOptionsMenu, so it stays null until the menu exists; every use checks
     * for that.
     */
    MenuItem refreshItem;
    /**
     * The last URL whose load started, excluding about:blank. Refresh and the Retry button reload
     * it, and showConnectionError compares against it to tell a main-page failure from a
     * sub-resource failure.
     */
    private String lastPageUrl;
    /**
     * True only between onResume and onPause, so the connection-error dialog is never shown while
     * the activity is in the background.
     */
    private boolean resumed;
    int themeId = -1;
    private int pendingIndex = -1;
    /**
     * When false, ordinary URLs load inside the WebView and only the listed schemes leave the app.
     * When true, routeUrl sends any non-web URI to an external app.
     */
    private boolean externalAppsFallback = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can still show the spinner.
     */
    private boolean pageLoading = false;
    /**
     * While false, the WebView geolocation setting stays off and every geolocation prompt is
     * denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a geolocation prompt while the runtime permission request is outstanding. It is
     * answered and cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    // Calls a WebView lifecycle method by name via reflection; failures are ignored.
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod with no parameter types finds only public no-argument methods; for
                // example "onPause" resolves to WebView.onPause().
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    /**
     * Replaces the refresh icon with a progress spinner. onPageFinished restores the icon by
     * clearing the action view.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(Html40528.this));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40528_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means not yet resolved, so the theme is resolved once.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html40528_activity_title);

        // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
        // call getInstance on it.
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
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);

        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // The mixed-content mode and third-party cookie calls are available only from Lollipop on,
        // so they are guarded by the SDK check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons are hidden, so zooming is by pinch alone when zoomEnabled is
        // true.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not saved by the WebView. They are offered to any app that views the MIME
        // type, and if none exists the URL is opened through IntentUtils instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // The start page is chosen in this order: the navigation extra, then saved WebView state,
        // then the default URL resource. The extra wins even on recreation, because getIntent
        // still returns the same intent.
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }
        if (pageName != null && !pageName.equals("")) {
            String newUrl = "file:///android_asset/Html40528".concat(String.valueOf(pageName));
            webView.loadUrl(newUrl);
        } else {
            if (savedInstanceState != null) {
                // Restores the back/forward list saved by onSaveInstanceState, instead of loading
                // the default page again.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html40528_webview_content));
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override // android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // If loading began before the menu was inflated, onPageStarted found no refresh item, so
        // the spinner is applied here.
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

    @Override // android.app.Activity
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back first walks WebView history and leaves the activity only when
        // there is none.
        if (keyCode != KeyEvent.KEYCODE_BACK || webView == null || !webView.canGoBack()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        webView.goBack();
        return true;
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (webView != null) {
            // Reloading lastPageUrl rather than calling reload() returns from the about:blank
            // error page to the page that actually failed.
            if (lastPageUrl != null) {
                webView.loadUrl(lastPageUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionsGranted = true;
        // Only a result that answers a pending geolocation prompt is handled here; every other
        // result goes to the superclass.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && pendingLocationCallback != null && pendingLocationOrigin != null) {
            // An empty result array, as when the request is interrupted, counts as denied. One
            // denied entry, for example {GRANTED, DENIED}, also denies the prompt.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                        break;
                    }
                }
            } else {
                permissionsGranted = false;
            }
            // The last argument false asks the WebView not to retain the decision. The pending
            // fields are then cleared so a later result cannot answer the same prompt twice.
            pendingLocationCallback.invoke(pendingLocationOrigin, permissionsGranted, false);
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (webView != null) {
            // Pairs with restoreState in onCreate, so history survives recreation when no
            // navigation extra is present.
            webView.saveState(bundle);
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

    final class ArchiveChromeClient extends WebChromeClient {
        private ArchiveChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size the page asked for; an estimate of 5 MB yields a 10
            // MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            DialogInterface.OnClickListener onClickListener;
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // If both permissions are already held, the origin is allowed at once with no dialog.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40528.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html40528.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Stored before any request or dialog, because both the permission result and the
            // dialog buttons answer through these fields.
            Html40528.this.pendingLocationCallback = callback;
            Html40528.this.pendingLocationOrigin = origin;
            // Without a rationale to show, the system request runs directly; otherwise an
            // explanation dialog appears first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html40528.this, android.Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html40528.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Html40528.this, Html40528.locationPermissions, Html40528.LOCATION_PERMISSION_REQUEST_CODE);
                return;
            }
            String message = Html40528.this.getString(R.string.location_permission_request);
            onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    // Negative denies the origin. Positive requests permissions, which are
                    // answered in onRequestPermissionsResult.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Html40528.this.pendingLocationCallback.invoke(Html40528.this.pendingLocationOrigin, false, false);
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html40528.this, Html40528.locationPermissions, Html40528.LOCATION_PERMISSION_REQUEST_CODE);
                            break;
                    }
                }
            };
            // Dismissing the dialog without a button denies the origin, the same as Cancel.
            new android.support.v7.app.AlertDialog.Builder(Html40528.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Html40528.this.pendingLocationCallback.invoke(Html40528.this.pendingLocationOrigin, false, false);
                }
            }).create().show();
        }
    }

    final class ArchiveWebViewClient extends WebViewClient {
        /**
         * The URL routeUrl last acted on, external launches included. A navigation to about:blank
         * replays it.
         */
        String lastUrl = "";

        /**
         * Acts only when the failed URL is the main page, so a failing image or script on that
         * page is ignored.
         */
        private void showConnectionError(final WebView webView, String failedUrl) {
            if (lastPageUrl != null && lastPageUrl.equals(failedUrl)) {
                // Blanking the view hides the error page. onPageStarted does not record
                // about:blank, so lastPageUrl still holds the failed URL for Retry.
                webView.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40528.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            if (lastPageUrl != null) {
                                webView.loadUrl(lastPageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI before launching. Any exception, including a missing app, becomes a
         * toast and a false result; the sms caller ignores the result and still returns true.
         */
        private boolean launchExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL was handled here and the WebView must not load it, and false
         * to let the WebView load it. Checks run in order: app URIs, tel, sms/smsto, mailto, geo,
         * market, vnd.youtube, then the externalAppsFallback branch.
         */
        private boolean routeUrl(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openUri(Html40528.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // Phone links open the dialer with the number filled in rather than placing a
                // call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // With externalAppsFallback on, sms links skip this branch and reach the generic
            // external-app handling below.
            if (!externalAppsFallback && ("sms".equals(scheme) || "smsto".equals(scheme))) {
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
            // In fallback mode, web URIs load in the WebView. Any other URI is converted by
            // IntentFactory and opened externally, and the converted URL is remembered.
            if (externalAppsFallback) {
                String intentUrl = null;
                Uri intentUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();
                    try {
                        IntentUtils.openUrl(webView.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                } catch (Exception e2) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            } else {
                // This asset URL loads in the WebView without updating lastUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                // Any other URL except about:blank loads normally and becomes lastUrl.
                if (!"about:blank".equalsIgnoreCase(url)) {
                    lastUrl = url;
                    return false;
                }
                // A navigation to about:blank is replaced by a replay of lastUrl. If lastUrl had
                // one of the externally handled schemes, for example "tel:123", it is routed
                // again, which opens the dialer. Otherwise lastUrl is reloaded in the WebView.
                boolean isExternalScheme;
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    isExternalScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                } else {
                    isExternalScheme = false;
                }
                if (isExternalScheme) {
                    routeUrl(webView, lastUri);
                } else {
                    webView.loadUrl(lastUrl);
                }
                return true;
            }
        }

        /**
         * Records the URI before launching. An errorMessageId of 0 suppresses the toast on
         * failure.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            pageLoading = false;
            if (Html40528.this.refreshItem != null) {
                Html40528.this.refreshItem.setActionView(null);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history once the blank error page finishes means Back leaves the activity
            // instead of stepping back to the failed page.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // about:blank is skipped so that refresh and retry keep targeting the real page.
            if (!url.equals("about:blank")) {
                lastPageUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // The pre-N error callback, which gives only the failing URL.
            showConnectionError(webView, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            // The N-and-later callback uses the request URL for the same main-page comparison.
            showConnectionError(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
            // Destroys the dead view and clears the field so later lifecycle calls skip it.
            // Returning true tells the platform the crash was handled, so the app process is not
            // killed.
            if (Html40528.this.webView != null) {
                Html40528.this.webView.destroy();
                Html40528.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // The request-based variant used on newer platforms; both overloads route through
            // routeUrl.
            return routeUrl(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is recorded and blocked rather than loaded.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return routeUrl(webView, uri);
            }
            lastUrl = url;
            return true;
        }
    }
}
