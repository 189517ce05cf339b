/*
 * Shows one HTML page in a WebView. The page is a bundled asset named by an intent extra, a
 * restored saved state, or a URL from a string resource. WebChromeClientImpl grants storage quota
 * and turns page geolocation prompts into runtime permission requests; their answer returns
 * through onRequestPermissionsResult via the shared geoCallback and geoOrigin fields.
 * PageWebViewClient records lastUrl and pageLoading, which the refresh menu item and the
 * load-error dialog read, and sends non-web schemes to other apps. Lifecycle callbacks forward
 * pause and resume to the WebView by reflection and start or stop cookie syncing, while resumed
 * decides whether an error dialog may appear.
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
import java.lang.reflect.Method;

public class Html40514 extends AndromoActivity {

    // Menu
    private MenuItem refreshItem;
    
    /**
     * Null until onCreate finds the view, and set back to null once the render process is gone,
     * which is why every later use checks it first.
     */
    WebView webView = null;
    /**
     * -1 means no theme has been resolved yet; onCreate resolves it only in that case.
     */
    int themeId = -1;
    
    private int unusedCode = -1;
    /**
     * Private and never reassigned in this class, so handleUriOverride always takes the sms/smsto
     * branch and never reaches the openExternally branch.
     */
    private boolean openExternally = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
     * mid-load still shows the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Private and never reassigned here, so WebView geolocation stays off and every page prompt is
     * answered with a refusal.
     */
    private boolean geolocationEnabled = false;
    /**
     * Last URL a page started loading, skipping about:blank; refresh, Retry and the error match in
     * handleLoadError all rely on it.
     */
    private String lastUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this holds.
     */
    private boolean resumed;
    /**
     * Drives all four zoom-related settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /** Permissions stuff */
    private GeolocationPermissions.Callback geoCallback = null;
    /**
     * Set together with geoCallback while a permission request is pending, and cleared together
     * once it has been answered.
     */
    private String geoOrigin = null;
    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private final static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    
    /** Decides whether the parent activity can be reached. */
    private static ParentChecker reachabilityChecker = new ParentChecker();
    
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps any theme already chosen and resolves one only on the first pass.
        if (themeId == -1) themeId = ThemeResolver.resolve(this);

        // Set the action bar title
        setToolbarTitle(R.string.Html40514_activity_title);

        // Manage cookies
        CookieSyncManager.createInstance(this);

        
        // **************
        // Configure the WebView
        // **************
        webView = (WebView) findViewById(R.id.webView1);

        // The WebView itself comes from the webview_main layout set in setContentView, so that
        // layout must contain webView1.
        webView.setWebChromeClient(new WebChromeClientImpl());
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        
        // All navigation decisions, load errors and the refresh spinner go through this client.
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        
        // Enable database
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the path from the package name, e.g. package com.ElraRia gives
        // /data/data/com.ElraRia/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        
        // Enable HTML5 Local Storage
        webView.getSettings().setDomStorageEnabled(true);
        
        // Allow all cookies
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookie control exist only from API 21, so older
        // devices skip both calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is set only on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // Zoom settings
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while pinch zoom still follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        // With overview mode and wide viewport on, pages are laid out at their viewport width and
        // zoomed out to fit the screen.
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Enable downloads
        webView.setDownloadListener(new DownloadListener() {
            // Asks any installed app to view the downloaded URL with its MIME type; only when no
            // activity matches does it fall back to IntentUtils.openUrl.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app handles the download, so open the URL externally
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Load the app's URL
        String navigationPage = "";
        // The extra may be absent, leaving navigationPage null, which the check below treats like
        // an empty string.
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String localUrl = "file:///android_asset/Html40514" + navigationPage;
                webView.loadUrl(localUrl);
        } else {
            if (savedInstanceState != null) {
                // Reached only without an extra, so an explicit page always wins over restored
                // history.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html40514_webview_content));
            }
        }
        
        // Finally load the advertisement in the appropriate view
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void setContentView() {
        // The layout must also hold contentAdLayout, which onCreate and onDelayedAdLoad fill.
        setContentView(R.layout.webview_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the single static checker shared by all instances, passing the key
        // "material".
        return reachabilityChecker.isReachable(this, "material");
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40514_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }
    
    @Override
    public void onBackPressed() {
        // Back presses that reach here go straight to the default behaviour; WebView history is
        // handled earlier in onKeyDown, which consumes the key whenever it can go back.
        super.onBackPressed();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can later swap the icon for a spinner and back.
        refreshItem = menu.findItem(R.id.refresh);
        // A load that started before the menu existed would otherwise leave the plain icon
        // showing.
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected final void updateRefreshItem() {
        // Replaces the refresh icon with an indeterminate ProgressBar; onPageFinished clears it by
        // setting the action view to null. Before the menu exists this does nothing.
        if (refreshItem != null) refreshItem.setActionView(new android.widget.ProgressBar(Html40514.this));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same container and placement used in onCreate.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Take care of calling this method on any Activity that contains a WebView so it handles Back presses by navigating its history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            // Returning true consumes the key, so onBackPressed is not called for it.
            webView.goBack();
            return true;
        }

        // If it wasn't the Back key or there's no web page history, bubble up to the default system behavior
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case (R.id.refresh): {
                if (webView != null) {
                    // lastUrl is preferred because after a load error the view shows about:blank,
                    // and reload would only reload that blank page.
                    if (lastUrl != null) {
                        webView.loadUrl(lastUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            }
            default: return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onPause () {
        super.onPause();
        // Calls WebView.onPause by name; if the lookup or the call fails, the exception is
        // swallowed and the method does nothing.
        invokeWebViewMethod("onPause");
        // Relies on the CookieSyncManager instance created in onCreate, as do onResume and
        // onPageFinished.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }
    
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // Make sure it's our original GPS requestCode and that we have a Callback and an origin String
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // Starts true and is cleared by the first non-granted entry, e.g. [GRANTED, DENIED]
            // ends false. An empty array counts as refusal.
            boolean allAllowed = true;
            // See if the user allowed all of the specific ones
            if (grantResults.length > 0) {
                for (int permission : grantResults) {
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        allAllowed = false;
                        break;
                    }
                }
            } else {
                // Or in case it got cancelled, we still need to let the web view know the user didn't allow the location fetching
                allAllowed = false;
            }
            // The third argument false means the WebView does not remember the answer, so the page
            // is asked again next time.
            geoCallback.invoke(geoOrigin, allAllowed, false);
            // Cleared so a later result for code 1 cannot reuse a callback that has already been
            // answered.
            geoCallback = null;
            geoOrigin = null;
            
            // We found and handled our specific permissions int code
            return;
        }
        // Any other request code, or code 1 with no pending callback, goes to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    @Override
    public void onResume () {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        // Marks the activity visible again so load errors may show their dialog.
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Stores the back/forward list that onCreate restores when no navigation extra is given.
        if (webView != null) webView.saveState(state);
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on the current view; with
     * no view it does nothing, and lookup or call failures are ignored.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                final Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // No such method, or an error.. Through this route, it's not critical, so just ignore
            }
        }
    }

    // *******************************************************************************
    // Helper classes
    // *******************************************************************************
    
    final class WebChromeClientImpl extends WebChromeClient {
        /**
         * Grants twice the estimated size, e.g. an estimate of 5 MB raises the quota to 10 MB.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Pages are allowed location only when both fine and coarse permission are already
            // granted or are granted after asking.
            if (geolocationEnabled) {
                // Check if we already have access (and let the page know if so)
                if (ContextCompat.checkSelfPermission(Html40514.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html40514.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Answers at once without retaining, so the next prompt checks the permissions
                    // again.
                    callback.invoke(origin, true, false);
                } else {
                    // Request access and keep the callback and origin around
                    geoCallback = callback;
                    // Stored so onRequestPermissionsResult or the rationale dialog can answer the
                    // page later.
                    geoOrigin = origin;
                    
                    // Check if we need to display a rationale
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html40514.this, Manifest.permission.ACCESS_FINE_LOCATION) || 
                            ActivityCompat.shouldShowRequestPermissionRationale(Html40514.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // The rationale is shown first when the system reports that either
                        // permission needs one.
                        String message = getString(R.string.location_permission_request);
                        
                        // One listener serves both buttons; which tells them apart.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Refusal answers the page directly, without requesting the
                                    // permissions.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Mark the location permission as refused
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    }
                                    // After the explanation, the permissions are requested with
                                    // the same code 1, so the result reaches
                                    // onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // After the rationale, let's try again
                                        ActivityCompat.requestPermissions(Html40514.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog by back or an outside tap counts as refusal.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface di) {
                                // Mark the location permission as refused
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html40514.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // No rationale so just ask for permission
                        ActivityCompat.requestPermissions(Html40514.this, locationPermissions, 1);
                    }
                }
            } else {
                // No location permission was configured, so simply deny it
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Handles page loading, load errors and links that should open in other apps.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL that a navigation decision recorded; the about:blank branch of
         * handleUriOverride navigates back to it. Starts empty.
         */
        String lastRequestedUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // When this is the blank page from handleLoadError, the history clear below makes
            // canGoBack false, so Back leaves the activity instead of returning to the failed
            // page.
            pageLoading = false;
            
            // Restores the plain refresh icon by dropping the spinner view.
            if (refreshItem != null) refreshItem.setActionView(null);
            
            // Save cookies
            CookieSyncManager.getInstance().sync();
            
            // If we're on the blank page, clear the history entry
            if (url.equals("about:blank")) view.clearHistory();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // If we're not on the blank page, keep this URL saved
            if (!url.equals("about:blank")) lastUrl = url;
            
            // Setting lastUrl only for non-blank pages keeps refresh and Retry aimed at the real
            // page rather than the error placeholder.
            pageLoading = true;
            updateRefreshItem();
        }
        
        /**
         * Older error callback; it and the request-based overload both route into handleLoadError.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Determine if we could be without Internet
            handleLoadError(view, failingUrl);
        }
        
        /**
         * Request-based overload; it passes the URL as a string so the match against lastUrl works
         * the same as in the older callback.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            
            // Determine if we could be without Internet
            handleLoadError(view, request.getUrl().toString());
        }
        
        private void handleLoadError(final WebView view, String failingUrl) {
            // Only handle errors for the page that was last started
            if (lastUrl != null && lastUrl.equals(failingUrl)) {
                // Navigate to about:blank
                view.loadUrl("about:blank");
                // The page still switches to about:blank, but the dialog is shown only while the
                // activity is in front and not closing.
                if (resumed && !isFinishing()) {
                    // Show dialog
                    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html40514.this);
                    dialogBuilder.setTitle("No Internet connection");
                    dialogBuilder.setMessage("Please check your connection and try again.");
                    dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        // Retry loads lastUrl, which still holds the real page because about:blank
                        // is never stored there.
                        public void onClick(DialogInterface dialog, int which) {
                            // Try loading again
                            if (lastUrl != null) view.loadUrl(lastUrl);
                        }
                    });
                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only closes the dialog and leaves the blank page showing.
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.create().show();
                }
            }
        }
        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Every request is passed through unchanged.
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Newer overload; it forwards to the same handler as the string overload.
            return handleUriOverride(view, uri);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is cancelled without any lookup.
            if (url != null && !url.equals("")) {
                return handleUriOverride(view, Uri.parse(url));
            } else {
                // Cancel anything we get with a blank URL
                lastRequestedUrl = url;
                return true;
            }
        }

        /**
         * Returns true when the navigation was handled here and the WebView must not load it, and
         * false to let the WebView load it. The checks run in order: app URIs, phone, messaging
         * and other app schemes, the openExternally path, the asset directory, about:blank, then
         * plain pages.
         */
        private boolean handleUriOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // URIs that UriUtils.isAppUri accepts go to IntentUtils.openUri; a false result shows
            // a toast with the URI's display form.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openUri(Html40514.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastRequestedUrl = uri.toString();
                return true;
            }
            // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
            if ("tel".equals(scheme)) {
                launchIntentForUri(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Returns true even when no app is found, so the WebView never tries to load an
                // sms or smsto URI.
                launchExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // This and the following scheme branches open ACTION_VIEW and show a
                // scheme-specific toast when no activity matches; each returns true whether or not
                // the launch works.
                launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                // Kept outside the try so the failure handling below can report the converted URI
                // if conversion worked.
                Uri intentUri = null;
                String intentUrl = null;
                try {
                    // If this is a URL the web view can load, let it try
                    if (UriUtils.isWebUri(uri)) {
                        // Web URIs are recorded and left for the WebView to load.
                        lastRequestedUrl = url;
                        return false;
                    }
                    
                    // Other URIs are converted, opened through IntentUtils.openUrl, and reported
                    // by toast when no activity handles them.
                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();
                    
                    try {
                        IntentUtils.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastRequestedUrl = intentUrl;
                    return true;
                } catch (Exception x) {
                    // Ignore
                }
                
                // No app found to open URI (don't allow in web view)
                if (UriUtils.isWebUri(uri)) {
                    // Reached only when something in the try block threw; web URIs get a toast
                    // with their formatted display string.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else {
                    // If the conversion worked before the failure, the converted URI is the one
                    // reported and recorded.
                    if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                        lastRequestedUrl = intentUrl;
                        return true;
                    }
                    
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                
                // Recorded before cancelling, so later about:blank handling sees this URL.
                lastRequestedUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // The exact asset webkit directory URL is loaded in the view.
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Check if we have a last requested URL to navigate to
                Uri lastRequestedUri = Uri.parse(lastRequestedUrl);
                String lastRequestedScheme = null;
                if (lastRequestedUri != null) lastRequestedScheme = lastRequestedUri.getScheme();
                // The listed schemes mirror the app branches above, e.g. a recorded geo URI is
                // dispatched again through this method instead of being loaded as a page. That
                // second call cannot return here, since about is not in the list.
                boolean appScheme = "andromo".equals(lastRequestedScheme) || "tel".equals(lastRequestedScheme) || "mailto".equals(lastRequestedScheme) || "geo".equals(lastRequestedScheme) || "market".equals(lastRequestedScheme) || "vnd.youtube".equals(lastRequestedScheme) || "sms".equals(lastRequestedScheme) || "smsto".equals(lastRequestedScheme);
                if (appScheme) {
                    // Navigate as app intent
                    handleUriOverride(view, lastRequestedUri);
                } else {
                    // Navigate to the last requested URL
                    view.loadUrl(lastRequestedUrl);
                }
                
                // Prevent about:blank from in-app navigation
                return true;
            }
            
            // Navigate to the web page
            lastRequestedUrl = url;
            // Any other URL is recorded and loaded by the WebView itself.
            return false;
        }
        
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroy the WebView and report the crash as handled
            if (webView != null) {
                // Destroying and clearing the field makes every later null check skip the dead
                // view. Returning true tells the system the crash was handled, so the app process
                // keeps running.
                webView.destroy();
                webView = null;
            }
            
            return true;
        }

        private boolean launchIntentForUri(String action, Uri uri, int errorMessageResId) {
            // Recorded before the launch, so the about:blank branch can dispatch it again even if
            // the launch fails.
            lastRequestedUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception x) {
                // A resource id of 0 suppresses the toast.
                if (errorMessageResId != 0) Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        
        private boolean launchExternalIntent(final Uri uri, final String scheme) {
            // Unlike launchIntentForUri, the intent comes from IntentUtils.createIntent, which
            // receives the scheme as well as the URI.
            lastRequestedUrl = uri.toString();
            try {
                final Intent i = IntentUtils.createIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception x) {
                // Any failure to build or start the intent shows the generic "no app found"
                // message.
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }
}
