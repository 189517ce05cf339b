/*
 * Shows a WebView screen whose content is either a bundled asset page, saved state or a default
 * URL string, with a refresh menu item, Back that walks page history, download hand-off and
 * location permission prompts. onCreate configures the WebView, cookies and two inner clients,
 * then picks what to load from an intent extra or the saved state. PermissionWebChromeClient
 * answers location prompts, parking the pending callback and origin in fields until
 * onRequestPermissionsResult resolves them under request code 1. LinkWebViewClient routes link
 * clicks by scheme either to other apps or into the WebView, and keeps currentUrl and pageLoading
 * up to date for the refresh item and error dialog. The pause and resume hooks forward to the
 * WebView and stop or start cookie syncing.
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

public class Html40495 extends AndromoActivity {
    /**
     * One static checker shared by every instance of this screen; isParentReachable asks it about
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * True between onResume and onPause; handleReceivedError shows its dialog only while this is
     * set.
     */
    private boolean resumed;
    WebView webView;
    private String currentUrl;
    /**
     * -1 means no theme resolved yet, so onCreate resolves it only once per instance.
     */
    int themeResId = -1;
    /**
     * Set in onCreateOptionsMenu and null before the menu exists, so every user checks for null
     * before touching it.
     */
    MenuItem refreshItem;
    private int lastRequestCode = -1;
    /**
     * Changes how handleUrlOverride routes sms, smsto and other non-web links. When false, sms
     * links go to launchIntentForUri; when true, they fall through to the external-link branch.
     */
    private boolean handleExternalLinks = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it so a menu
     * built during a load still shows the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and prompt handling; while false
     * every location prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches on.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Pending location prompt, stored only when the system permission must be asked first.
     * onRequestPermissionsResult answers it and resets both fields to null.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it. Reflection failures are
     * swallowed, so a missing method becomes a no-op. Nothing happens once webView is null, as
     * after onRenderProcessGone.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method webViewMethod = WebView.class.getMethod(methodName);
                webViewMethod.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Swaps the refresh item's icon for an indeterminate ProgressBar; onPageFinished restores it
     * by setting the action view back to null.
     */
    protected final void refreshMenuItem() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(Html40495.this));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40495_activity_title);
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
        // Delegates to the shared static checker with the "material" key.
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
        super.onCreate(savedInstanceState);
        if (this.themeResId == -1) {
            // ThemeResolver runs only while themeResId is still -1.
            this.themeResId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Html40495_activity_title);
        // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        // Location prompts from pages reach PermissionWebChromeClient, which consults
        // geolocationEnabled again before granting anything.
        this.webView.setWebChromeClient(new PermissionWebChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new LinkWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the runtime package name, for example "com.example.app" gives
        // "/data/data/com.example.app/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookies are set only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // Plugin state is set only on versions above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Every zoom and viewport switch follows zoomEnabled, while the on-screen zoom buttons
        // stay hidden either way, so zoom is by pinch only.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is offered to an app that handles the MIME type. If none is found, the URL is
        // passed to IntentUtils.openUrl.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent("android.intent.action.VIEW");
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html40495.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(Html40495.this.webView.getContext(), url);
                }
            }
        });
        // getStringExtra returns null when the extra is absent, so null and "" are treated the
        // same below.
        String navigationPage = "";
        Intent i = getIntent();
        if (i != null) {
            navigationPage = i.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }
        if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Html40495_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Html40495" + navigationPage);
        }
        // Fills contentAdLayout with a content ad; onDelayedAdLoad repeats the same call.
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adView, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The refresh item is captured here so page callbacks can change it later. If a load is
        // already running when the menu is built, the spinner appears at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            refreshMenuItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adView, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps back through WebView history first, and only leaves the activity when there
        // is no history.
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
        // Prefers currentUrl, the last non-blank page started, over reload(). After an error has
        // swapped in about:blank, this fetches the real page again. The press is consumed even
        // when webView is null.
        if (this.webView != null) {
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and clears resumed, mirroring onResume in
        // reverse.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked callback and origin is handled here; any other result
        // goes to super unchanged.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean granted = true;
        // Every entry must be granted for the origin to be allowed. An empty result array is
        // treated as a denial.
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
        } else {
            granted = false;
        }
        // The third argument false means the decision is not retained, so the next prompt asks
        // again. For example, grantResults {GRANTED, DENIED} gives granted false. Clearing both
        // fields makes a later result with no pending prompt go to super.
        this.geoCallback.invoke(this.geoOrigin, granted, false);
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView, restarts cookie syncing and sets resumed so error dialogs may be
        // shown.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Saves WebView history into the bundle; onCreate restores it only when no navigation
            // page extra is present.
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
        // Supplies the layout that holds webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    /**
     * Handles storage quota and location prompts for the WebView; it is inner, so it reads and
     * writes the activity's geolocation fields.
     */
    final class PermissionWebChromeClient extends WebChromeClient {
        private PermissionWebChromeClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        /**
         * Denies outright when geolocation is off and allows at once when both location
         * permissions are already held. Otherwise it parks the callback and origin, then either
         * explains with a dialog first or goes straight to the system request, whose answer
         * arrives in onRequestPermissionsResult.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Html40495.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40495.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html40495.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                Html40495.this.geoCallback = callback;
                Html40495.this.geoOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html40495.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html40495.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = Html40495.this.getString(R.string.location_permission_request);
                    android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // The negative dialog button denies the origin. The positive
                                // button goes on to the system permission request.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html40495.this.geoCallback.invoke(Html40495.this.geoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html40495.this, Html40495.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog without a button, for example with Back, denies the
                    // origin just like the negative button.
                    new android.support.v7.app.AlertDialog.Builder(Html40495.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            Html40495.this.geoCallback.invoke(Html40495.this.geoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                ActivityCompat.requestPermissions(Html40495.this, Html40495.locationPermissions, 1);
                return;
            }
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Intercepts navigation and load events. lastUrl remembers the most recent URL handled here,
     * so an about:blank that follows an app link can be re-dispatched.
     */
    final class LinkWebViewClient extends WebViewClient {
        String lastUrl = "";

        private LinkWebViewClient() {
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // The request-based variant used from API 24 passes the request's URL straight to
            // handleUrlOverride.
            return handleUrlOverride(webView, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is recorded and consumed, so the WebView loads nothing.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrlOverride(webView, Uri.parse(url));
        }

        /**
         * Destroys the crashed WebView and drops the reference. Returning true tells the system
         * the app dealt with it, and the null checks elsewhere then skip the WebView.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Html40495.this.webView != null) {
                Html40495.this.webView.destroy();
                Html40495.this.webView = null;
            }
            return true;
        }

        /**
         * Acts only when the failing URL is the page in currentUrl, so failed sub-resources are
         * ignored. The view is blanked, and the dialog is shown only while the activity is resumed
         * and not finishing. Retry reloads currentUrl, which about:blank never overwrites.
         */
        private void handleReceivedError(final WebView webView, String failingUrl) {
            if (Html40495.this.currentUrl != null && Html40495.this.currentUrl.equals(failingUrl)) {
                webView.loadUrl("about:blank");
                if (Html40495.this.resumed && !Html40495.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40495.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new android.content.DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (Html40495.this.currentUrl != null) {
                                webView.loadUrl(Html40495.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI in lastUrl before trying; any exception from building or starting the
         * intent shows a toast and returns false. Callers here ignore the result.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                Html40495.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html40495.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Records data in lastUrl first. An errorMessageResId of 0 suppresses the toast when no
         * activity can handle the intent.
         */
        private boolean startIntentWithFallback(String action, Uri data, int errorMessageResId) {
            this.lastUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                Html40495.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageResId != 0) {
                    Toast.makeText(Html40495.this.getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself and false when it should.
         * Branches are tried in order: app URIs, tel, sms and smsto when external handling is off,
         * mailto, geo, market, vnd.youtube, the external-link branch, the webkit asset URL,
         * about:blank, and finally in-view loading.
         */
        private boolean handleUrlOverride(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            // App URIs are handed to IntentUtils and consumed even when opening fails; the failure
            // only shows a toast with the display form of the URI.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openUri(Html40495.this, uri)) {
                    Context applicationContext = Html40495.this.getApplicationContext();
                    Html40495 activity = Html40495.this;
                    Object[] formatArgs = new Object[1];
                    formatArgs[0] = UriUtils.toDisplayString(uri);
                    Toast.makeText(applicationContext, activity.getString(R.string.failed_to_open_url, formatArgs), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The phone number is pulled out of the URI and rebuilt before going to the
                // dialer; a missing dialer shows dialer_not_available.
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html40495.this.handleExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else {
                if ("mailto".equals(scheme)) {
                    startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(scheme)) {
                    startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                } else if (Html40495.this.handleExternalLinks) {
                    Uri fallbackUri = null;
                    String fallbackString = null;
                    try {
                        if (UriUtils.isWebUri(uri)) {
                            this.lastUrl = uriString;
                            return false;
                        }
                        fallbackUri = IntentFactory.toExternalUri(uri);
                        fallbackString = fallbackUri.toString();
                        try {
                            IntentUtils.openUrl(webView.getContext(), fallbackString);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html40495.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = fallbackString;
                        return true;
                    } catch (Exception e2) {
                        Context applicationContext = Html40495.this.getApplicationContext();
                        Html40495 activity = Html40495.this;
                        Object[] formatArgs = new Object[1];
                        if (UriUtils.isWebUri(uri)) {
                            formatArgs[0] = UriUtils.formatForDisplay(UriUtils.toDisplayString(uri));
                        } else if (fallbackUri != null) {
                            formatArgs[0] = UriUtils.toDisplayString(fallbackUri);
                            Toast.makeText(applicationContext, activity.getString(R.string.failed_to_open_url, formatArgs), Toast.LENGTH_SHORT).show();
                            this.lastUrl = fallbackString;
                            return true;
                        } else {
                            formatArgs[0] = UriUtils.toDisplayString(uri);
                        }
                        Toast.makeText(applicationContext, activity.getString(R.string.failed_to_open_url, formatArgs), Toast.LENGTH_SHORT).show();
                        this.lastUrl = uriString;
                        return true;
                    }
                } else if ("file:///android_asset/webkit/".equals(uriString)) {
                    return false;
                } else {
                    // An about:blank load is replaced: if lastUrl had one of the listed app
                    // schemes, that URI is dispatched again through this method; otherwise lastUrl
                    // is loaded in the WebView.
                    if ("about:blank".equalsIgnoreCase(uriString)) {
                        boolean isAppScheme = false;
                        Uri lastUri = Uri.parse(this.lastUrl);
                        if (lastUri != null) {
                            scheme = lastUri.getScheme();
                            if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                                isAppScheme = true;
                            }
                            if (isAppScheme) {
                                handleUrlOverride(webView, lastUri);
                                return true;
                            }
                        }
                        webView.loadUrl(this.lastUrl);
                        return true;
                    }
                    // Any other URL is recorded and loaded by the WebView itself.
                    this.lastUrl = uriString;
                    return false;
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Both onReceivedError variants pass the failing URL string to handleReceivedError.
            handleReceivedError(webView, request.getUrl().toString());
        }

        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // The pre-API-23 callback supplies the failing URL directly.
            handleReceivedError(webView, failingUrl);
        }

        public final void onLoadResource(WebView webView, String url) {
        }

        /**
         * about:blank is not stored, so currentUrl keeps the real page for Retry and refresh.
         * Marking the load and showing the spinner lets the options menu match the page state.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                Html40495.this.currentUrl = url;
            }
            Html40495.this.pageLoading = true;
            Html40495.this.refreshMenuItem();
        }

        /**
         * Clears the loading flag and spinner and flushes cookies to storage. Clearing history
         * after about:blank leaves canGoBack false, so Back then leaves the activity rather than
         * stepping back to earlier pages.
         */
        public final void onPageFinished(WebView view, String url) {
            Html40495.this.pageLoading = false;
            if (Html40495.this.refreshItem != null) {
                Html40495.this.refreshItem.setActionView(null);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Returns the default response, so requests are fetched normally.
         */
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }
    }
}
