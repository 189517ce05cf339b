/*
 * Hosts a WebView screen that loads a bundled asset page named by an intent extra, restores a
 * saved WebView state, or loads a default URL from a string resource. RedirectingWebViewClient
 * decides for each navigation whether the WebView loads it or an external app gets it. It also
 * tracks the current page and loading state for the refresh menu item and the retry dialog, and
 * uses about:blank as a placeholder after errors. PermissionChromeClient turns geolocation prompts
 * into Android runtime permission requests, keeping the prompt's callback and origin until
 * onRequestPermissionsResult answers them. The lifecycle methods pause and resume the WebView and
 * cookie syncing, and they flip the resumed flag that decides whether dialogs may be shown.
 */
package com.ElraRia;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Html40517 extends AndromoActivity {
    /**
     * Last URL whose load started, excluding about:blank; used to filter errors, and by Retry and
     * refresh to reload the real page.
     */
    private String currentUrl;
    /**
     * -1 means no theme chosen yet; onCreate then resolves one.
     */
    int themeResId = -1;
    private int navigationId = -1;

    /**
     * When true, sms and smsto links skip their own branch, and every URI not matched earlier goes
     * through the external-app branch of handleUrl.
     */
    private boolean externalAppsOnly = false;
    
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it because the menu
     * may be built after a load has already begun.
     */
    private boolean loading = false;

    /**
     * Gates both the WebView geolocation setting and prompt handling; while false, every prompt is
     * denied.
     */
    private boolean geolocationEnabled = false;
    
    /**
     * Drives the zoom, overview and wide-viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Prompt callback and origin held between requestPermissions and its result, then cleared; a
     * second prompt before the result overwrites them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Request code that onRequestPermissionsResult matches to route location results back to the
     * pending callback.
     */
    private static final int PERM_REQ_LOCATION = 1;

    /**
     * Fine and coarse location are requested together; access counts as granted only if every
     * result is granted.
     */
    private static String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * True between onResume and onPause; the retry dialog is shown only while it holds.
     */
    private boolean resumed;

    /**
     * May become null after the renderer process dies, so later users check it first.
     */
    WebView webView;

    /**
     * Null until the options menu is created, so the loading-state methods skip it until then.
     */
    MenuItem refreshItem;

    // Calls a no-argument WebView method by name, ignoring it if unavailable
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                // An InvocationTargetException is swallowed too, so an exception thrown inside the
                // WebView method is also silently ignored.
                method.invoke(webView);
            }
            catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Swaps the refresh icon for an indeterminate spinner; onPageFinished restores the icon by
     * clearing the action view.
     */
    protected final void showLoadingState() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(new android.widget.ProgressBar(Html40517.this));
        }
    }

    
    
    /**
     * Routes navigations and tracks page state. pendingUrl records the URL most recently handed
     * off or allowed to load, so a later about:blank navigation can replay it.
     */
    final class RedirectingWebViewClient extends WebViewClient {

        String pendingUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }
        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state, restores the refresh icon and flushes cookies to storage.
            loading = false;
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history once the blank placeholder has loaded leaves nothing to go back to,
            // so Back falls through to the activity instead of stepping through a failed page.
            if(url.equals("about:blank")){
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl pointing at the real page that Retry and
            // refresh should load.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            showLoadingState();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();

            // The failing request URL is compared with currentUrl in showRetryDialog, so failures
            // of other resources whose URL differs from the page are ignored.
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys and drops the dead WebView; returning true reports that the loss was
            // handled, so the system does not kill the app process.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and swallowed; returning true keeps the WebView from
            // loading anything.
            if (url == null || url.equals("")) {
                pendingUrl = url;
                return true;
            }

            final Uri uri = Uri.parse(url);

            return handleUrl(view, uri);
        }

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load. The
         * checks run in order: app URIs, tel, sms, mailto, geo, market and vnd.youtube, then the
         * external-only branch, then the asset and blank cases, then the default.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // If IntentUtils cannot open the URI, a toast shows its display form; either way the
            // WebView does not load it.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openUri(Html40517.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                pendingUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // Only the phone number is taken from the link and rebuilt into the dial URI.
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                final Uri dataUri = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432);
                launchIntentOrToast(Intent.ACTION_DIAL, dataUri, R.string.dialer_not_available);
                return true;
            }
            else if (!externalAppsOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                final Uri dataUri = IntentFactory.buildUri(uri, 5432);
                launchUri(dataUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                final Uri dataUri = IntentFactory.buildUri(uri, 5418);
                launchIntentOrToast(Intent.ACTION_VIEW, dataUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                final Uri dataUri = IntentFactory.buildUri(uri, 5418);
                launchIntentOrToast(Intent.ACTION_VIEW, dataUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                final Uri dataUri = IntentFactory.buildUri(uri, 5432);
                launchIntentOrToast(Intent.ACTION_VIEW, dataUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                final Uri dataUri = IntentFactory.buildUri(uri, 5383);
                launchIntentOrToast(Intent.ACTION_VIEW, dataUri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalAppsOnly) {
                Uri intentUri = null;
                String intentUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        pendingUrl = url;
                        return false;
                    }

                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), intentUrl);
                    }
                    catch (ActivityNotFoundException ane) {
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                
                    pendingUrl = intentUrl;
                    return true;
                }
                catch (Exception e) {
                    // fall through to the failure toast below
                }
                
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                            Toast.LENGTH_SHORT).show();
                }
                else if (intentUri != null) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)),
                            Toast.LENGTH_SHORT).show();
                    pendingUrl = intentUrl;
                    return true;
                }
                else {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                pendingUrl = url;
                return true;
            }

            // This bundled asset URL always loads inside the WebView.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                final Uri pendingUri = Uri.parse(pendingUrl);
                boolean handled = false;
                if (pendingUri != null) {
                    final String pendingScheme = pendingUri.getScheme();
                    handled = "andromo".equals(pendingScheme) ||
                                "tel".equals(pendingScheme) ||
                                "mailto".equals(pendingScheme) ||
                                "geo".equals(pendingScheme) ||
                                "market".equals(pendingScheme) ||
                                "vnd.youtube".equals(pendingScheme) ||
                                "sms".equals(pendingScheme) ||
                                "smsto".equals(pendingScheme);
                }
                if (handled) {
                    handleUrl(view, pendingUri);
                }
                else {
                    view.loadUrl(pendingUrl);
                }
                return true;
            }


            // Default case: remember the URL and let the WebView load it.
            pendingUrl = url;
            return false;
        }

        /**
         * pendingUrl is set before the attempt, so it is recorded even when no app handles the
         * intent. Any exception is caught, and a toastResId of 0 suppresses the toast.
         */
        private boolean launchIntentOrToast(final String action, final Uri dataUri, final int toastResId) {
            pendingUrl = dataUri.toString();
            try {
                final Intent intent = new Intent(action, dataUri);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                if (toastResId != 0) {
                    Toast.makeText(
                            getApplicationContext(),
                            toastResId,
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntentOrToast, but IntentUtils builds the intent from the URI and its scheme,
         * and the toast text is fixed.
         */
        private boolean launchUri(final Uri dataUri, final String scheme) {
            pendingUrl = dataUri.toString();
            try {
                final Intent intent = IntentUtils.createIntent(dataUri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(
                        getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private void showRetryDialog(final WebView view, final String failingUrl) {
            if (currentUrl == null || !currentUrl.equals(failingUrl)) {
                return;
            }

            // Replaces the WebView's error page with a blank one, which also clears history once
            // it finishes loading.
            view.loadUrl("about:blank");

            // Avoids opening a dialog window for an activity that is not in the foreground or is
            // closing.
            if (!resumed || isFinishing()) {
                return;
            }
            
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40517.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (currentUrl != null) {
                        // currentUrl still holds the failed page, because onPageStarted never
                        // stores about:blank.
                        view.loadUrl(currentUrl);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });

            final android.support.v7.app.AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    final class PermissionChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The final false means the decision is not remembered, so the next prompt from the
            // origin asks again.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // With both permissions already held, access is allowed at once, again without
            // remembering it.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40517.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html40517.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                callback.invoke(origin, true, false);
                return;
            }

            // Stored before any request so that onRequestPermissionsResult, or the dialog below,
            // can answer the prompt later.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // When the system asks for an explanation first, a dialog shows one: OK requests the
            // permissions, while Cancel or dismissing the dialog denies the prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html40517.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Html40517.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                final String message = getString(R.string.location_permission_request);

                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html40517.this, LOCATION_PERMISSIONS, PERM_REQ_LOCATION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };

                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40517.this);
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
            }
            else {
                ActivityCompat.requestPermissions(Html40517.this, LOCATION_PERMISSIONS, PERM_REQ_LOCATION);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolves a theme only if none was set before onCreate ran.
        if (themeResId == -1) {
            themeResId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html40517_activity_title);
        // Creates the CookieSyncManager instance that onResume, onPause and onPageFinished fetch
        // with getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PermissionChromeClient());

        // The WebView setting is enabled only together with the flag that PermissionChromeClient
        // checks.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new RedirectingWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookies are set only from Lollipop onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom works but the on-screen zoom buttons stay hidden; overview mode and the wide
        // viewport follow the same flag.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        webView.setDownloadListener(new DownloadListener() {

            // Downloads are offered to an app that views the URL with its MIME type; if none
            // exists, IntentUtils.openUrl opens the plain URL instead.
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try{
                    startActivity(i);
                } catch (ActivityNotFoundException e){
                    Context context = Html40517.this.webView.getContext();
                    IntentUtils.openUrl(context, url);
                }
            }
        });

        String pageFileName = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            pageFileName = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }

        if (pageFileName != null && !pageFileName.equals("")) {
            String fileUrl = "file:///android_asset/Html40517" + pageFileName;
            webView.loadUrl(fileUrl);
        } else if (savedInstanceState != null) {
            // Restores the back/forward list that onSaveInstanceState wrote, for example after a
            // configuration change.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html40517_webview_content));
        }

        
        // Loads the content ad now; onDelayedAdLoad repeats the same call later.
        AdLoader.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }
    
    @Override
    protected boolean isParentReachable() {
        // Uses the one static ParentChecker shared by all instances of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40517_activity_title);
    }
    
    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        // Fixed label sent to analytics for this screen type.
        return "HTML Archive";
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }
    
    @Override
    protected void setContentView(){
        setContentView(R.layout.webview_main);
    }
    
    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // If a page is already loading when the menu is built, the spinner is shown at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showLoadingState();
        }

        return super.onCreateOptionsMenu(menu);
    }

    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's history first; only when there is nothing to go back to does
        // the activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            case R.id.refresh:
                if (webView != null) {
                    // Reloading currentUrl rather than calling reload() brings back the real page
                    // after an error has left the blank placeholder showing; reload() is used only
                    // before any page has started.
                    if (currentUrl != null) {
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
        // Pauses the WebView, stops cookie syncing and clears resumed, so no retry dialog appears
        // while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERM_REQ_LOCATION:
                // An empty results array, as when the request is interrupted, counts as denied.
                // Otherwise every result must be granted, and the pending pair is cleared once
                // answered.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean granted = false;
                    if (grantResults.length > 0) {
                        granted = true;
                        for (final int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }

                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                }
                else {
                    // Without a pending prompt, the result is passed on to the base class.
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView and cookie syncing, and allows dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Stores the WebView's navigation state in the bundle that onCreate restores when no
            // asset page is named.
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
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();

        AdLoader.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
                
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
}
