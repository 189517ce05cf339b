/*
 * Shows one in-app web page in a WebView and routes links, downloads and geolocation requests to
 * the rest of the device. onCreate configures the WebView and picks the first page from an intent
 * extra, saved state or a string resource, in that order. HtmlWebViewClient records the page being
 * loaded in homeUrl and the loading flag used by the refresh item, sends non-web schemes to other
 * apps, and offers a retry dialog when the home page fails. HtmlChromeClient parks a pending
 * geolocation callback in geoCallback and geoOrigin until onRequestPermissionsResult receives
 * request code 1. The lifecycle methods pause and resume the WebView and cookie sync and keep the
 * resumed flag that the error dialog checks.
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

public class Html40493 extends AndromoActivity {

    /**
     * Static, so every instance shares one checker; isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Set to null after the render process dies, which is why most methods check it before use.
     */
    WebView webView;
    MenuItem refreshItem;
    /**
     * URL of the last page whose load started, excluding about:blank; refresh reloads it and
     * connection errors are reported only for it.
     */
    private String homeUrl;
    /**
     * True between onResume and onPause; showConnectionError shows its dialog only while this is
     * set.
     */
    private boolean resumed;
    int themeResId = -1;

    /**
     * Finds a public no-argument WebView method by name through reflection and invokes it. A
     * missing method, an access failure or an exception thrown inside the method is swallowed, so
     * the call simply does nothing. A null webView is skipped as well.
     */
    private void callWebViewMethod(String methodName) {
        if (webView != null)
        {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignore) {
            }
        }
    }

    /**
     * Swaps the refresh item's icon for a spinner while a page loads; onPageFinished restores the
     * icon by setting the action view back to null.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
                refreshItem.setActionView(new android.widget.ProgressBar(Html40493.this));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40493_activity_title);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks the theme as not yet resolved, so it is resolved once per instance.
        if (themeResId == -1) {
            // The resolved id is kept in the field, so the resolver is not consulted again while
            // the field holds a value other than -1.
            themeResId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html40493_activity_title);

        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        // The view comes from the webview_main layout set in setContentView(); the cast assumes
        // webView1 is a WebView.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());
        
        // geolocationEnabled also gates HtmlChromeClient's prompt handler, so the two checks must
        // stay in agreement.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        
        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for package com.ElraRia it becomes
        // /data/data/com.ElraRia/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        
        // Mixed-content mode and the third-party cookie setting exist only from API 21, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives pinch zoom, overview mode and wide viewport together, while the
        // on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are passed with their URL and MIME type to any app that handles ACTION_VIEW;
        // if no app accepts that pair, the plain URL is opened through IntentUtils instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent launch = new Intent("android.intent.action.VIEW");
                launch.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(launch);
                } catch (ActivityNotFoundException ignore) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });
        
        // getStringExtra returns null when the extra is absent, so the check below guards against
        // both null and empty values.
        String startPage = "";
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            startPage = startingIntent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }
        
        if (startPage != null && !startPage.equals("")) {
            String startPageUrl = "file:///android_asset/Html40493".concat(String.valueOf(startPage));
            webView.loadUrl(startPageUrl);
        } else {
            // Saved WebView state is restored only when no start page was requested; otherwise the
            // URL in the content string resource is loaded.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html40493_webview_content));
            }
        }
        
        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // If a page began loading before the menu existed, updateRefreshItem had no item to
        // change, so the spinner is applied here.
        if (loading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks back through the WebView history and only falls through to the
        // activity when no earlier page remains.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh loads homeUrl rather than reloading, so after an error has replaced the page
        // with about:blank it returns to the page that failed; reload is used only when no page
        // has started yet.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        } else {
            if (webView != null) {
                if (homeUrl != null) {
                    webView.loadUrl(homeUrl);
                } else {
                    webView.reload();
                }
            }

            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused and cookie syncing is stopped before the error dialog is barred by
        // clearing resumed; onResume undoes these steps in the same order.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Pairs with restoreState in onCreate, which uses this bundle only when no start page
            // extra is given.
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
     * Both permissions are requested together with request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[]{
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION"
    };
    
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    private int extraState = -1;
    /**
     * When true, sms and smsto links fall through to the generic branch of shouldOverrideUri, and
     * non-web URIs are converted and opened in another app.
     */
    private boolean externalHandling = false;
    /**
     * Holds a geolocation request waiting on the runtime permission dialog; both fields are
     * cleared once its answer is delivered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        
        // Only results for request code 1 with a request still pending are handled here;
        // everything else goes to the base activity.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allowed = false;
            
            // allowed becomes true only when every entry is granted: {GRANTED, DENIED} stops at
            // the second entry with false, and an empty array, as from a cancelled request, leaves
            // false.
            if (grantResults.length > 0) {
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                    allowed = true;
                }
            }
            
            // The third argument false tells the WebView not to remember the decision for this
            // origin.
            geoCallback.invoke(geoOrigin, allowed, false);
            geoCallback = null;
            geoOrigin = null;
            
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    /**
     * lastUrl records the last URL this client routed, so an about:blank navigation can be sent
     * back to it.
     */
    final class HtmlWebViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Errors for URLs other than homeUrl, such as failing sub-resources, are ignored. The
         * failed page is swapped for about:blank, whose onPageFinished clears history, while
         * homeUrl keeps the failed URL because onPageStarted skips about:blank, so Retry loads the
         * same page again.
         */
        private void showConnectionError(final WebView view, final String url) {
            // Only display the connection error if loading the page failed.
            if (homeUrl != null && homeUrl.equals(url)) {
                view.loadUrl("about:blank");
                
                // Build an alert dialog asking the user to retry.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html40493.this);
                    alert.setTitle("No Internet connection");
                    alert.setMessage("Please check your connection and try again.");
                    alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            if (homeUrl != null) {
                                view.loadUrl(homeUrl);
                            }
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    alert.create().show();
                }
            }
        }
        
        /**
         * lastUrl is recorded before the launch is attempted; any exception from building or
         * starting the intent shows a toast and returns false.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            boolean result = false;
            try {
                Intent i = IntentUtils.createIntent(uri, scheme);
                startActivity(i);
                result = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return result;
        }
        
        /**
         * Returns true when the URI is handled here and the WebView must not load it, and false to
         * let the WebView load it. App URIs are checked first, then each special scheme in turn;
         * sms and smsto are claimed here only while externalHandling is off.
         */
        private boolean shouldOverrideUri(WebView view, Uri uri) {
            boolean result = false;
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openUri(Html40493.this, uri)) {
                    // Show error message.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                result = true;
            } else if ("tel".equals(scheme)) {
                launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                result = true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
                result = true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                result = true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                result = true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                result = true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                result = true;
            } else {
                if (externalHandling) {
                    String externalUrl = null;
                    Uri externalUri = null;

                    // Web URIs are recorded and left for the WebView to load, returning false;
                    // other URIs are converted and opened externally. Every failure path returns
                    // true, with a toast naming the most specific URI known at that point.
                    try {
                        if (UriUtils.isWebUri(uri)) {
                            lastUrl = url;
                        } else {
                            externalUri = IntentFactory.toExternalUri(uri);
                            externalUrl = externalUri.toString();

                            try {
                                IntentUtils.openUrl(view.getContext(), externalUrl);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }

                            lastUrl = externalUrl;
                            result = true;
                        }
                    } catch (Exception e) {
                        // Show error message.
                        if (UriUtils.isWebUri(uri)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                            result = true;
                        } else if (externalUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = externalUrl;
                            result = true;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                            result = true;
                        }
                    }
                } else if ("file:///android_asset/webkit/".equals(url)) {
                    // This exact asset URL is always left for the WebView to load.
                    result = false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // A navigation to about:blank is replaced by lastUrl: URIs with one of the
                    // listed schemes go through routing again so their app is launched, and
                    // anything else is loaded in the WebView. The blank page itself is blocked by
                    // returning true.
                    uri = Uri.parse(lastUrl);
                    if (uri != null) {
                        scheme = uri.getScheme();
                        boolean isSchemeAllowed = 
                                "andromo".equals(scheme)
                                || "tel".equals(scheme)
                                || "mailto".equals(scheme)
                                || "geo".equals(scheme)
                                || "market".equals(scheme)
                                || "vnd.youtube".equals(scheme)
                                || "sms".equals(scheme)
                                || "smsto".equals(scheme);

                        if (isSchemeAllowed) {
                            shouldOverrideUri(view, uri);
                        } else {
                            view.loadUrl(lastUrl);
                        }
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    result = true;
                } else {
                    lastUrl = url;
                }
            }
            
            return result;
        }
        
        /**
         * Works like launchUriIntent but builds a plain action-plus-data intent; a messageResId of
         * 0 suppresses the failure toast.
         */
        private boolean launchIntent(String action, Uri data, int messageResId) {
            lastUrl = data.toString();
            boolean result = false;
            try {
                Intent i = new Intent(action, data);
                startActivity(i);
                result = true;
            } catch (Exception e) {
                if (messageResId != 0) {
                    Toast.makeText(getApplicationContext(), messageResId, Toast.LENGTH_SHORT).show();
                }
            }

            return result;
        }
        
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            
            // The application will not crash if this result is true.
            return true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
        
            return shouldOverrideUri(view, uri);
        }
        
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;
            // A null or empty URL is recorded and blocked instead of being parsed.
            if (url != null && !url.equals("")) {
                result = shouldOverrideUri(view, Uri.parse(url));
            } else {
                lastUrl = url;
                result = true;
            }
            
            return result;
        }

        @Override
        @TargetApi(android.os.Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // Both error overloads pass the failing URL to showConnectionError, which filters it
            // against homeUrl.
            showConnectionError(view, request.getUrl().toString());
        }
        
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
            return;
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                homeUrl = url;
            }
            
            // Set the loading flag and update the Refresh button and Refresh action item.
            loading = true;
            updateRefreshItem();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Unset the loading flag and update the Refresh button and Refresh action item.
            loading = false;
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }
            
            // Cookies are flushed to storage after each page finishes loading.
            CookieSyncManager.getInstance().sync();
            
            if (url.equals("about:blank")) {
                // Clearing history here makes canGoBack false on the blank page, so the back key
                // leaves the activity instead of returning to the failed page.
                view.clearHistory();
            }
        }
    }

    final class HtmlChromeClient extends WebChromeClient {
        
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is set to twice the estimate: an estimate of 5 MB grants 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // We're not allowed to use geolocation.
                callback.invoke(origin, false, false);
                return;
            }
            
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40493.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(Html40493.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                
                // We're allowed to use geolocation and we've already been granted permission.
                callback.invoke(origin, true, false);
                return;
            }
            
            // Save the callback and the origin for when we receive permission.
            geoCallback = callback;
            geoOrigin = origin;
            
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Html40493.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(
                    Html40493.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                
                String msg = getString(R.string.location_permission_request);
                
                // OK starts the permission request, whose result completes geoCallback later;
                // Cancel denies at once.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Negative button, prevent this website from geolocating.
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Positive button, request necessary permission.
                                ActivityCompat.requestPermissions(Html40493.this, locationPermissions, 1);
                                break;
                            }
                        }
                    }
                };
                
                // Dismissing the rationale dialog without pressing a button denies the request,
                // just as Cancel does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Prevent this website from geolocating.
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };
                
                // Build the dialog.
                android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html40493.this);
                alert.setMessage(msg);
                alert.setPositiveButton(android.R.string.ok, listener);
                alert.setNegativeButton(android.R.string.cancel, listener);
                alert.setOnCancelListener(cancelListener);
                alert.create().show();

            } else {
                // Request permission to use geolocation.
                ActivityCompat.requestPermissions(Html40493.this, locationPermissions, 1);
            }
            
            return;
        }
    }
}
