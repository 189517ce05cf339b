/*
 * Shows one page in an embedded WebView inside a toolbar activity. The start page is an asset page
 * named by an intent extra, the saved WebView state, or a default URL from resources.
 * PageWebViewClient tracks page start and finish to drive the refresh spinner and currentUrl. It
 * sends special link schemes to other apps through intents, and it replaces a failed current page
 * with about:blank and a retry dialog. ChromeClient grants storage quota and handles location
 * prompts, keeping the WebView callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it under request code 1. Lifecycle methods pause and resume
 * the WebView and cookie syncing, and save its history into the instance bundle.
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

public class Html40475 extends AndromoActivity {

    /**
     * Both location permissions are requested together under code 1, and access is granted only if
     * each entry in the result comes back granted.
     */
    private static final String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Shared by all instances; isParentReachable passes it this activity and the key "material".
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver only while it is still -1,
     * so a value set earlier is kept.
     */
    int themeResId = -1;

    WebView webView;
    /**
     * Last URL whose load started, skipping about:blank. Refresh and Retry reload it, and
     * handleLoadError reacts only to failures whose URL equals it, so errors reported for any
     * other URL leave the page alone.
     */
    private String currentUrl;
    MenuItem refreshItem;
    /**
     * True between onResume and onPause; while false, handleLoadError still blanks the failed page
     * but skips its dialog.
     */
    private boolean resumed;
    private int unusedState = -1;
    /**
     * When false, sms and smsto links go to startUriIntent and unmatched schemes reach the last
     * branch of handleUrlOverride. When true, sms links skip that branch, and unmatched non-web
     * schemes are opened outside the WebView.
     */
    private boolean externalSchemesEnabled = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * built mid-load still shows the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Read in onCreate to enable WebView geolocation and in ChromeClient to decide whether any
     * origin may be granted location; when false every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for five zoom and viewport settings in onCreate; the on-screen zoom buttons stay
     * hidden either way.
     */
    private boolean zoomEnabled = true;
    /**
     * Location callback and origin waiting on the system permission dialog; both are cleared after
     * the answer so the callback is invoked once.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection and swallows a missing
     * method or an exception thrown inside it. Does nothing once webView is null, as it is after
     * onRenderProcessGone.
     */
    @SuppressWarnings("SameParameterValue")
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                //noinspection JavaReflectionMemberAccess
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    /**
     * Replaces the refresh item with an indeterminate progress bar while a page loads;
     * onPageFinished restores it by clearing the action view. Does nothing before the options menu
     * exists.
     */
    @SuppressWarnings("WeakerAccess")
    protected final void refreshMenuItem() {
        if (refreshItem != null) {
           refreshItem.setActionView(new android.widget.ProgressBar(Html40475.this));
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40475_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeResId == -1) {
            themeResId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Html40475_activity_title);
        // onResume, onPause and onPageFinished all call CookieSyncManager.getInstance, which needs
        // createInstance to have run, so it is created here before any of them.
        CookieSyncManager.createInstance(this);
        // The view comes from the layout set in setContentView. Both clients are attached before
        // any load, so the first page already passes through them.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        // JavaScript, automatic window opening, database and DOM storage are switched on together,
        // with the database files kept under the app's own data directory built from the package
        // name.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // In compatibility mode some insecure content may load on secure pages.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // ECLAIR_MR1 is API 7, so plugins are turned on only from API 8.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is handed to any app that can VIEW the URL with its MIME type; if none is
        // found, IntentUtils.openUrl is tried with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent("android.intent.action.VIEW");
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html40475.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(Html40475.this.webView.getContext(), url);
                }
            }
        });
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }
        if (pageName == null || pageName.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html40475_webview_content));
            }
        } else {
            String pageUrl = "file:///android_asset/Html40475" + pageName;
            webView.loadUrl(pageUrl);
        }
        // The content ad goes into the same layout here and again from onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept so page callbacks can change its action view; if a load is already
        // running, the spinner goes on at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            refreshMenuItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and reaches the default key handling only when
        // there is none.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh loads currentUrl rather than calling reload, because after an error the WebView
        // shows about:blank, which currentUrl never holds. reload is used only before any page has
        // started. The item counts as handled even when webView is null.
        switch (item.getItemId()) {
            case R.id.refresh:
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

    public void onPause() {
        super.onPause();
        // Pausing through reflection means a missing method is ignored; cookie syncing stops
        // alongside it and resumed turns false.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    /**
     * Request code 1 matches the requestPermissions calls in ChromeClient. Access is granted only
     * if every result is granted; an empty result array counts as denied. The stored callback
     * is cleared so it is invoked once.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // With no pending callback, the result goes to the superclass as for any other
                // request code.
                if (this.geoCallback != null && this.geoOrigin != null) {
                    boolean granted = false;
                    if (grantResults.length > 0) {
                        granted = true;
                        int length = grantResults.length;
                        for (int index = 0; index < length; index++) {
                            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    this.geoCallback.invoke(this.geoOrigin, granted, false);
                    this.geoCallback = null;
                    this.geoOrigin = null;
                    return;
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    public void onResume() {
        super.onResume();
        // Mirrors onPause: the WebView resumes, cookie sync restarts, and resumed lets error
        // dialogs show again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // The saved WebView state is what onCreate restores when the activity is recreated
            // without a page extra.
            this.webView.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL the override logic dealt with, including ones sent to other apps. When the
         * WebView later asks for about:blank, this value decides whether to reopen it externally
         * or reload it.
         */
        String lastUrl = "";

        /**
         * Only a failure of currentUrl counts. The page is replaced by about:blank, which
         * onPageStarted won't record and onPageFinished clears from history. If the activity is
         * resumed and not finishing, a dialog then offers Retry, which reloads currentUrl.
         */
        private void handleLoadError(final WebView view, String url) {
            if (Html40475.this.currentUrl != null && Html40475.this.currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (!Html40475.this.resumed || Html40475.this.isFinishing()) {
                    return;
                }
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40475.this);

                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        if (Html40475.this.currentUrl != null) {
                            view.loadUrl(Html40475.this.currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        /**
         * Records the URI, then starts the intent IntentUtils builds from it and the original
         * scheme. Any failure shows a short toast and returns false, which the shown caller
         * ignores.
         */
        private boolean startUriIntent(Uri intentUri, String originalScheme) {
            this.lastUrl = intentUri.toString();
            try {
                Html40475.this.startActivity(IntentUtils.createIntent(intentUri, originalScheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Html40475.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same pattern with a plain action intent; a message id of zero suppresses the toast on
         * failure.
         */
        private boolean startActionIntent(String action, Uri uri, int errorMessageRef) {
            this.lastUrl = uri.toString();
            Intent intent;
            try {
                intent = new Intent(action, uri);
                Html40475.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageRef != 0) {
                    Toast.makeText(Html40475.this.getApplicationContext(), errorMessageRef, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the app deals with the URL itself and false to let the WebView load
         * it. Checks run in a fixed order: app URIs, tel, sms or smsto (only with
         * externalSchemesEnabled off), mailto, geo, market and vnd.youtube each leave through an
         * intent. After that, externalSchemesEnabled decides between opening the remaining schemes
         * externally and loading everything in place, with about:blank handled separately.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openUri(Html40475.this, uri)) {
                    Toast.makeText(Html40475.this.getApplicationContext(), Html40475.this.getString(R.string.failed_to_open_url, new Object[] {UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Only the phone number is passed to IntentFactory.buildUri, and a DIAL intent
                // opens the dialer with the number without placing the call.
                startActionIntent("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html40475.this.externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startActionIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startActionIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startActionIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActionIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html40475.this.externalSchemesEnabled) {
                // Declared outside the try so the error path below can tell whether conversion got
                // as far as building fallbackUri.
                Uri fallbackUri = null;
                String fallbackUrl = null;
                try {
                    // Web URIs load in the WebView; only other schemes are converted and opened
                    // externally.
                    if (UriUtils.isWebUri(uri)) {
                        this.lastUrl = urlString;
                        return false;
                    }
                    fallbackUri = IntentFactory.toExternalUri(uri);
                    try {
                        fallbackUrl = fallbackUri.toString();
                        try {
                            // A missing handler just shows a toast; the link is still consumed and
                            // lastUrl becomes the converted URL.
                            IntentUtils.openUrl(view.getContext(), fallbackUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html40475.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = fallbackUrl;
                        return true;
                    } catch (Exception e2) {
                        // fall through to the error toast below
                    }
                } catch (Exception e3) {
                    // fall through to the error toast below
                }
                // Reached only after an exception above. The toast names the web URI, the
                // converted URI if one was built, or the original URI, and in each case the link
                // is consumed.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(Html40475.this.getApplicationContext(), Html40475.this.getString(R.string.failed_to_open_url, new Object[] {UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                } else if (fallbackUri != null) {
                    Toast.makeText(Html40475.this.getApplicationContext(), Html40475.this.getString(R.string.failed_to_open_url, new Object[] {UriUtils.toDisplayString(fallbackUri)}), Toast.LENGTH_SHORT).show();
                    this.lastUrl = fallbackUrl;
                    return true;
                } else {
                    Toast.makeText(Html40475.this.getApplicationContext(), Html40475.this.getString(R.string.failed_to_open_url, new Object[] {UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = urlString;
                return true;
            } else {
                boolean handled = false;
                // The built-in webkit asset URL loads without changing lastUrl.
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                }
                // Every other URL except about:blank loads in place and becomes lastUrl.
                if (!"about:blank".equalsIgnoreCase(urlString)) {
                    this.lastUrl = urlString;
                    return false;
                }
                Uri lastUri = Uri.parse(this.lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        handled = true;
                    }
                }
                if (handled) {
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }
                return true;
            }
        }

        /**
         * Request-based variant for newer API levels; the string variant below handles older ones,
         * and both end in handleUrlOverride.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked and stored as lastUrl, so it never reaches Uri.parse.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Ends the loading state begun in onPageStarted and flushes cookies. History is cleared
         * after about:blank, so Back cannot return to a page that was replaced after an error.
         */
        public final void onPageFinished(WebView view, String url) {
            Html40475.this.pageLoading = false;
            if (Html40475.this.refreshItem != null) {
                Html40475.this.refreshItem.setActionView(null);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * The dead WebView is destroyed and nulled, and every later method that uses the field
         * checks for null. Returning true tells the system the crash was dealt with, so the app
         * process is not killed.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Html40475.this.webView != null) {
                Html40475.this.webView.destroy();
                Html40475.this.webView = null;
            }
            return true;
        }

        /**
         * about:blank is not recorded, so Refresh and Retry still aim at the real page that
         * failed.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                Html40475.this.currentUrl = url;
            }
            Html40475.this.pageLoading = true;
            Html40475.this.refreshMenuItem();
        }

        /**
         * The error code is read but not used; only the request URL reaches handleLoadError, the
         * same as in the older variant below.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }
    }

    final class ChromeClient extends WebChromeClient {
        ChromeClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each quota request is granted at twice the estimated size; for example, an estimate
            // of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        /**
         * With geolocationEnabled on, holding both location permissions grants the origin at once
         * without retaining the choice, since the last argument is false. Otherwise the callback
         * is stored, and a rationale dialog or the system request follows. With it off, the origin
         * is denied directly.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback cb) {
            if (Html40475.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40475.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html40475.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    cb.invoke(origin, true, false);
                    return;
                }
                Html40475.this.geoCallback = cb;
                Html40475.this.geoOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html40475.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html40475.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // The negative button denies the origin. The positive button starts the
                            // system request.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html40475.this.geoCallback.invoke(Html40475.this.geoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html40475.this, Html40475.locationPermissions, 1);
                                    return;
                                default:
                            }
                        }
                    };
                    // Dismissing the rationale dialog with Back also denies the origin, through
                    // the cancel listener.
                    new android.support.v7.app.AlertDialog.Builder(Html40475.this).setMessage(Html40475.this.getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, dialogOnClickListener).setNegativeButton(android.R.string.cancel, dialogOnClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            Html40475.this.geoCallback.invoke(Html40475.this.geoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                // No explanation is needed, so the system request starts at once; the answer
                // arrives in onRequestPermissionsResult under code 1.
                ActivityCompat.requestPermissions(Html40475.this, Html40475.locationPermissions, 1);
                return;
            }
            cb.invoke(origin, false, false);
        }
    }
}
