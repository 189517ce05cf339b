/*
 * Shows pages in a WebView: a page named in the launching intent and taken from the app's asset
 * folder, a saved WebView state, or a default URL from resources, and routes each link by its
 * scheme. onCreate configures the WebView and attaches two inner clients: ChromeClient answers
 * storage-quota and geolocation prompts, and PageViewClient tracks the home and last URLs, toggles
 * a refresh spinner and shows a retry dialog when the home page fails. A geolocation prompt that
 * needs runtime permission parks its callback and origin in two fields until
 * onRequestPermissionsResult answers it under request code 1. Lifecycle callbacks pause and resume
 * the WebView and cookie syncing, and save its history in the instance-state bundle.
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

public class Html40476 extends AndromoActivity {
    /**
     * Both location permissions are always requested together under request code 1, the only code
     * onRequestPermissionsResult handles itself.
     */
    private static String[] LOCATION_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Static helper shared by all instances; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private int lastRequestCode = -1;
    /**
     * Written by onPageStarted for every started URL except about:blank, so it holds the latest
     * real page; refresh reloads it, and a load error on exactly this URL brings up the offline
     * dialog.
     */
    private String homeUrl;
    /**
     * -1 marks the theme as unresolved; onCreate resolves it only while it still holds -1.
     */
    int themeResId = -1;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it first.
     */
    MenuItem refreshItem;
    WebView webView;
    /**
     * Starts false; when true, handleUrl keeps web links in the WebView, opens other links
     * outside, and lets sms and smsto links fall through to that branch.
     */
    private boolean externalLinksInApp = false;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
     */
    private boolean resumed;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can show the
     * spinner at once.
     */
    private boolean pageLoading = false;
    /**
     * Starts false; while false the WebView's geolocation setting is left untouched and every
     * location prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Set together with pendingGeoOrigin when a prompt must wait for a permission answer;
     * onRequestPermissionsResult needs both non-null and clears both after answering.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring it if unavailable.
    private void invokeWebViewMethod(String name) {
        if (this.webView != null) {
            try {
                // Exceptions thrown inside the called method are swallowed as well, and nothing
                // happens while webView is null, for example after the renderer is gone.
                WebView.class.getMethod(name, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException unused) {
            }
        }
    }

    // Accepts only file URLs whose path stays inside the activity's asset folder.
    private static boolean isAssetPageUrl(String pageUrl) {
        Uri uri = Uri.parse(pageUrl);
        String path = uri.getPath();
        // The prefix test is textual; for example page name "/help.html" gives path
        // /android_asset/Html40476/help.html and passes, while an http URL or a file outside the
        // folder fails here.
        if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith("/android_asset/Html40476")) {
            return false;
        }
        // A name such as "/a/../../x.html" keeps the prefix, but one of its segments is exactly
        // "..", so it is refused.
        for (String segment : uri.getPathSegments()) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Swaps the refresh item's view for a spinning ProgressBar; onPageFinished puts the plain item
     * back by setting the action view to null. It is called from onPageStarted and from
     * onCreateOptionsMenu when a load is already running.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(new android.widget.ProgressBar(Html40476.this));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40476_activity_title);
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
        // Names come from a resource array and feed the base class's parent navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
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
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Resolved once; a value already set is kept.
        if (this.themeResId == -1) {
            this.themeResId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Html40476_activity_title);

        // The instance has to exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        // Only this flag turns on WebView geolocation; the prompt handler also checks it.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases go under the app's own data directory, built from its package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This setting and third-party cookies exist only from API 21.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // Plugin state is set only on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom follows the flag while the on-screen zoom buttons stay hidden; overview mode
        // and wide viewport follow the same flag, so zoomable pages open fitted to the screen
        // width.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are handed to any app that views the URL with its MIME type; if none matches,
        // IntentUtils.openUrl gets the URL instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html40476.this.startActivity(intent);
                } catch (ActivityNotFoundException unused) {
                    IntentUtils.openUrl(Html40476.this.webView.getContext(), url);
                }
            }
        });
        // The start page is chosen in order: a page extra wins; without one, a recreated activity
        // restores its saved WebView state and a fresh one loads the default URL from resources.
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is missing, which the next test treats like
            // an empty name.
            pageName = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }
        if (pageName == null || pageName.equals("")) {
            if (state != null) {
                this.webView.restoreState(state);
            } else {
                this.webView.loadUrl(getString(R.string.Html40476_webview_content));
            }
        } else {
            String pageUrl = "file:///android_asset/Html40476".concat(String.valueOf(pageName));
            if (isAssetPageUrl(pageUrl)) {
                this.webView.loadUrl(pageUrl);
            } else {
                this.webView.loadUrl(getString(R.string.Html40476_webview_content));
            }
        }
        // A content-placement ad goes into the layout's ad container; onDelayedAdLoad repeats the
        // same call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // onPageStarted may have run before the menu existed, so the spinner is applied here if a
        // load is still running.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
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
        // Back walks the WebView's history first; the activity handles the key only when there is
        // no page to return to.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than refresh go to the base class.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            // homeUrl never holds about:blank, so after an error has replaced the page with a
            // blank one, refresh goes back to the failed page instead of reloading the blank one.
            if (this.homeUrl != null) {
                this.webView.loadUrl(this.homeUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paused via reflection, then cookie syncing stops; clearing resumed keeps later load
        // errors from opening a dialog.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, or a result with no prompt waiting, go to the base class.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Location is allowed only if every result is PERMISSION_GRANTED. An empty array, as
        // from an interrupted request, counts as a denial.
        boolean granted = true;
        if (grantResults.length > 0) {
            // Example: results {GRANTED, DENIED} stop at index 1 with granted false.
            int length = grantResults.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                } else {
                    i++;
                }
            }
        } else {
            granted = false;
        }
        // The last argument false means the choice is not retained, so the WebView asks again on
        // the next prompt; clearing both fields stops a later result from answering the same
        // callback twice.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumed via reflection, then cookie syncing restarts.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Saves the back/forward list; onCreate restores it only when the intent names no
            // page.
            this.webView.saveState(outState);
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

    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            // Denied without retaining, so the page may prompt again.
            if (!Html40476.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // With both permissions already held, the origin is allowed at once and nothing is
            // stored.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40476.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40476.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
            }
            // Stored so that the dialog buttons or onRequestPermissionsResult can answer later.
            Html40476.this.pendingGeoCallback = callback;
            Html40476.this.pendingGeoOrigin = origin;
            // If either permission wants a rationale, a dialog comes first. The negative button
            // and cancel deny; the positive button requests both permissions.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html40476.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html40476.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                String message = Html40476.this.getString(R.string.location_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Html40476.this.pendingGeoCallback.invoke(Html40476.this.pendingGeoOrigin, false, false);
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Same request code 1 as the direct request below, so the result
                                // lands in the activity's handler.
                                ActivityCompat.requestPermissions(Html40476.this, Html40476.LOCATION_PERMISSIONS, 1);
                                return;
                            default:
                                return;
                        }
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(Html40476.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Html40476.this.pendingGeoCallback.invoke(Html40476.this.pendingGeoOrigin, false, false);
                    }
                }).create().show();
                return;
            }
            // No rationale is needed, so both permissions are requested directly and the answer
            // arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(Html40476.this, Html40476.LOCATION_PERMISSIONS, 1);
        }
    }

    final class PageViewClient extends WebViewClient {
        /**
         * The last URL handled or handed to another app; an about:blank navigation retries it.
         * Starts empty.
         */
        String lastUrl = "";

        private PageViewClient() {
        }

        /**
         * Reacts only when the failing URL equals homeUrl; failures for other URLs are ignored.
         * The WebView is blanked first, and the dialog appears only while the activity is resumed
         * and not finishing.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            if (Html40476.this.homeUrl != null && Html40476.this.homeUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (Html40476.this.resumed && !Html40476.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40476.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (Html40476.this.homeUrl != null) {
                                // homeUrl is read at click time; the blank page does not change
                                // it, so it still names the failed page.
                                view.loadUrl(Html40476.this.homeUrl);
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

        private boolean startUrlIntent(Uri uri, String scheme) {
            // Recorded before launching so that a later about:blank navigation retries this link.
            this.lastUrl = uri.toString();
            try {
                Html40476.this.startActivity(IntentUtils.createIntent(uri, scheme));
                return true;
            } catch (Exception unused) {
                Toast.makeText(Html40476.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link was handled outside the WebView or dropped, false to let the
         * WebView load it. Checks run in a fixed order: app URIs, tel, sms and smsto (only while
         * externalLinksInApp is false), mailto, geo, market, vnd.youtube, the in-app mode, the
         * webkit asset page, about:blank, and finally any other URL.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String redispatchUrl = "";
            String urlString = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openUri(Html40476.this, uri)) {
                    Toast.makeText(Html40476.this.getApplicationContext(), Html40476.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Only the phone number is taken from the link, and the DIAL action opens the
                // dialer with it.
                startIntentOrToast("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html40476.this.externalLinksInApp && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startUrlIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentOrToast("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentOrToast("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentOrToast("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentOrToast("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html40476.this.externalLinksInApp) {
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
                        Toast.makeText(Html40476.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                } catch (Exception unused) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(Html40476.this.getApplicationContext(), Html40476.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(Html40476.this.getApplicationContext(), Html40476.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(externalUri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(Html40476.this.getApplicationContext(), Html40476.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = urlString;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else {
                if ("about:blank".equalsIgnoreCase(urlString)) {
                    // Retry the last URL, sending special schemes back through this handler
                    Uri lastUri = Uri.parse(this.lastUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        boolean isAppScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                        redispatchUrl = isAppScheme ? lastUri.toString() : "";
                    }
                    if (redispatchUrl.length() > 0) {
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(this.lastUrl);
                    }
                    return true;
                }
                // Any other URL is remembered and loaded by the WebView.
                this.lastUrl = urlString;
                return false;
            }
        }

        /**
         * Launches the action with the URI; a failure shows the given message, and a textResId of
         * 0 means no toast.
         */
        private boolean startIntentOrToast(String action, Uri uri, int textResId) {
            this.lastUrl = uri.toString();
            try {
                Html40476.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception unused) {
                if (textResId != 0) {
                    Toast.makeText(Html40476.this.getApplicationContext(), textResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag and the spinner set in onPageStarted.
            Html40476.this.pageLoading = false;
            if (Html40476.this.refreshItem != null) {
                Html40476.this.refreshItem.setActionView(null);
            }
            // Flushes cookies after every finished page.
            CookieSyncManager.getInstance().sync();
            // The blank page loaded by handleLoadError arrives here, and dropping history keeps
            // Back from returning to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                Html40476.this.homeUrl = url;
            }
            // The spinner shows on every load, about:blank included.
            Html40476.this.pageLoading = true;
            Html40476.this.updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older error callback; it and the newer one both pass the failing URL to
            // handleLoadError.
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead WebView is destroyed and nulled, and returning true reports the crash as
            // handled so the app process keeps running; other methods check webView for null
            // before using it.
            if (Html40476.this.webView != null) {
                Html40476.this.webView.destroy();
                Html40476.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer callback; it and the string variant below both decide through handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded as lastUrl and its load is cancelled.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }
    }
}
