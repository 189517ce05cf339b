/*
 * Hosts one WebView screen that shows bundled HTML assets or a configured start page, with a
 * toolbar, a content ad and a refresh menu item. onCreate configures the WebView and installs two
 * clients. NavigationWebViewClient routes links and handles load errors. PermissionWebChromeClient
 * answers database quota and geolocation requests. Both clients share the activity's fields:
 * pageUrl and loading track the current page for the refresh item, resumed gates the error dialog,
 * and geolocationCallback with geolocationOrigin carries a pending location prompt across the
 * runtime permission request to onRequestPermissionsResult.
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
import android.support.v7.app.AlertDialog;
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

public class Html40489 extends AndromoActivity {
    /**
     * Shared by every instance of the activity and used only to answer isParentReachable.
     */
    private static ParentChecker helper = new ParentChecker();
    /**
     * Last URL other than about:blank whose load started, set in onPageStarted; refresh reloads
     * it, and showRetryDialog compares failing URLs against it.
     */
    private String pageUrl;
    /**
     * Set in onCreate and set back to null when the render process dies, which is why most users
     * check it for null first.
     */
    WebView webView;
    /**
     * -1 means the theme is not yet resolved; onCreate fills it from ThemeResolver only in that
     * case.
     */
    int themeId = -1;
    private int savedIndex = -1;
    /**
     * Holds a geolocation prompt while the runtime permission request is outstanding; it is set
     * together with geolocationOrigin and cleared with it once the result arrives.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;
    /**
     * True between onPageStarted and onPageFinished, so onCreateOptionsMenu can show the spinner
     * if the menu is created mid-load.
     */
    private boolean loading = false;
    /**
     * Set in onResume and cleared in onPause; the retry dialog appears only while this is true.
     */
    private boolean resumed;
    MenuItem refreshItem;
    /**
     * When false, sms and smsto links go through launchIntentForUri; when true, any URI not
     * matched by an earlier scheme check reaches the external branch of handleUrlOverride.
     */
    private boolean externalSchemes = false;
    /**
     * When false, the WebView's geolocation setting stays off and every page prompt is denied at
     * once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Both are requested together, and the result handler allows location only if every entry is
     * granted.
     */
    private final static String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Calls a public no-argument WebView method by name through reflection. Reflection exceptions
     * are caught and ignored, so the call does nothing if the method cannot be found or invoked.
     * It also does nothing once webView is null.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class
                        .getMethod(name)
                        .invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()  {
        return this.getString(R.string.Html40489_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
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
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }
        
        setToolbarTitle(R.string.Html40489_activity_title);

        // Must run before CookieSyncManager.getInstance(), which onResume, onPause and
        // onPageFinished call.
        CookieSyncManager.createInstance(this);

        
        // The layout chosen in setContentView() must contain webView1; the listeners below reach
        // the view through this field.
        webView = (WebView)this.findViewById(R.id.webView1);
        webView.setWebChromeClient(new PermissionWebChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new NavigationWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases go to the app's private databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        
        webView.getSettings().setDomStorageEnabled(true);
        
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some HTTP content; this setting and the
            // third-party cookie switch are applied only from Lollipop on.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        // setting plugin enabled
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // set zoom controls
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons, while pinch zoom stays available whenever zoomEnabled
        // is true.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // The WebView does not save downloads itself; the URL goes to whatever app views that MIME
        // type, and if none exists it falls back to opening the plain URL.
        webView.setDownloadListener(new DownloadListener() {                        
            
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });        
        
        // Start page priority: the navigation extra first, then saved WebView state, then the
        // default URL resource.
        String navPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }                

        if ((navPage != null) && (!navPage.equals(""))) {        
            String url = "file:///android_asset/Html40489" + navPage;
            webView.loadUrl(url);

        } else {
            if (savedInstanceState != null) {
                // Reached only without a navigation extra, so an explicit page wins over restored
                // history.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html40489_webview_content));
            }
        }
        // Places an ad in the content area; onDelayedAdLoad repeats the same call later.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can swap its action view; it stays null until the menu is
        // created.
        refreshItem = menu.findItem(R.id.refresh);
        // A load may have started before the menu existed, so the spinner is applied now.
        if (loading) {
            refreshMenuItem();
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
        // Back first walks the WebView's history. The activity handles it only when there is no
        // earlier page or the WebView is gone.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }        
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // After an error the view shows about:blank, which pageUrl never records, so
                    // loading pageUrl returns to the failed page where reload() would reload the
                    // blank one.
                    if (pageUrl != null) {
                        webView.loadUrl(pageUrl);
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
    public void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing while the activity is out of the foreground;
        // onResume undoes both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the requests made by PermissionWebChromeClient. Any other code, or a
        // result with no pending prompt, goes to the superclass.
        if (requestCode == 1 && geolocationCallback != null && geolocationOrigin != null) {
            boolean allowed = false;
            // Allowed only if at least one result came back and every one is granted. For example,
            // {GRANTED, DENIED} gives false, and an empty array from an interrupted request also
            // gives false.
            if (grantResults.length > 0) {
                allowed = true;
                for(int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }
            // The third argument false means the answer is not retained, so the page can prompt
            // again on a later request.
            geolocationCallback.invoke(geolocationOrigin, allowed, false);
            geolocationCallback = null;
            geolocationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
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
            // Saves back/forward history so onCreate can restore it when no navigation extra is
            // present.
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

    /**
     * Decides for each link whether the WebView loads it or an outside app handles it. lastUrl
     * records the last URL it dealt with, so a later about:blank navigation can replay that URL.
     */
    final class NavigationWebViewClient extends WebViewClient {
        String lastUrl = "";
        
        /**
         * Acts only when the failing URL is the current page, so a failed sub-resource such as an
         * image is ignored. The page is replaced with about:blank, and the dialog is shown only
         * while resumed and not finishing. Retry reloads pageUrl.
         */
        private void showRetryDialog(final WebView view, final String url) {
            if (pageUrl != null && pageUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Html40489.this);
                    alertBuilder.setTitle("No Internet connection");
                    alertBuilder.setMessage("Please check your connection and try again.");
                    alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (pageUrl != null) {
                                view.loadUrl(pageUrl);
                            }
                        }
                    });
                    alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertBuilder.create().show();
                }
            }
        }
        
        /**
         * Starts an intent for the action and URI and returns whether the launch succeeded. On any
         * failure it shows the given message, unless the id is 0. lastUrl is updated first, even
         * when the launch fails.
         */
        private boolean launchIntentWithToast(String action, Uri uri, int failMessageResId) {
            lastUrl = uri.toString();
            final Intent intent = new Intent(action, uri);
            try {
                startActivity(intent);
            } catch (Exception e) {
                if (failMessageResId != 0) {
                    Toast.makeText(getApplicationContext(), failMessageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;                                        
        }
        
        /**
         * Works like launchIntentWithToast, but the intent comes from IntentUtils.createIntent for
         * the scheme and the failure message is fixed.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                final Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }
        
        /**
         * Returns true when it dealt with the URI itself, so the WebView must not load it, and
         * false when the WebView should load it. Checks run in order, so app URIs and tel, mailto,
         * geo, market and vnd.youtube links are handled before externalSchemes is consulted. The
         * launch helpers' results are ignored, so a link is consumed even when no app opens it.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openUri(Html40489.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();                    
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The dialer receives a URI built from the extracted phone number rather than the
                // original link.
                launchIntentWithToast(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalSchemes) {
                Uri externalUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    } else {
                        externalUri = IntentFactory.toExternalUri(uri);
                    }
                    final String externalUrl = externalUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    // The toast names the converted URI when conversion succeeded before the
                    // failure, and otherwise the original URI.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUri.toString();
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;                        
                    }                    
                }
            } else {
                // This one asset URL is always left for the WebView to load, without updating
                // lastUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // After a blank page, re-dispatch the last special-scheme link or reload the last page
                    Uri lastUri = Uri.parse(lastUrl);
                    // For example, a blank page after a tel: link relaunches the dial intent,
                    // while a blank page after an http page loads that page again. The recursive
                    // call ends because those schemes return before reaching this branch.
                    boolean restart = false;
                    if (lastUri != null) {
                        final String lastScheme = lastUri.getScheme();
                        restart = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);                                            
                    }
                    if (restart) {
                        handleUrlOverride(view, lastUri);                    
                    } else {
                        view.loadUrl(lastUrl);                    
                    }
                    return true;
                }
                // Any other link is remembered and loaded by the WebView itself.
                lastUrl = url;
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag and removes the spinner from the refresh item.
            loading = false;
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history here keeps Back from landing on the blank page shown after an
            // error.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is never recorded, so pageUrl keeps the real page for refresh and retry.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            loading = true;
            refreshMenuItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads pass the failing URL to showRetryDialog, which ignores URLs
            // other than the current page.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            final String failingUrl = request.getUrl().toString();
            showRetryDialog(view, failingUrl);
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys and drops the WebView. Returning true reports the crash as handled, so the
            // app process is not killed, and later callers then see a null webView.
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
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }                        

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: true stops the WebView from loading it, and
            // lastUrl takes that value.
            if ((url == null) || (url.equals(""))) {
                lastUrl = url;
                return true;
            } else {
                return handleUrlOverride(view, Uri.parse(url));
            }
        }
    }

    /**
     * Grants database quota requests and routes geolocation prompts through the runtime location
     * permissions.
     */
    final class PermissionWebChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuotaUsed, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB gets a 10 MB quota. The
            // current quota and the total already used are not consulted.
            long newQuota = (estimatedDatabaseSize * 2);
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // With both permissions already granted, the origin is allowed at once without the
            // answer being retained.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40489.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html40489.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Stored so that onRequestPermissionsResult, or the dialog listeners below, can
                // answer this prompt later.
                geolocationCallback = callback;
                geolocationOrigin = origin;
                // If neither permission needs a rationale, the system request is made directly.
                // Otherwise a dialog explains it first, and only OK leads to the request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html40489.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Html40489.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Html40489.this , LOCATION_PERMISSIONS , 1);
                } else {
                    final String question = getString(R.string.location_permission_request);                    
                    final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html40489.this , LOCATION_PERMISSIONS , 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel and dismissing the dialog both deny the prompt.
                                    geolocationCallback.invoke(geolocationOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            geolocationCallback.invoke(geolocationOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Html40489.this)
                        .setMessage(question)
                        .setPositiveButton(android.R.string.ok, dialogClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogClickListener)
                        .setOnCancelListener(cancelListener)
                        .create().show();                        
                }
            }
        }
    }

    /**
     * Replaces the refresh item with a progress spinner while a page loads; onPageFinished removes
     * it by clearing the action view.
     */
    protected final void refreshMenuItem() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(Html40489.this));
        }
    }
}
