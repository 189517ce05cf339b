/*
 * Shows web content in a WebView, loading either a page from a bundled asset folder named by an
 * intent extra or a content string from resources, and restoring saved WebView state when the
 * activity is recreated. PageWebViewClient routes each navigation: URIs with special schemes go to
 * other apps through intents, ordinary URLs stay in the view, and a failed load of the tracked
 * reloadUrl swaps in about:blank and offers a Retry dialog. ChromeClient grows database quotas and
 * handles geolocation prompts, parking the WebView callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it. The lifecycle methods pause and
 * resume the WebView and cookie syncing, and they maintain the resumed flag that the error dialog
 * checks. The refresh menu item shows a progress bar while pageLoading is true.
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

public class Html40541 extends AndromoActivity {
    WebView webView;
    /**
     * -1 marks the theme as not yet resolved; onCreate resolves it only while it still holds -1.
     */
    int themeId = -1;
    MenuItem refreshItem;
    /**
     * Last URL whose load started, other than about:blank; the refresh item and the error handler
     * both use it to find the real page to reload.
     */
    private String reloadUrl;
    /**
     * True between onResume and onPause; the connection error dialog is shown only while it is
     * true.
     */
    private boolean resumed;
    /**
     * Both permissions are requested together, and onRequestPermissionsResult treats geolocation
     * as granted only if every entry comes back granted.
     */
    private static String [] locationPermissions = new String [] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private int pendingCode = -1;
    /**
     * Request code that onRequestPermissionsResult matches to recognise its own geolocation
     * request.
     */
    private final int GEO_CALLBACK_CODE = 1;
    /**
     * When false, sms and smsto links go through openExternalUri; when true they fall through to
     * the openExternally branch of handleUrl, which hands every non-web URI to another app.
     */
    private boolean openExternally = false;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Set together with pendingGeoOrigin when the system permission must be requested first, and
     * cleared once the permission result has been passed back to the WebView.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. A
     * missing, inaccessible or throwing method is ignored, and a null webView, such as after the
     * render process is gone, makes the call do nothing.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null) {
            return;
        }
        try {
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        }
        catch (NoSuchMethodException e) {
            // Ignore the exception.
            // This most likely means we're running on an older Android API that doesn't support this operation.
        }
        catch (IllegalAccessException e) {
            // Ignore the exception.
        }
        catch (InvocationTargetException e) {
            // Ignore the exception.
        }
    }

    /**
     * Handles page events for the WebView. lastUrl records the last URL or URI it handled so that
     * a later about:blank can replay it.
     */
    final class PageWebViewClient extends WebViewClient {
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(final WebView view, RenderProcessGoneDetail detail) {
            // The crashed view can't be reused, so it is destroyed and the field is nulled; the
            // back key, the refresh item, onSaveInstanceState and invokeWebViewMethod all check
            // for null.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            // Returning true tells the WebView that the app has dealt with the renderer loss, so
            // the app process keeps running.
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that Retry and Refresh still point at the failed page
            // rather than at the placeholder loaded after an error.
            if (!url.equals("about:blank")) {
                reloadUrl = url;
            }
            // onCreateOptionsMenu reads this flag, so a menu built in the middle of a load still
            // shows the spinner.
            Html40541.this.pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Html40541.this.pageLoading = false;
            // Removing the action view replaces the ProgressBar set by startRefreshAnimation with
            // the normal refresh icon.
            if (Html40541.this.refreshItem != null) {
                 Html40541.this.refreshItem.setActionView(null);
            }
            // Writes cookies from the finished page to storage now instead of waiting for the next
            // periodic sync.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Clear the whole history to avoid back button issue on error page
                view.clearHistory();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and lastUrl takes that
            // value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {
            // On API 24 and later the WebView calls this overload; both overloads share the same
            // routing in handleUrl.
            return handleUrl(view, webResourceRequest.getUrl());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads reduce the error to its failing URL and pass it to
            // handleLoadError.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();

            handleLoadError(view, request.getUrl().toString());
        }

        /**
         * Only a failure of reloadUrl, the page itself, triggers recovery; a failing subresource
         * such as an image on page X, whose URL differs from X, is ignored here.
         */
        private void handleLoadError(final WebView view, String url) {
            // For reloading the page after an error
            if (reloadUrl != null && reloadUrl.equals(url)){
                // If the final page didn't load, then show the Retry dialog
                // Load the empty about:blank page into this webview otherwise it will continue generating
                // errors in the background.
                view.loadUrl("about:blank");

                // about:blank is still loaded, but no dialog is built for an activity that is
                // paused or finishing.
                if (!resumed || isFinishing()) {
                    return;
                }

                android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(Html40541.this);
                dlg.setTitle("No Internet connection");
                dlg.setMessage("Please check your connection and try again.");
                dlg.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // reloadUrl is read when Retry is clicked; because onPageStarted skips
                        // about:blank, it still names the page that failed.
                        if (reloadUrl != null) {
                            view.loadUrl(reloadUrl);
                        }
                    }
                });
                dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dlg.create().show();
            }
        }

        /**
         * Returns true when the URI has been consumed and the WebView must not load it, and false
         * to let the WebView load it. The checks run in order: app URIs, then tel, sms, mailto,
         * geo, market and vnd.youtube, then the openExternally branch, then the asset webkit URL,
         * then everything else.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlStr = uri.toString();

            // App URIs are opened through IntentUtils, and a toast shows the URI when that fails;
            // the URI is always consumed.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openUri(Html40541.this, uri)) {
                    Toast.makeText(Html40541.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Dials the number taken from the tel URI instead of loading it in the page.
                startIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                Uri workingUri = null;
                try {
                    // Start an Intent to open external application to open this URI
                    if (UriUtils.isWebUri(uri)) {
                        // Local URIs stay in the WebView.
                        lastUrl = urlStr;
                        return false;
                    }
                    workingUri = IntentFactory.toExternalUri(uri);
                    urlStr = workingUri.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), urlStr);
                    }
                    catch (ActivityNotFoundException ex) {
                        Toast.makeText(Html40541.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlStr;
                    return true;
                } catch (Exception ex) {
                    if (UriUtils.isWebUri(uri)){
                        Toast.makeText(Html40541.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (workingUri != null) {
                        Toast.makeText(Html40541.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(workingUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlStr;
                        return true;
                    }
                    else {
                        Toast.makeText(Html40541.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                }

                lastUrl = urlStr;
                return true;
            } else if ("file:///android_asset/webkit/".equals(urlStr)) {
                return false;
            } else {
                // Instead of showing a blank page, the last handled URL is replayed. For example,
                // if lastUrl is a tel URI the dialer opens again, and if it is an http page that
                // page is reloaded. Either way true keeps about:blank from being shown.
                if ("about:blank".equalsIgnoreCase(urlStr)) {
                    // Instead of showing the blank page, handle the last special URI again
                    // or reload the last URL.
                    Uri lastUri = Uri.parse(lastUrl);
                    String lastScheme = null;
                    boolean isSpecialScheme = false;
                    if (lastUri != null) {
                        lastScheme = lastUri.getScheme();
                        if ("andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme)) {
                            isSpecialScheme = true;
                        }
                    }

                    if (isSpecialScheme) {
                        // Reprocess this URI if it's one of the special schemes.
                        handleUrl(view, lastUri);
                    }
                    else {
                        // Otherwise reload the last URL in the WebView
                        view.loadUrl(lastUrl);
                    }

                    return true;
                }

                // An ordinary URL is remembered for a later about:blank replay and left to the
                // WebView to load.
                lastUrl = urlStr;
                return false;
            }
        }

        /**
         * Records the URI in lastUrl, then starts the intent built by IntentUtils for the scheme.
         * Any exception shows a toast and returns false.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                Html40541.this.startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(Html40541.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * lastUrl is set before the attempt, so a later about:blank can replay the URI even if no
         * app could handle it. An errorMsgResId of 0 skips the failure toast.
         */
        private boolean startIntent(String action, Uri uri, int errorMsgResId){
            lastUrl = uri.toString();
            try{
                Intent intent = new Intent(action, uri);
                Html40541.this.startActivity(intent);
                return true;
            }
            catch ( Exception ex ){
                if (errorMsgResId != 0) {
                    Toast.makeText(Html40541.this.getApplicationContext(), errorMsgResId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
    }

    /* for enabling javascript alert messages */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each quota overflow grants twice the estimated size; an estimate of 5 MB gives a 10
            // MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            // While geolocation is disabled, every origin is denied at once, and the false retain
            // flag keeps the WebView from storing that answer.
            if (!Html40541.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both the fine and the coarse permission must already be granted; if either is
            // missing, the callback is parked until the user answers.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40541.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                android.support.v4.content.ContextCompat.checkSelfPermission(Html40541.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission to GPS location info.  Request permission.

                Html40541.this.pendingGeoCallback = callback;
                Html40541.this.pendingGeoOrigin = origin;

                // With no rationale to show, the system dialog is requested directly, and its
                // result arrives in onRequestPermissionsResult with GEO_CALLBACK_CODE.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html40541.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Html40541.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Html40541.this, Html40541.locationPermissions, GEO_CALLBACK_CODE);
                    return;
                }

                // The user has previously denied the permission request but they should be presented
                // with an explanation of why we need the permission they previously denied.
                String msg = getString(R.string.location_permission_request);
                // OK goes on to the system permission request, while Cancel denies the parked
                // origin straight away.
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html40541.this, Html40541.locationPermissions, GEO_CALLBACK_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                Html40541.this.pendingGeoCallback.invoke(Html40541.this.pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or by tapping outside it counts as a denial, the
                // same as Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Html40541.this.pendingGeoCallback.invoke(Html40541.this.pendingGeoOrigin, false, false);
                    }
                };
                android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(Html40541.this);
                dlg.setMessage(msg).
                    setPositiveButton(android.R.string.ok, buttonListener).
                    setNegativeButton(android.R.string.cancel, buttonListener).
                    setOnCancelListener(cancelListener).
                    create().show();
                return;
            }

            // Approve permission to use location APIs.
            callback.invoke(origin, true, false);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into contentAdLayout after the base class has run its delayed ad
        // logic.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Html40541_activity_title);
    }

    protected String getActivityTypeForAnalytics(){
        return "HTML Archive";
    }

    @Override
    public String [] getParentClassNamesArray() {
        // Names of the classes that can act as this activity's parent, read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether a parent can be reached is decided by the shared static ParentChecker with the
        // "material" key.
        return navigationHelper.isReachable(this, "material");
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is resolved only once; a themeId that is already set is kept.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html40541_activity_title);

        // The CookieSyncManager instance must exist before onPageFinished, onPause and onResume
        // call getInstance.
        CookieSyncManager.createInstance(this);

        /* WebView Settings */
        webView = (WebView)findViewById(R.id.webView1);
        // ChromeClient is attached before any page loads, so JavaScript alerts and geolocation
        // prompts reach it.
        webView.setWebChromeClient(new ChromeClient());    // for enabling javascript alert messages
        // WebView geolocation is turned on only when the geolocationEnabled flag is set;
        // ChromeClient checks the same flag.
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are kept in the app's own private databases directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // On API 21 and later, mixed content and third-party cookies are allowed, since both are
        // blocked by default there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugins are switched on only for API levels above 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom works through the built-in controls while the on-screen zoom buttons stay
        // hidden; overview mode together with a wide viewport fits the page to the screen width.
        if (zoomEnabled) {
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
        }
        else {
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setUseWideViewPort(false);
        }
        // Downloads go to whichever app can view the MIME type, and if none can, the URL is handed
        // to IntentUtils.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });
        String pageName = "";

        Intent intent = this.getIntent();
        if (intent != null) {
            // The extra may be missing, in which case pageName is null and the default content
            // path below is taken.
            pageName = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }

        /* If html page name is specified then loading specified html page from html archive */
        if (pageName != null && !pageName.equals("")) {
            // The asset URL joins the folder and pageName with no separator added, so pageName has
            // to supply its own leading slash; for example, "/index.html" gives a URL ending in
            // Html40541/index.html.
            String archivesAssetsFolderName = "Html40541";

            /* asset path starts here, dont change */
            String url = "file:///android_asset/" + archivesAssetsFolderName + pageName;

            /* to load html page using web view */
            webView.loadUrl(url);
        } else {
            /*If page name is not specified, loading web view content */
            if (savedInstanceState != null) {
                // Restores the history saved by onSaveInstanceState, so recreation does not reload
                // the default content.
                webView.restoreState(savedInstanceState);
            }
            else {
                // With no saved state and no page name, the content held in the string resource is
                // loaded.
                webView.loadUrl(getString(R.string.Html40541_webview_content));
            }
        }
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The menu can be built after onPageStarted has already run, so the spinner is started
        // here if a load is still in progress.
        refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // if there is some history, then go back
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.refresh:
                if (this.webView != null) {
                    // reloadUrl is preferred because after an error the view holds about:blank,
                    // which reload() would simply reload.
                    if (this.reloadUrl != null) {
                        this.webView.loadUrl(this.reloadUrl);
                    }
                    else {
                        this.webView.reload();
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    public void onPause() {
        super.onPause();
        // Pauses the WebView through reflection, so the call does nothing when the method is not
        // available.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // After this point handleLoadError skips its dialog until onResume sets the flag again.
        this.resumed = false;
    }

    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or results that arrive with nothing parked, go to the
        // base class.
        if (requestCode != GEO_CALLBACK_CODE || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // This is our request code so this event is applicable.

        boolean granted = true;
        // An empty result array, which is what the system returns for an interrupted request,
        // counts as denied, and so does any entry that is not granted; for example, fine granted
        // and coarse denied gives false.
        if (grantResults.length > 0) {
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        else {
            granted = false;
        }

        // The WebView gets its answer with retain set to false, and the parked pair is cleared so
        // a stale callback can't be invoked twice.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the WebView history into the bundle that onCreate passes to restoreState.
            webView.saveState(outState);
        }
    }

    /**
     * Replaces the refresh icon with a ProgressBar until onPageFinished clears the action view;
     * nothing happens before the menu exists.
     */
    protected final void startRefreshAnimation() {
        if (Html40541.this.refreshItem != null) {
            Html40541.this.refreshItem.setActionView(new android.widget.ProgressBar(Html40541.this));
        }
    }
}
