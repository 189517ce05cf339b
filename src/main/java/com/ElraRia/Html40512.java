/*
 * Hosts one WebView screen that loads either a bundled asset page or a start URL from resources,
 * tracks the page being loaded, and sends links with special schemes to other apps. onCreate sets
 * up the WebView with the ChromeViewClient and PageViewClient inner classes, which share the
 * activity's fields. Page callbacks write currentUrl and loading, and the refresh menu reads them.
 * While a location permission request is open, a geolocation callback and its origin wait in
 * fields until onRequestPermissionsResult answers them. PageViewClient.handleUrl decides for each
 * link whether the WebView loads it or an intent handles it.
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

public class Html40512 extends AndromoActivity {
    /**
     * Both location permissions are requested together with request code 1, and the grant counts
     * only if every returned result is granted.
     */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Shared by all instances; isParentReachable queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Assigned in onCreate and set to null by onRenderProcessGone, so the lifecycle, key and menu
     * handlers check for null before using it.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so updateRefreshButton and onPageFinished skip it
     * before the menu exists.
     */
    MenuItem refreshItem;

    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
     */
    private boolean resumed;

    /**
     * -1 means not yet resolved; onCreate asks ThemeResolver only in that case.
     */
    int themeId = -1;
    private int pendingState = -1;
    /**
     * When true, handleUrl keeps web URIs in the WebView and sends other unmatched links to a
     * browser, and the sms/smsto branch is skipped.
     */
    private boolean externalOpenMode = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built during a load can show
     * the spinner at once.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting and the prompt handler; while false, every site
     * prompt is denied immediately.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for five zoom and viewport settings applied together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's answer callback while a permission request or rationale dialog is open;
     * onRequestPermissionsResult invokes it and then clears it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Last URL passed to onPageStarted other than about:blank; refresh and the error dialog's
     * Retry reload it, and handleLoadError reacts only to failures of this URL.
     */
    private String currentUrl;

    /**
     * Calls a public no-argument WebView method by name through reflection, which lets onPause and
     * onResume be forwarded without referencing the method directly. A missing method, an access
     * failure or an exception thrown by the method is swallowed, so the call just does nothing. It
     * also does nothing when webView is null after the render process is lost.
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
            // ignore
        }
        catch (IllegalAccessException e) {
            // ignore
        }
        catch (InvocationTargetException e) {
            // ignore
        }
    }

    /**
     * Swaps the refresh action for an indeterminate progress bar while a page loads;
     * onPageFinished restores the button by clearing the action view.
     */
    protected final void updateRefreshButton() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(Html40512.this));
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40512_activity_title);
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

        // The theme is resolved only once per instance, on the first onCreate where themeId is
        // still -1.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html40512_activity_title);

        // CookieSyncManager.getInstance is used later in onPause, onResume and onPageFinished, so
        // the instance is created here first.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeViewClient());
        // Geolocation is enabled on the WebView only when the flag is set; otherwise the prompt
        // handler denies requests anyway.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases go under the app's private databases folder, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookies exist only from Lollipop on, so older devices
        // skip both calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // The plugin setting is applied only on API levels above Eclair MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden in every case; with zoomEnabled, pinch zoom still
        // works through the built-in controls.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that can view the URL with its MIME type; if no such
        // app exists, IntentUtils.openUrl receives the raw URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException ane) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Html40512" + navigationPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html40512_webview_content));
        }

        // The content banner is requested here and again in onDelayedAdLoad, both into the same
        // layout.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // If a page is already loading when the menu is built, the spinner replaces the refresh
        // button straight away.
        if (loading) {
            updateRefreshButton();
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the banner ad directly
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back first walks the WebView's page history and leaves the activity only when there is none
     * or the WebView is gone.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Reloading currentUrl instead of calling reload() matters after an error:
            // handleLoadError swaps the page for about:blank, but onPageStarted does not record
            // about:blank, so currentUrl still holds the failed page. reload() is used only when
            // no page has started yet.
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                    else {
                        webView.reload();
                    }
                }
                // The refresh item is consumed even when webView is null.
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pausing mirrors onResume: forward to the WebView, stop cookie syncing, and mark the screen
     * as not resumed so error dialogs are suppressed.
     */
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the request code used by ChromeViewClient; the result is handled here only
        // while a site's geolocation prompt is still waiting.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
        {
            boolean permissionGranted = false;
            // An empty result array, as from an interrupted request, counts as a denial; otherwise
            // every entry must be granted, so [GRANTED, DENIED] gives false.
            if (grantResults.length > 0) {
                permissionGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
            }
            // The last argument false tells the WebView not to remember this decision for the
            // origin.
            pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
            // Clearing the pending pair means a later code-1 result with no waiting prompt goes to
            // super instead.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else
            // Just pass to super
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Restarts the WebView and cookie syncing and lets handleLoadError show its dialog again.
     */
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the state of the WebView
        if (webView != null) {
            // Pairs with restoreState in onCreate, which is used only when no navigation extra was
            // supplied.
            webView.saveState(outState);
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

    /**
     * Handles browser-level requests from pages: storage quota growth and geolocation prompts,
     * which may be answered later through the activity's pending fields.
     */
    final class ChromeViewClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // The site is allowed at once only if both fine and coarse location are already
            // granted.
            if (ContextCompat.checkSelfPermission(Html40512.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html40512.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Saved before any dialog or request so the dialog listeners or
                // onRequestPermissionsResult can answer the site later.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // When the system asks for a rationale for either permission, a dialog explains
                // first: OK requests both permissions, while Cancel or dismissing the dialog
                // denies the site.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html40512.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html40512.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String rationale = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html40512.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Html40512.this)
                            .setMessage(rationale)
                            .setPositiveButton(android.R.string.ok, buttonListener)
                            .setNegativeButton(android.R.string.cancel, buttonListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                } else {
                    // No rationale is needed, so the permissions are requested directly and
                    // answered in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Html40512.this, locationPermissions, 1);
                }
            }
        }
    }

    /**
     * Watches page loads to keep currentUrl, loading and the refresh button in step, turns load
     * failures into a blank page plus retry dialog, and routes links through handleUrl.
     */
    final class PageViewClient extends WebViewClient {


        /**
         * Older error callback; both overloads use handleLoadError so behaviour matches across API
         * levels.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed so the WebView loads nothing, and it is recorded as
            // the last URL.
            if (url == null || url.equals("")) {
                lastLoadedUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // about:blank is left out so the error placeholder never replaces the URL that Retry
            // and refresh need.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            updateRefreshButton();

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history once the blank placeholder finishes makes canGoBack false, so Back
            // leaves the activity instead of returning to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The crashed WebView is destroyed and dropped, and returning true tells the system
            // the app handled the lost renderer so the process is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true; // The app continues executing.
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        /**
         * Reacts only when the failing URL equals currentUrl, so failures of other URLs are
         * ignored. The page is replaced with about:blank, and the dialog appears only while
         * resumed and not finishing, which keeps it off a paused or closing activity. Retry
         * reloads currentUrl, still the failed URL because onPageStarted skips about:blank.
         */
        private void handleLoadError(final WebView view, final String failingUrl) {
            // Only handle errors for the current page
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Html40512.this);
                    alertBuilder.setTitle("No Internet connection");
                    alertBuilder.setMessage("Please check your connection and try again.");
                    alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    alertBuilder.create().show();
                }
            }
        }

        /**
         * Last URL routed or handed off by handleUrl; an about:blank navigation replays it.
         */
        String lastLoadedUrl = "";

        /**
         * Checks run in a fixed order: app URIs, tel, sms/smsto (unless externalOpenMode), mailto,
         * geo, market, vnd.youtube, then the externalOpenMode handling, the webkit asset page,
         * about:blank replay, and finally the default. Returning true stops the WebView from
         * loading the URL; false lets it load. Every path that hands the link off records
         * lastLoadedUrl first or after.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriStr = uri.toString();

            if (UriUtils.isAppUri(uri)) {
                boolean opened = IntentUtils.openUri(Html40512.this, uri);
                if (!opened) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The phone number taken from the URI is opened in the dialer rather than called.
                startIntentAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            if (!externalOpenMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openUriIntent(
                        IntentFactory.buildUri(uri, 5432),
                        scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In externalOpenMode a valid URI stays in the WebView. Anything else is converted
            // with toExternalUri and opened in a browser. Any exception during conversion falls
            // through to the toast selection below.
            if (externalOpenMode) {
                // Declared outside the try so the fallback below can tell whether conversion
                // reached altUri. If toExternalUri succeeds but opening then throws something
                // other than ActivityNotFoundException, altUri is set and the toast names the
                // converted URI.
                Uri altUri = null;
                String browserUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastLoadedUrl = uriStr;
                        return false;
                    }
                    altUri = IntentFactory.toExternalUri(uri);
                    browserUrl = altUri.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), browserUrl);
                    }
                    catch (ActivityNotFoundException ane) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastLoadedUrl = browserUrl;
                    return true;
                }
                catch (Exception e) {
                    // Report the failure below
                }

                // Toast choice after a failure: web URIs use the formatted display string, a
                // converted URI names altUri, and anything else names the original URI.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else if (altUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(altUri)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = browserUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uriStr;
                return true;
            }

            // The WebView's internal webkit asset page always loads normally.
            if ("file:///android_asset/webkit/".equals(uriStr)) {
                return false;
            }

            // about:blank is treated as "repeat the last navigation". If the recorded URL has one
            // of the handed-off schemes, handleUrl dispatches it again, so a recorded "tel:123"
            // reopens the dialer. Any other URL is loaded directly. The blank page itself is never
            // loaded from here.
            if ("about:blank".equalsIgnoreCase(uriStr)) {
                boolean isSpecial = false;
                uri = Uri.parse(lastLoadedUrl);
                if (uri != null) {
                    String lastLoadedScheme = uri.getScheme();
                    isSpecial = "andromo".equals(lastLoadedScheme) || "tel".equals(lastLoadedScheme) || "mailto".equals(lastLoadedScheme) ||
                            "geo".equals(lastLoadedScheme) || "market".equals(lastLoadedScheme) || "vnd.youtube".equals(lastLoadedScheme) ||
                            "sms".equals(lastLoadedScheme) || "smsto".equals(lastLoadedScheme);
                }
                if (isSpecial) {
                    handleUrl(view, uri);
                } else {
                    view.loadUrl(lastLoadedUrl);
                }
                return true;
            }
            // Ordinary URLs are recorded and left for the WebView to load.
            lastLoadedUrl = uriStr;
            return false;
        }

        private boolean openUriIntent(Uri uri, String scheme) {
            // Recorded before the attempt so an about:blank replay can resend the link even if no
            // app handled it.
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                // Any failure, including a missing handler, shows the generic toast and returns
                // false.
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Starts the given action for the URI. A message id of 0 suppresses the failure toast, and
         * false is returned whenever the start throws.
         */
        private boolean startIntentAction(String action, Uri uri, int unsupportedMessageId) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (unsupportedMessageId != 0) {
                    Toast.makeText(getApplicationContext(), unsupportedMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
    }
}
