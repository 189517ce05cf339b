/*
 * Hosts one WebView that shows either bundled HTML asset pages or a start URL from resources, in a
 * toolbar activity that also loads an ad into the content ad layout. onCreate configures the view
 * and picks what to load. PageWebViewClient tracks the current page and the loading state behind
 * the refresh menu item, shows a retry dialog when the main page fails, and hands special link
 * schemes to other apps. ChromeWebClient answers storage-quota and geolocation prompts, parking a
 * geolocation callback until onRequestPermissionsResult answers it under request code 1. Lifecycle
 * callbacks pause and resume the WebView and cookie syncing, and save and restore its history
 * across recreation.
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

@SuppressWarnings("WeakerAccess")
public class Html40526 extends AndromoActivity  {

    /**
     * Both location permissions are requested together, and a geolocation prompt is granted only
     * when every entry is granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    int themeId = -1;

    private int savedIndex = -1;

    /**
     * When true, tel links are still dialled and the listed special schemes are still dispatched,
     * but sms and smsto links skip their dedicated branch. Any other non-web scheme is converted
     * by IntentFactory.toExternalUri and opened outside, and web URIs load in the view.
     */
    private boolean externalSchemes = false;

    /**
     * The WebView
     */
    WebView webView;

    /**
     * Flags whether a page is currently loading
     */
    private boolean loading = false;

    /**
     * Flags whether geolocation is enabled or not
     */
    private boolean geolocationEnabled = false;

    /**
     * Flags whether zooming is enabled or not
     */
    private boolean zoomEnabled = true;

    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null; a page can start loading
     * before the menu exists.
     */
    MenuItem refreshItem;

    /**
     * URL of the last page that started loading, excluding about:blank; refresh and the retry
     * dialog reload it.
     */
    private String currentUrl;
    /**
     * Together with geoOrigin, holds a geolocation prompt that waits for the runtime permission
     * result; both are cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;


    private String geoOrigin = null;
    /**
     * True from onResume until onPause; gates the retry dialog so it is only shown while the
     * activity is in the foreground.
     */
    private boolean resumed;

    /**
     * Calls a no-argument public WebView method by name through reflection. A missing method or a
     * failing call is swallowed, and nothing happens while webView is null, as after the render
     * process has gone.
     */
    private void invokeWebViewMethod(@SuppressWarnings("SameParameterValue") String name) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Updates the refresh menu item
     */
    protected final void updateRefreshItem()
    {
        if (refreshItem != null) {
            // Replaces the item's icon with an indeterminate progress spinner; onPageFinished
            // restores it by setting the action view back to null.
            refreshItem.setActionView(new android.widget.ProgressBar(Html40526.this));
        }
    }

    /**
     * The following overrides report fixed settings and analytics labels to the base activity.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40526_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared checker, passing the "material" string as it stands.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks the theme as not yet resolved, so it is looked up once.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html40526_activity_title);

        CookieSyncManager.createInstance(this);

        // findViewById returns null if the layout holding webView1 is not yet in place, and every
        // following call would then fail, so the content view must already be set here.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Stores web databases under the app's private databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Plugin state is only set above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are first offered to an app that can view the URL with its MIME type; if none
        // exists, the URL is handed to IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // From LOLLIPOP on, HTTPS pages may load some HTTP content, and third-party cookies are
        // accepted for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Check whether to load content from the given intent extra, load saved state, or the initial content.
        final String content;
        // Load priority: a non-empty NAVIGATION_PAGE extra wins, then saved WebView state, then
        // the start URL from resources.
        final Intent intent = getIntent();
        if (intent != null) {
            content = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        } else {
            content = "";
        }
        if (content != null && !content.equals("")) {
            webView.loadUrl("file:///android_asset/Html40526".concat(content));
        }
        else if(savedInstanceState != null) {
            // Restoring state brings back the back/forward history saved by onSaveInstanceState
            // instead of reloading the start page.
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Html40526_webview_content));
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Creates the refresh menu item and updates it depending on the loading state
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu); // Creates the refresh menu item

        refreshItem = menu.findItem(R.id.refresh);
        // A page may already be loading before the menu is built, so the spinner is applied here
        // as well as in onPageStarted.
        if (loading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout used in onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles Back button press
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's own history first; only when there is none does the activity
        // handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles option menu selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if(webView != null) {
                // Loading currentUrl rather than calling reload matters after a failed load: the
                // view then shows about:blank, and reload would only reload that blank page.
                if(currentUrl != null) {
                    webView.loadUrl(currentUrl);
                }
                else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Called after super so the WebView is paused with the activity; cookie syncing stops
        // until onResume starts it again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = true;

        // Only request code 1 with a pending geolocation prompt is handled here; any other result
        // goes to the base class.
        if(requestCode != 1
            || geoCallback == null
            || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, as when the request is interrupted, counts as denied; otherwise
        // one non-granted entry denies. For example {GRANTED, DENIED} gives false.
        if(grantResults.length > 0) {
            for(int r: grantResults) {
                if(r != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        else {
            granted = false;
        }
        // The last argument false means the decision is not retained, so the page may ask again
        // later.
        geoCallback.invoke(geoOrigin, granted, false);
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Counterpart to onPause: resumes the WebView, restarts cookie syncing, and marks the
        // activity as able to show dialogs.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is null after the render process has gone, so there is nothing to save then.
        if(webView != null) {
            webView.saveState(outState);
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

    /**
     * Supplies browser-chrome callbacks, here the storage quota and geolocation prompts.
     */
    final class ChromeWebClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){
            // Grants twice the size the page estimates it needs; an estimate of 5 MB grants a 10
            // MB quota.
            quotaUpdater.updateQuota(estimatedSize*2);
        }

        /**
         * If geolocation is enabled, invoke the supplied callback with
         * the permission for the given origin
         * 
         * @param origin
         *            The origin of the page that has requested geolocation
         *            access
         * @param callback
         *            The callback to alert with the permission state
         * @see android.webkit.WebChromeClient#onGeolocationPermissionsShowPrompt(String,
         *      android.webkit.GeolocationPermissions.Callback)
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            // With geolocation enabled, an origin is allowed at once only if both location
            // permissions are already held; otherwise the callback is stored and answered later.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40526.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html40526.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any dialog or request so that onRequestPermissionsResult or
                    // the dialog listeners can answer this prompt.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Request permission
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html40526.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html40526.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Show reason why permission is necessary
                        final String message = getString(R.string.location_permission_request);
                        // OK continues to the system permission request; Cancel denies the pending
                        // origin without asking the system.
                        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Continue geolocation request
                                        ActivityCompat.requestPermissions(Html40526.this,
                                                locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the rationale dialog, for example with Back, denies the
                        // pending origin, just as Cancel does.
                        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                                Html40526.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener)
                                .create().show();
                    } else {
                        // Request the permissions directly
                        ActivityCompat.requestPermissions(Html40526.this, locationPermissions, 1);
                    }
                }
            }
            else {
                // With geolocation disabled, every origin is denied without prompting.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Custom web view client which intercepts special URLs and
     * handles them with special actions
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * The last URL visited - used to restore in case of about:blank
         */
        String lastUrl = "";

        /**
         * If the url is the current page, loads about:blank and shows a "Retry" dialog when the activity is in the foreground.
         *
         * @param webView
         * @param url
         */
        private void showRetryDialog(final WebView webView, String url) {
            // Only errors for the main page (the URL in currentUrl) trigger this; failures of
            // images or other sub-resources are ignored. Loading about:blank hides the error page
            // while leaving currentUrl unchanged, since onPageStarted skips about:blank.
            if (currentUrl != null && currentUrl.equals(url)) {
                webView.loadUrl("about:blank");

                // Showing a dialog from a paused or finishing activity can fail with a bad window
                // token, so the blank page is loaded but no dialog appears then.
                if(resumed && !isFinishing()) {
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40526.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                webView.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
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

        /**
         * Updates the refresh item, syncs cookies and clears the history after about:blank
         */
        @Override
        public final void onPageFinished(WebView view, String url) {

            loading = false;
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }

            // Flushes cookies set by the finished page to persistent storage.
            CookieSyncManager.getInstance().sync();

            // Clearing history after the blank error page keeps Back from returning to it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Remembers the url and updates the refresh item
         */
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so refresh and retry still target the real page that
            // failed.
            if(!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // If the url for this error matches the current URL, displays the retry dialog
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int code = error.getErrorCode();
            // If the url for this error matches the current URL, displays the retry dialog

            showRetryDialog(view, request.getUrl().toString());
        }

        /**
         * Destroys the WebView when its render process is gone
         */
        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public final boolean onRenderProcessGone(WebView view,
                                                 RenderProcessGoneDetail detail) {
            // Uses the activity's field rather than the parameter, and nulls it so the null checks
            // elsewhere skip the destroyed view. Returning true tells the system the crash was
            // handled, so the app process is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // Newer API path; hands the request URI to the same scheme routing as the string
            // variant.
            return handleUrlScheme(webView, request.getUrl());
        }

        /**
         * Handles special url schemes; empty urls are blocked
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels the navigation in the WebView, and false lets the WebView
            // load the URL itself.
            if ((url != null) && !url.equals("")) {
                return handleUrlScheme(view, Uri.parse(url));
            } else {
                // A null or empty URL is recorded and the navigation is blocked.
                lastUrl = url;
                return true;
            }
        }

        /**
         * Opens the uri with an intent built for its scheme; shows a toast if no app can open it.
         *
         * @param uri    The URI to open
         * @param scheme The scheme of the original link
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            // Recorded before trying, so an about:blank that follows can replay this link.
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the link was handled here and the WebView must not load it, or false
         * to let the WebView load it. The branches are tried in order: app URIs, tel, sms/smsto
         * (only without externalSchemes), mailto, geo, market and vnd.youtube, the externalSchemes
         * fallback, the asset webkit URL, about:blank, and finally normal loading. Most branches
         * update lastUrl so a later about:blank can replay the link.
         */
        private boolean handleUrlScheme(WebView webView, Uri uri) {
            // Check for special URL forms. First check for special protocols
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Links handled by the app itself
            if (UriUtils.isAppUri(uri)) {
                // When IntentUtils.openUri reports failure, a toast shows a readable form of the
                // URI; either way the WebView does not load it.
                if (!IntentUtils.openUri(Html40526.this, uri)) {
                    String uriString = UriUtils.toDisplayString(uri);
                    Toast.makeText(getApplicationContext(), getString(
                            R.string.failed_to_open_url, uriString),
                            Toast.LENGTH_SHORT).show();
                }


                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                startIntentAction(Intent.ACTION_DIAL,
                        IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!externalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // The result of launchUriIntent is not checked; the link is consumed whether or
                // not an app opened it.
                launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalSchemes) {
                // Set once the external form is built, so the catch block can tell whether the
                // failure came before or after conversion.
                String uriString = null;
                Uri fallbackUri = null;
                try {
                    // Web URIs stay in the view; every other scheme is converted to an external
                    // form and opened outside.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    } else {
                        // An ActivityNotFoundException while opening only shows a toast; any other
                        // exception falls to the outer catch.
                        fallbackUri = IntentFactory.toExternalUri(uri);
                        uriString = fallbackUri.toString();
                        try {
                            IntentUtils.openUrl(webView.getContext(), uriString);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = uriString;
                        return true;
                    }
                } catch (Exception e) {
                    // A failed web URI shows a toast but, unlike the other branches, falls through
                    // to record the URL as it stands and consume the link.
                    if (UriUtils.isWebUri(uri)) {
                        String title = UriUtils.formatForDisplay(UriUtils.toDisplayString(uri));
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, title),
                                Toast.LENGTH_SHORT).show();
                    } else if (fallbackUri != null) {
                        String displayString = UriUtils.toDisplayString(fallbackUri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayString),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                        return true;
                    } else {
                        String displayString = UriUtils.toDisplayString(uri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayString),
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                // This exact asset URL is let through to load normally.
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // about:blank replays the previous link instead of showing a blank page: a special
                // scheme such as a geo: link is routed through this method again, and anything
                // else is reloaded in the view.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // These schemes mirror the special branches above, and the scheme spelled
                    // "andromo" here is compared as written.
                    boolean specialLink = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    if (specialLink) {
                        handleUrlScheme(webView, lastUri);
                    } else {
                        webView.loadUrl(lastUrl);
                    }
                } else {
                    webView.loadUrl(lastUrl);
                }
                return true;
            }
            // Any other URL loads in the WebView and becomes the link to replay.
            lastUrl = url;
            return false;
        }

        /**
         * Starts an activity for the action and uri; shows a toast if that fails.
         *
         * @param uri The uri to open
         * @param failureStringRes The string resource to display in a toast if an exception occurs (0 for none)
         */
        private boolean startIntentAction(String action, Uri uri, int failureStringRes) {
            // Recorded before starting, so about:blank can later replay this link whether or not
            // an app opened it.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // A resource id of 0 suppresses the toast; the failure is then only reported
                // through the false result.
                if(failureStringRes != 0) {
                    Toast.makeText(getApplicationContext(), failureStringRes, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
    }
}
