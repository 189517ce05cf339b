/*
 * Shows a web page in an in-app WebView screen and decides which tapped links stay in the view and
 * which go to other apps. onCreate sets up the WebView (JavaScript, storage, cookies, zoom,
 * downloads) and loads one of three things: a bundled asset page named in the launching intent,
 * the saved history, or a default URL from resources. PageWebViewClient keeps lastUrl while the
 * activity keeps currentUrl, so a failed main load can swap to about:blank, offer a retry, and
 * later replay the previous link. ChromeWebViewClient handles geolocation prompts, parking the
 * callback and origin in fields until onRequestPermissionsResult answers them. The lifecycle
 * methods pause and resume the WebView and cookie syncing, and they track resumed so error dialogs
 * only appear while the screen is in front.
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

/**
 * Supplies the AndromoActivity hooks for parent navigation, toolbar, analytics labels and content
 * layout, and hosts the WebView along with its two client classes.
 */
public class Html40508 extends com.ElraRia.AndromoActivity {

    /*Basic WebView control*/
    WebView webView;

    /*Theme*/
    int theme = -1;

    private int pendingCode = -1;

    /*navigation*/
    private boolean externalOpenMode = false;

    /*Options menu*/
    MenuItem refreshItem;

    /*loading URL*/
    private boolean loading = false;

    /*geolocation*/
    private boolean geolocationEnabled = false;

    /*zoom*/
    private boolean zoomEnabled = true;

    /**
     * Geolocation callback waiting for a runtime permission answer; it is set only when permission
     * must be asked for, and cleared once onRequestPermissionsResult has invoked it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    /**
     * Origin that goes with geoCallback; both must be non-null for a permission result to be
     * routed back to the page.
     */
    private String geoOrigin = null;

    /**
     * Fine and coarse location are always requested together, and the result counts as granted
     * only if every entry is granted.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * URL of the last main load that was not about:blank; refresh and the error retry reload it,
     * and showErrorDialog compares failing URLs against it.
     */
    private String currentUrl;

    /**
     * True between onResume and onPause; the error dialog is only shown while this is true.
     */
    private boolean resumed;

    //region navigation

    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared static ParentChecker.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40508_activity_title);
    }
    //endregion

    //region Basic Activity Lifecycle
    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // theme starts at -1, so it is resolved on the first onCreate of each instance.
        if (theme == -1) {
            theme = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html40508_activity_title);

        // The sync manager has to exist before getInstance() is called in onPause, onResume and
        // onPageFinished; getInstance() throws IllegalStateException otherwise.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // The chrome client answers database quota and geolocation prompts, both of which rely on
        // fields of this activity.
        webView.setWebChromeClient(new ChromeWebViewClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored in the app's own databases directory, with the path built from
        // the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        /*Cookie support*/
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and per-WebView third-party cookies only exist from Lollipop on, so
        // older devices keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // A single flag drives pinch zoom, zoom support, overview mode and wide viewport, while
        // the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed off as ACTION_VIEW with the server's MIME type; if no app accepts
        // that, the URL is passed to IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    /*no app can view the file, so hand the url over to be opened externally*/
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, and the check below treats null
        // the same as an empty string.
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/" + "Html40508" + page;
            webView.loadUrl(url);
        } else {
            // Saved history is used only when no page extra was given; an explicit page always
            // wins, even after recreation.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html40508_webview_content));
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The refresh item is kept so the loading spinner can replace its action view later; it
        // stays null until the menu is created.
        refreshItem = menu.findItem(R.id.refresh);

        /*Set or unset the refresh/stop option*/
        if (loading) {
            // Covers a load that started before the menu existed, since onPageStarted could not
            // show the spinner at that point.
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:

                // Reloading currentUrl rather than calling reload() matters after an error: the
                // view then holds about:blank, and reload() would only reload the blank page.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            // Back first walks the WebView's own history; only when nothing is left does the key
            // fall through to the activity's default handling.
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (webView != null) {
            // Stores the WebView's back/forward list, which onCreate restores only when no page
            // extra is supplied.
            webView.saveState(outState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The method is looked up by reflection; if it is missing or throws, the exception is
        // swallowed and the lifecycle carries on.
        invokeWebViewMethod("onPause");
        /*Cookie support pause sync*/
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        /*Cookie support resume sync*/
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does nothing when webView is null, which is the case after onRenderProcessGone has destroyed
     * it.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    //endregion

    protected final void showLoadingIndicator() {

        // Swaps the refresh icon for a progress spinner; onPageFinished sets the action view back
        // to null. This does nothing before the menu is inflated.
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(Html40508.this));
        }
    }

    //region WebView custom handlers

    final class PageWebViewClient extends WebViewClient {

        /**
         * Last URL this client dispatched or let load; an about:blank navigation uses it to replay
         * the previous link. It starts out empty.
         */
        String lastUrl = "";

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A null or empty URL is consumed, so the WebView does not try to load it.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // API 24+ variant; it passes the request's Uri straight to handleUrl, without the
            // empty check made by the string variant.
            return handleUrl(view, request.getUrl());
        }

        private boolean handleUrl(WebView view, Uri uri) {

            String protocol = uri.getScheme();
            String urlString = uri.toString();

            // URIs meant for the app itself are opened by IntentUtils and always consumed; a
            // failure only shows a toast.
            boolean isHandledByAndromo = UriUtils.isAppUri(uri);

            if (isHandledByAndromo) {

                if (!IntentUtils.openUri(Html40508.this, uri)) {

                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(protocol)) {

                // Only the phone number from the tel URI is passed on, and the dialer is opened
                // without placing a call.
                launchAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // SMS links get their own intent only outside external-open mode; in that mode they
            // reach the external branch below.
            if (!externalOpenMode && ("sms".equals(protocol) || "smsto".equals(protocol))) {

                launchIntent(IntentFactory.buildUri(uri, 5432), protocol);
                return true;
            }

            if ("mailto".equals(protocol)) {
                // The mailto, geo, market and vnd.youtube branches each ignore launchAction's
                // result and return true, so the WebView never tries to load these schemes even
                // when no app handles them.
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(protocol)) {

                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(protocol)) {

                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(protocol)) {

                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In external-open mode, web URIs stay in the view and every other URI is converted
            // and opened outside. The labelled block lets a failed conversion jump straight to the
            // fallback toasts.
            if (externalOpenMode) {

                Uri intentUri = null;
                String intentUrl = null;

                openExternally:
                {
                    try {
                        /*If it's one of the 'magic' urls that will be handled inside the webview, return false*/
                        if (UriUtils.isWebUri(uri)) {
                            lastUrl = urlString;
                            return false;
                        }
                        intentUri = IntentFactory.toExternalUri(uri);
                        intentUrl = intentUri.toString();
                    } catch (Exception ex) {
                        // The break leaves intentUri null, so the fallback below reports the
                        // original URI.
                        break openExternally;
                    }

                    // The outer catch handles failures of openUrl other than
                    // ActivityNotFoundException, leaving intentUri set so the fallback shows the
                    // converted URI and consumes the link.
                    try {
                        try {
                            IntentUtils.openUrl(view.getContext(), intentUrl);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = intentUrl;
                        return true;
                    } catch (Exception ex) {
                    }
                }

                /*the url could not be opened externally*/
                if (UriUtils.isWebUri(uri)) {
                    // Three fallback messages: web URIs are formatted for display, a converted URI
                    // is shown and consumed right away, and otherwise the original URI is shown.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else if (intentUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = intentUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = urlString;
                return true;
            }

            // Leave the webkit asset url to the webview
            if ("file:///android_asset/webkit/".equals(urlString)) {
                // The webkit asset base URL is left for the WebView to load itself.
                return false;
            }

            /*handle "about" urls here*/
            if ("about:blank".equalsIgnoreCase(urlString)) {
                // An about:blank navigation replays lastUrl. For example, if lastUrl is
                // "mailto:x", its scheme matches the list below, so handleUrl dispatches the mail
                // intent again; an http URL is loaded back into the view instead.
                Uri previousUri = Uri.parse(lastUrl);

                boolean isIntentUrl = false;
                if (previousUri != null) {
                    String previousProtocol = previousUri.getScheme();
                    isIntentUrl = ("andromo".equals(previousProtocol)
                            || "tel".equals(previousProtocol)
                            || "mailto".equals(previousProtocol)
                            || "geo".equals(previousProtocol)
                            || "market".equals(previousProtocol)
                            || "vnd.youtube".equals(previousProtocol)
                            || "sms".equals(previousProtocol)
                            || "smsto".equals(previousProtocol));
                }

                if (isIntentUrl) {
                    /*Dispatch the previous intent url again*/
                    handleUrl(view, previousUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Anything not matched above loads inside the WebView and becomes the new lastUrl.
            lastUrl = urlString;
            return false;
        }

        /**
         * Records the URI in lastUrl before trying, so an about:blank replay can retry it. Any
         * exception, whether a bad URI or no matching app, produces a toast and false.
         */
        private boolean launchIntent(Uri uri, String protocol) {
            lastUrl = uri.toString();

            try {

                Intent intent = IntentUtils.createIntent(uri, protocol);
                startActivity(intent);
                return true;

            } catch (Exception ex) {

                //something is wrong with the url or there's no app to handle it
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same as launchIntent, but builds a plain action intent; passing 0 as errorMessage
         * suppresses the toast.
         */
        private boolean launchAction(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;

            } catch (Exception ex) {

                //something is wrong with the url or there's no app to handle it
                if (errorMessage != 0)
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {

            // about:blank is skipped so currentUrl keeps the real page for refresh and retry after
            // an error.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            // The loading flag lets onCreateOptionsMenu restore the spinner if the menu is built
            // mid-load.
            loading = true;
            showLoadingIndicator();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {

            // Clears the loading state and restores the normal refresh icon.
            loading = false;
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }
            /*Cookie support resume sync*/
            CookieSyncManager.getInstance().sync();

            /*clear history for about urls*/
            if (url.equals("about:blank")) {
                // Clearing history here keeps Back from stepping onto the blank error page, though
                // all earlier entries are dropped as well.
                view.clearHistory();
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The legacy callback only reports main-frame errors and leaves the rest to
            // showErrorDialog.
            showErrorDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This variant also fires for subresources; the currentUrl comparison in
            // showErrorDialog stops those from blanking the page.
            showErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead WebView is destroyed and nulled, and returning true tells the system the
            // app handled the crash. The null checks in refresh, back, saveState and
            // invokeWebViewMethod rely on this.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void showErrorDialog(final WebView view, final String failingUrl) {

            // Only a failure of the main page acts: it is replaced with about:blank and, if the
            // screen is in front and not finishing, a retry dialog is shown.
            if (currentUrl != null
                    && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder notificationDialog = new android.support.v7.app.AlertDialog.Builder(Html40508.this);
                    notificationDialog.setTitle("No Internet connection");

                    notificationDialog.setMessage("Please check your connection and try again.");

                    notificationDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dlg, int which) {
                            // Because about:blank is never stored in currentUrl, currentUrl still
                            // holds the failed page here.
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });

                    notificationDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dlg, int which) {
                            dlg.dismiss();
                        }
                    });

                    notificationDialog.create().show();
                }
            }
        }
    }

    final class ChromeWebViewClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the estimated size, e.g. an estimate of 1,000,000 bytes gives a
            // 2,000,000-byte quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

            if (!geolocationEnabled) {
                // Denies the request without having it remembered (retain is false), so the page
                // may ask again.
                callback.invoke(origin, false, false);
            } else {

                // If both location permissions are already granted, the origin is allowed at once,
                // again without being remembered.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40508.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html40508.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so the dialog listeners or onRequestPermissionsResult can answer
                    // later; a second prompt before the first is answered overwrites them.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Shows a rationale dialog first when the system says the user has declined
                    // before; confirming it then starts the permission request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html40508.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html40508.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        // Show an explanation to the user; the permission is requested
                        // once the user accepts it.

                        String alertMessage = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // Request code 1 is the one onRequestPermissionsResult
                                        // checks for.
                                        ActivityCompat.requestPermissions(Html40508.this,
                                                locationPermissions,
                                                1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:

                                        // Declining the rationale denies the origin right away,
                                        // with no permission request.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog counts as declining.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html40508.this)
                                .setMessage(alertMessage)
                                .setPositiveButton(android.R.string.ok, buttonListener)
                                .setNegativeButton(android.R.string.cancel, buttonListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();

                    } else {

                        // No explanation needed, we can request the permission.

                        ActivityCompat.requestPermissions(Html40508.this,
                                locationPermissions,
                                1);
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only handles results that belong to a pending geolocation prompt; all other results go
        // to the superclass.
        if (requestCode == 1
                && geoCallback != null
                && geoOrigin != null) {

            boolean grantedPermission = false;
            // An empty result array, as from an interrupted request, counts as denied, and every
            // entry must be granted: [GRANTED, DENIED] gives false.
            if (grantResults.length > 0) {
                grantedPermission = true;
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        grantedPermission = false;
                        break;
                    }
                }
            }

            geoCallback.invoke(geoOrigin, grantedPermission, false);
            // Both fields are cleared so a later result with the same code cannot invoke a
            // callback that was already answered.
            geoCallback = null;
            geoOrigin = null;

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    //endregion
}
