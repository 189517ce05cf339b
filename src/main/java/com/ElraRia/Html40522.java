/*
 * Shows HTML content in a WebView and decides, for each navigation, whether the WebView loads it
 * or another app opens it through an intent. Dial, SMS, mail, map, store and video links, as well
 * as app URIs, go to other apps. When openExternally is set, non-web links go out too. Page state
 * is shared through fields: onPageStarted and onPageFinished set pageUrl and loading, which the
 * refresh item, the spinner and load-error recovery read. A page's geolocation prompt is kept in
 * geoCallback and geoOrigin until onRequestPermissionsResult answers it. Lifecycle callbacks pause
 * and resume the WebView and cookie syncing.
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

public class Html40522 extends AndromoActivity {
    /**
     * Static, so every instance shares one checker; isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means no theme has been resolved yet; onCreate resolves it once.
     */
    int themeId = -1;
    /**
     * Holds a pending geolocation prompt between onGeolocationPermissionsShowPrompt and the
     * permission result or dialog answer that settles it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Private and never assigned in this class, so pages are refused geolocation and the WebView
     * setting is left off.
     */
    private boolean geolocationEnabled = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it in case a load
     * began before the menu existed.
     */
    private boolean loading = false;
    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Last URL that started loading, other than about:blank; refresh and the Retry button reload
     * it.
     */
    private String pageUrl;
    MenuItem refreshMenuItem;
    /**
     * Set in onResume and cleared in onPause, so the load-error dialog is shown only while the
     * activity is in the foreground.
     */
    private boolean resumed;
    private int savedIndex = -1;
    /**
     * When true, non-web links are converted and handed to other apps, and SMS links take the
     * external branch instead of the early SMS branch.
     */
    private boolean openExternally = false;
    private boolean zoomEnabled = true;

    final class AppChromeClient extends WebChromeClient {
        private AppChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates, for example a 5 MB estimate yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Three outcomes: refuse when geolocation is off, allow at once when both permissions
            // are already held, otherwise store the prompt and ask. The last argument false means
            // WebView does not remember the answer for the origin.
            if (!Html40522.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (ContextCompat.checkSelfPermission(Html40522.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html40522.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Stored because the answer comes later, from the dialog or from
                // onRequestPermissionsResult.
                Html40522.this.geoCallback = callback;
                Html40522.this.geoOrigin = origin;
                // A rationale dialog is shown first when the system says the user should be told
                // why either permission is needed.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html40522.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html40522.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = Html40522.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Any other button leaves the prompt unanswered.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel denies at once, so the page is not left waiting for
                                    // an answer.
                                    Html40522.this.geoCallback.invoke(Html40522.this.geoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // OK starts the system request; its result arrives in
                                    // onRequestPermissionsResult with code 1.
                                    ActivityCompat.requestPermissions(Html40522.this, Html40522.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog without a button, for example with Back, also denies.
                    new android.support.v7.app.AlertDialog.Builder(Html40522.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            Html40522.this.geoCallback.invoke(Html40522.this.geoOrigin, false, false);
                        }
                    }).create().show();
                } else {
                    // No rationale needed, so the system request is made straight away.
                    ActivityCompat.requestPermissions(Html40522.this, Html40522.locationPermissions, 1);
                }
            }
        }
    }

    final class AppWebViewClient extends WebViewClient {
        /**
         * Last URL seen by the override logic or handed to another app; used to recover when the
         * WebView is sent to about:blank.
         */
        String lastUrl = "";

        private AppWebViewClient() {
        }

        /**
         * Acts only when the failing URL is the current page, so failures of any other URL are
         * ignored. It loads about:blank over the error. onPageStarted keeps pageUrl unchanged for
         * about:blank, so Retry reloads the page that failed.
         */
        private void handleLoadError(WebView view, String url) {
            if (Html40522.this.pageUrl != null && Html40522.this.pageUrl.equals(url)) {
                view.loadUrl("about:blank");
                // Skips the dialog when the activity is paused or finishing, since there is no
                // visible window to attach it to.
                if (Html40522.this.resumed && !Html40522.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40522.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (Html40522.this.pageUrl != null) {
                                view.loadUrl(Html40522.this.pageUrl);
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

        /**
         * Records the URI before launching. Returns true when an activity starts, otherwise it
         * shows a toast and returns false.
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                Html40522.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html40522.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself and false when it should.
         * Checks run in order: app URIs, then tel, SMS (when openExternally is off), mailto, geo,
         * market, vnd.youtube, then the openExternally branch, then the asset URL and about:blank
         * recovery.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            boolean isSpecialScheme;
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            if (!UriUtils.isAppUri(uri)) {
                if ("tel".equals(scheme)) {
                    startActivityForAction("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                    return true;
                }
                // Reads as: openExternally is off and the scheme is sms or smsto.
                if (!(Html40522.this.openExternally || (!"sms".equals(scheme) && !"smsto".equals(scheme)))) {
                    startIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
                    return true;
                }
                if ("mailto".equals(scheme)) {
                    startActivityForAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                }
                if ("geo".equals(scheme)) {
                    startActivityForAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                }
                if ("market".equals(scheme)) {
                    startActivityForAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                }
                if ("vnd.youtube".equals(scheme)) {
                    startActivityForAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                }
                // Web URIs still load in the WebView. Any other URI is converted and opened
                // elsewhere, and it counts as handled even when no app is found.
                if (Html40522.this.openExternally) {
                    String uriString = null;
                    Uri externalUri = null;
                    try {
                        if (UriUtils.isWebUri(uri)) {
                            this.lastUrl = urlString;
                            return false;
                        }
                        externalUri = IntentFactory.toExternalUri(uri);
                        uriString = externalUri.toString();
                        try {
                            IntentUtils.openUrl(view.getContext(), uriString);
                        } catch (ActivityNotFoundException e2) {
                            Toast.makeText(Html40522.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = uriString;
                        return true;
                    } catch (Exception e) {
                        // fall through and report the URL that could not be opened
                    }
                    // Which toast is shown depends on how far it got: a web URI gets a formatted
                    // display string, a converted URI is shown as converted, and otherwise the raw
                    // URI is shown.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(Html40522.this.getApplicationContext(), Html40522.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(Html40522.this.getApplicationContext(), Html40522.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(externalUri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = uriString;
                        return true;
                    } else {
                        Toast.makeText(Html40522.this.getApplicationContext(), Html40522.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = urlString;
                    return true;
                } else if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                } else {
                    // A navigation to about:blank replays the previous URL. A special scheme is
                    // sent through this method again with the old URI; anything else is reloaded.
                    // For example, a blank page after "mailto:a@b" opens the mail app again.
                    if ("about:blank".equalsIgnoreCase(urlString)) {
                        Uri lastUri = Uri.parse(this.lastUrl);
                        if (lastUri != null) {
                            String lastScheme = lastUri.getScheme();
                            if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                                isSpecialScheme = true;
                            } else {
                                isSpecialScheme = false;
                            }
                        } else {
                            isSpecialScheme = false;
                        }
                        if (isSpecialScheme) {
                            handleUrlOverride(view, lastUri);
                        } else {
                            view.loadUrl(this.lastUrl);
                        }
                        return true;
                    }
                    // An ordinary URL: remember it and let the WebView load it.
                    this.lastUrl = urlString;
                    return false;
                }
            } else if (!IntentUtils.openUri(Html40522.this, uri)) {
                Toast.makeText(Html40522.this.getApplicationContext(), Html40522.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                this.lastUrl = uri.toString();
                return true;
            } else {
                this.lastUrl = uri.toString();
                return true;
            }
        }

        /**
         * Records the URI, then starts an activity for the given action. On failure it shows the
         * toast unless the id is 0 and returns false. Callers return true either way.
         */
        private boolean startActivityForAction(String action, Uri uri, int failureToastMessageId) {
            this.lastUrl = uri.toString();
            try {
                Html40522.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (failureToastMessageId != 0) {
                    Toast.makeText(Html40522.this.getApplicationContext(), failureToastMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Removing the action view brings back the plain refresh icon that
            // showLoadingIndicator replaced.
            Html40522.this.loading = false;
            if (Html40522.this.refreshMenuItem != null) {
                Html40522.this.refreshMenuItem.setActionView(null);
            }
            // Pushes cookies from memory to storage after each page.
            CookieSyncManager.getInstance().sync();
            // Clearing history on the error placeholder keeps Back from returning to the blank
            // page or the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so refresh and Retry still target the real page after an
            // error.
            if (!url.equals("about:blank")) {
                Html40522.this.pageUrl = url;
            }
            Html40522.this.loading = true;
            Html40522.this.showLoadingIndicator();
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback; both callbacks feed handleLoadError with the failing URL.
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
            // Returning true tells the system the app handled the renderer loss. The view is
            // dropped, which is why the other methods check webView for null.
            if (Html40522.this.webView != null) {
                Html40522.this.webView.destroy();
                Html40522.this.webView = null;
            }
            return true;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both override callbacks share one routing path.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        @SuppressWarnings("deprecation")
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed, and nothing loads.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }
    }

    WebView webView;

    /**
     * Calls a public no-argument WebView method by name. Lookup, access and invocation failures
     * are ignored, and a null webView is skipped.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
                // method not available on this WebView
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    /**
     * Swaps the refresh icon for a progress spinner. It does nothing until onCreateOptionsMenu has
     * stored the item.
     */
    protected final void showLoadingIndicator() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(new android.widget.ProgressBar(Html40522.this));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40522_activity_title);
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
        // Reachability is checked against the "material" variant of the parent activities.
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
        // Wide viewport follows zoomEnabled: true with zoom, false without.
        boolean wideViewPort = true;
        String url = "";
        super.onCreate(savedInstanceState);
        if (this.themeId == -1) {
            this.themeId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Html40522_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished, which fail if no instance exists.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new AppChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new AppWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases live in the app's private databases directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        // On Lollipop and later, mixed HTTP/HTTPS content loads in compatibility mode, and
        // third-party cookies are accepted for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom works but the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        WebSettings settings = this.webView.getSettings();
        if (!this.zoomEnabled) {
            wideViewPort = false;
        }
        settings.setUseWideViewPort(wideViewPort);
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are offered to an app that can view the MIME type. If none exists, the
                // URL is opened through IntentUtils instead.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html40522.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(Html40522.this.webView.getContext(), url);
                }
            }
        });
        Intent callerIntent = getIntent();
        if (callerIntent != null) {
            url = callerIntent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }
        if (url == null || url.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Html40522_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Html40522" + url);
        }
        // Loads the content-placement ad into the layout's ad container.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // A load may already be under way when the menu is built, so the spinner is shown here
        // too.
        if (this.loading) {
            showLoadingIndicator();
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
        // Back walks the WebView history first and falls through to the default
        // only when there is nothing to go back to.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            // Refresh reloads pageUrl rather than the current page, so after an error, when
            // about:blank is showing, it asks for the failed page again.
            if (this.pageUrl != null) {
                this.webView.loadUrl(this.pageUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing. With resumed cleared, load errors no longer raise
        // dialogs.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a result for request code 1 with a stored prompt is answered here; everything else
        // goes to the base class.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean granted = false;
        // Granted only when the array is non-empty and every entry is granted. For example
        // [GRANTED, DENIED] gives false, and an empty array from an interrupted request also gives
        // false.
        if (grantResults.length > 0) {
            int length = grantResults.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    granted = true;
                    break;
                } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    break;
                } else {
                    i++;
                }
            }
        }
        // Answers the page once and clears the pending prompt so it cannot be answered again.
        this.geoCallback.invoke(this.geoOrigin, granted, false);
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView and cookie syncing and allows error dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // The saved history is restored in onCreate when no NAVIGATION_PAGE extra is given.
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
        // The layout must contain the webView1 view and the contentAdLayout container that
        // onCreate looks up.
        setContentView(R.layout.webview_main);
    }
}
