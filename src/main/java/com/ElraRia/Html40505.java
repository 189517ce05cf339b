/*
 * Hosts a WebView in a toolbar activity that shows either a bundled asset page chosen by an intent
 * extra, the state saved before a restart, or a default URL from resources. HtmlWebViewClient
 * decides per navigation whether the WebView loads a URL itself or hands it to another app, and
 * ChromeClient answers geolocation prompts by bridging to the runtime permission flow. The two
 * clients share state with the activity: reloadUrl and loading drive the refresh menu item and the
 * retry dialog, resumed gates that dialog, and geoCallback with geoOrigin carry a pending prompt
 * until onRequestPermissionsResult answers it. The order in onCreate matters, because the cookie
 * sync instance and the clients must exist before the first load and before any lifecycle callback
 * uses them.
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

public class Html40505 extends AndromoActivity {

    /**
     * Fine and coarse location are always requested together under request code 1, and
     * onRequestPermissionsResult matches on that same code to answer the pending WebView prompt.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    /**
     * -1 is the sentinel for an unresolved theme; onCreate resolves it only while it still holds
     * -1.
     */
    int themeResId = -1;
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private int pendingRequestCode = -1;

    /**
     * When true, handleUrlOverride sends every non-web URI not caught by the fixed scheme checks
     * to an external app, and sms/smsto links skip openWithApp and take that external path
     * instead.
     */
    private boolean externalSchemesEnabled = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
     * in the middle of a load still shows the spinner.
     */
    private boolean loading = false;

    /**
     * Gates both the WebView geolocation setting in onCreate and the answer ChromeClient gives to
     * each prompt; while false, every prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the prompt's callback across the asynchronous permission request; it is answered and
     * cleared in onRequestPermissionsResult or answered by the rationale dialog.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it; lookup
     * and invocation failures are swallowed, so a missing method is a no-op, and nothing happens
     * once webView is null, for example after the render process died.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and clears resumed, so showRetryDialog will not
        // open a dialog while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause; CookieSyncManager.getInstance works here because onCreate already
        // created the instance.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }




    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40505_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    WebView webView;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
            // Consumes Back only while history exists; onPageFinished clears history whenever
            // about:blank loads, so after a connection error Back falls through to the default
            // behavior.
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Null until onCreateOptionsMenu runs, so updateRefreshItem and onPageFinished both check it
     * before use.
     */
    MenuItem refreshItem;

    /**
     * Handles storage quota requests and geolocation prompts for pages in webView.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, for example an estimate of 5 MB yields a 10 MB
            // quota, leaving headroom before the next request.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // When both permissions are already granted the prompt is allowed at once; otherwise
            // the callback is stored and the runtime request is made, first with an explanation
            // dialog if the system says a rationale should be shown.
            if (geolocationEnabled) {
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html40505.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(Html40505.this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)) {
                    // The final false means the WebView does not remember the grant, so each new
                    // prompt comes back through this method.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before the asynchronous request because the answer arrives later in
                    // onRequestPermissionsResult or in the dialog listeners.
                    geoCallback = callback;
                    geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html40505.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html40505.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Code 1 must match the case in
                                        // onRequestPermissionsResult, or the stored callback is
                                        // never answered.
                                        ActivityCompat.requestPermissions(Html40505.this,
                                                locationPermissions,
                                                1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining the explanation answers the page with a denial
                                        // so the prompt does not stay pending.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog by Back or an outside touch is treated the
                                // same as Cancel.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html40505.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html40505.this,
                                locationPermissions,
                                1);
                    }
                }
            } else {
                // With geolocation disabled in this activity, the page is told no without any
                // system request.
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((geoCallback != null) && (geoOrigin != null)) {
                    // Starts true only when results exist, so an empty array, as from an
                    // interrupted request, counts as denied; for example [GRANTED, DENIED] also
                    // ends false at the second entry.
                    boolean allGranted = grantResults.length > 0;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break;
                        }
                    }
                    geoCallback.invoke(geoOrigin, allGranted, false);
                    // Clearing the pending prompt means a later code-1 result with nothing pending
                    // goes to the superclass instead.
                    geoCallback = null;
                    geoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Routes navigations, tracks the page being loaded for refresh and retry, and reacts to load
     * errors and a lost render process.
     */
    final class HtmlWebViewClient extends WebViewClient {
        /**
         * The last URL loaded or handed to another app; when a page later asks for about:blank,
         * handleUrlOverride replays this URL instead.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL equals reloadUrl, the main page last started, so failures
         * of sub-resources are ignored; it replaces the error page with about:blank and shows the
         * dialog only while resumed and not finishing.
         */
        private void showRetryDialog(final WebView view, String url) {
            if ((reloadUrl != null) && (reloadUrl.equals(url))) {
                // onPageStarted skips about:blank when updating reloadUrl, so Retry and Refresh
                // still point at the failed page.
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40505.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (reloadUrl != null) {
                                view.loadUrl(reloadUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI as lastUrl before trying, then returns false and shows a toast if
         * building or starting the intent throws.
         */
        private boolean openWithApp(Uri uri, String scheme) {
            lastUrl = uri.toString();

            boolean handled = true;
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                handled = false;
            }

            return handled;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favIcon) {
            // about:blank is excluded so the placeholder loaded after an error never replaces the
            // real page as the reload target.
            if (!url.equals("about:blank")) {
                reloadUrl = url;
            }
            loading = true;
            updateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                // Removing the action view restores the refresh icon that updateRefreshItem
                // replaced with a spinner.
                refreshItem.setActionView(null);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Dropping history here keeps the blank placeholder, and pages before it, out of
                // reach of Back.
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer request-based overload; both overloads end in handleUrlOverride so routing is
            // identical across API levels.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed with true so nothing loads, and it is still recorded
            // as lastUrl.
            if ((url != null) && (!url.equals(""))) {
                return handleUrlOverride(view, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load.
         * Checks run in this order: app URIs, then tel, sms/smsto, mailto, geo, market and
         * vnd.youtube, then the external-scheme path when enabled, and finally the asset,
         * about:blank and default cases.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String originalUrl = uri.toString();

            if (UriUtils.isAppUri(uri)) {
                boolean handled = IntentUtils.openUri(Html40505.this, uri);
                if (!handled) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                // App URIs are consumed even when opening fails; the failure shows as a toast
                // instead of a WebView error page.
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The phone number is extracted from the URI before the dialer intent is built.
                startIntentOrToast(
                        Intent.ACTION_DIAL,
                        IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if ((!externalSchemesEnabled) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                // Handled here only while external schemes are off; with them on, these schemes
                // fall through to the external handoff below.
                openWithApp(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentOrToast(
                        Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentOrToast(
                        Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentOrToast(
                        Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentOrToast(
                        Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            if (externalSchemesEnabled) {
                // Hand any URL the WebView should not load itself to an external app
                String intentUrl = null;
                Uri launchUri = null;
                try {
                    // Web URIs stay inside the WebView even in external mode.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = originalUrl;
                        return false;
                    }

                    launchUri = IntentFactory.toExternalUri(uri);
                    intentUrl = launchUri.toString();

                    try {
                        // A missing handler shows a toast but the URL still counts as consumed, so
                        // the WebView never tries to load it.
                        IntentUtils.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                } catch (Exception ignored) {
                }
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = originalUrl;
                    return true;
                } else if (launchUri != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriUtils.toDisplayString(launchUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = intentUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = originalUrl;
                    return true;
                }
            }

            // This exact asset directory URL is always loaded in the WebView and is not recorded
            // in lastUrl.
            if ("file:///android_asset/webkit/".equals(originalUrl)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(originalUrl)) {
                // Instead of showing a blank page, the previous target is replayed: app-style
                // schemes go back through this method to reopen the external app, and any other
                // URL, such as an ordinary http page, is loaded in the WebView again.
                Uri lastUri = Uri.parse(lastUrl);
                boolean appScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if (("andromo".equals(lastScheme)) ||
                            ("tel".equals(lastScheme)) ||
                            ("mailto".equals(lastScheme)) ||
                            ("geo".equals(lastScheme)) ||
                            ("market".equals(lastScheme)) ||
                            ("vnd.youtube".equals(lastScheme)) ||
                            ("sms".equals(lastScheme)) ||
                            ("smsto".equals(lastScheme))
                            ) {
                        appScheme = true;
                    }
                }
                if (appScheme) {
                    // The nested result is ignored; about:blank is always consumed.
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                lastUrl = originalUrl;
                return false;
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();

            // Both error overloads reduce to the failing URL so showRetryDialog can compare it
            // with reloadUrl.
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the system the app dealt with the crash; webView is nulled, and
            // the null checks in invokeWebViewMethod, onKeyDown, refresh and onSaveInstanceState
            // then skip it.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * lastUrl is updated before the attempt, so a failed launch still becomes the about:blank
         * replay target; a message id of 0 suppresses the toast.
         */
        private boolean startIntentOrToast(String action, Uri uri, int toastMessage) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (toastMessage != 0) {
                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
    }

    @Override
    protected void setContentView() {
        // The layout must provide webView1 and contentAdLayout, which onCreate looks up by id.
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means the theme is not resolved yet.
        if (themeResId == -1) {
            themeResId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Html40505_activity_title);

        // Must run before onResume, onPause and onPageFinished call CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any load so the first page already gets routing and
        // error handling.
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new HtmlWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases live under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // Mixed content compatibility mode and third-party cookies exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        // Pinch zoom stays available when enabled, but the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download first tries an app that views the URL with its MIME type; if none exists, the
        // URL is opened through IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength) {

                try {
                    Intent detectIntent = new Intent(Intent.ACTION_VIEW);
                    detectIntent.setDataAndType(Uri.parse(url), mimetype);
                    startActivity(detectIntent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }

        });

        String requestedPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            requestedPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }
        boolean savedStateLoaded = false;

        if ((requestedPage != null) && (!requestedPage.equals(""))) {
            String path = "file:///android_asset/";

            path += "Html40505" + requestedPage;

           webView.loadUrl(path);
        } else {
            // Without a requested page, a saved WebView state wins over the default content URL,
            // so rotation keeps the current page.
            if (savedInstanceState != null)
                savedStateLoaded = true;
            if (savedStateLoaded) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html40505_webview_content));
            }
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same placement is loaded again in onDelayedAdLoad.
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            // Restores the spinner when the menu is built after a load has already started.
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            // A fresh ProgressBar replaces the icon; onPageFinished removes it by clearing the
            // action view.
            refreshItem.setActionView(new android.widget.ProgressBar(Html40505.this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // reloadUrl is preferred because after an error the WebView shows about:blank,
                    // and a plain reload would only reload the blank page.
                    if (reloadUrl != null) {
                        webView.loadUrl(reloadUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Pairs with restoreState in onCreate when no page extra is supplied.
            webView.saveState(outState);
        }
    }

    /**
     * Last non-blank URL whose load started; read by showRetryDialog, its Retry button and the
     * refresh item.
     */
    private String reloadUrl;
    /**
     * Set in onResume and cleared in onPause; showRetryDialog shows a dialog only while it is
     * true.
     */
    private boolean resumed;





    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Uses the same ad container and placement as onCreate.
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back with WebView history has already been consumed in onKeyDown, so this default runs
        // only when no history remains.
        super.onBackPressed();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
