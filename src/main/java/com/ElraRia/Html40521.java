/*
 * Shows HTML content in a WebView, loading a page from the bundled assets named by an intent
 * extra, a saved WebView state, or a default URL from resources, in that order of preference.
 * onCreate configures the WebView and installs two inner clients: ChromeClient answers
 * storage-quota and geolocation prompts, and UrlWebViewClient decides for each navigation whether
 * the WebView loads it or another app handles it. Shared fields link them: currentUrl and
 * pageLoading are written by the page callbacks and read by the refresh menu item and the error
 * dialog. pendingGeoCallback and pendingGeoOrigin carry a geolocation prompt across a permission
 * request until onRequestPermissionsResult answers it. The lifecycle methods pass pause and resume
 * on to the WebView and start or stop cookie syncing.
 */
package com.ElraRia;

import android.annotation.TargetApi;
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

public class Html40521 extends AndromoActivity {
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so startRefreshing and onPageFinished check it
     * before use.
     */
    MenuItem refreshMenuItem;
    // To store the current location on the webpage
    private String currentUrl;
    /**
     * True only between onResume and onPause; handleLoadError reads it so an error dialog is never
     * shown while the screen is paused.
     */
    private boolean resumed;
    /**
     * A value of -1 means not yet resolved; onCreate resolves it only in that case, so a value set
     * earlier is kept.
     */
    int themeId = -1;
    private int reservedState = -1;
    /**
     * While false, sms and smsto links get their own branch in handleUrl and the catch-all
     * external branch is skipped; while true, they fall through to that catch-all instead.
     */
    private boolean externalSchemesEnabled = false;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so a
     * menu built during a load still shows the progress spinner.
     */
    private boolean pageLoading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeClient; while it is false, every location prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Location is shared only when both entries are granted; the same array is passed to every
     * permission request.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Holds a WebView location prompt while the runtime permission request is open;
     * onRequestPermissionsResult answers it and clears both pending fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40521_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeId == -1) themeId = ThemeResolver.resolve(this);
        setToolbarTitle(R.string.Html40521_activity_title);

        // The sync manager instance must exist before onResume, onPause and onPageFinished call
        // getInstance on it; onCreate always runs before those.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new UrlWebViewClient());

       webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Databases go under the app's private data folder; for package com.ElraRia the path is
        // /data/data/com.ElraRia/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);

        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // Mixed-content mode and per-WebView third-party cookie settings only exist from Lollipop
        // on, so older devices skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
           webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // One flag drives all five zoom settings; with it true, pinch zoom and wide viewport work,
        // while setDisplayZoomControls(false) keeps the on-screen zoom buttons hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads never run inside the WebView; the URL and MIME type go to whatever app handles
        // ACTION_VIEW, and if none exists the URL is opened as a plain link.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException e) {
                    // No app can handle the download; open the URL instead
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });


        String mainPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            // The extra key is built as "com.ElraRia.NAVIGATION_PAGE"; a missing extra gives null,
            // which the check below treats like an empty string.
            mainPage = intent.getStringExtra("com.ElraRia." + "NAVIGATION_PAGE");
        }

        if (mainPage != null && !mainPage.equals("")) {
            String url = "file:///android_asset/Html40521" + mainPage;

            webView.loadUrl(url);
        } else {

            // Saved state is used only when no page extra was given; the intent keeps its extra
            // across recreation, so such a screen reloads that page instead of restoring history.
            if (savedInstanceState != null) {
                // restore the state of our webView
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html40521_webview_content));
            }
        }

        // Ads are requested for the CONTENT placement into the layout below the WebView;
        // onDelayedAdLoad repeats this call later.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Swaps the refresh icon for a spinner while a page loads; onPageFinished restores the icon by
     * clearing the action view.
     */
    protected final void startRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(Html40521.this));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Writes the WebView's back/forward list into the bundle so onCreate can restore it
            // with restoreState.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // Calls a WebView lifecycle method by reflection, if the WebView exists
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public methods with no parameters; every lookup or call
                // failure is swallowed, so a missing method just leaves the WebView as it is.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
                // No such method, nothing to do
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The WebView resumes after the activity, and onPause below pauses it after the activity's
        // own pause.
        invokeWebViewMethod("onResume");

        // Cookie syncing runs only while the screen is in the foreground; onPause stops it again.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Places the delayed ad into the same layout and placement that onCreate used.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // A menu without a refresh item gives null here, which all later users of the field allow
        // for.
        refreshMenuItem = menu.findItem(R.id.refresh);

        // A load that started before the menu existed could not show its spinner, so it is shown
        // now.
        if (pageLoading) {
            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int menuItem = item.getItemId();

        // Handle item selection
        switch (menuItem) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is preferred over reload because after a failed load the WebView
                    // shows about:blank; reload would repeat the blank page, while currentUrl
                    // still names the failed page.
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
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
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key walks the WebView history first and only falls through to the activity
            // when nothing is left; onPageFinished clears that history on about:blank, so back
            // then closes the screen.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(
                final String url,
                final String databaseIdentifier,
                final long currentQuota,
                final long estimatedSize,
                final long totalUsedQuota,
                final WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the size the database asked for, so an estimate of 5 MB
            // gets 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // In the WebView callback the arguments are origin, allow and retain; retain is always
            // false here, so the decision is not remembered and the next request prompts again.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40521.this, locationPermissions[0])
                        == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html40521.this, locationPermissions[1])
                        == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback is stored before asking because the user's answer arrives later
                    // in onRequestPermissionsResult, not in this method.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // The request goes out directly unless the system says a rationale should be
                    // shown for either permission, in which case the dialog below explains first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html40521.this, locationPermissions[0])
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Html40521.this, locationPermissions[1])) {
                        // No explanation needed, we can request the permission.

                        ActivityCompat.requestPermissions(Html40521.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                    } else {
                        // OK starts the same permission request as above, while Cancel or
                        // dismissing the dialog answers the stored prompt with a denial.
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html40521.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Don't share location, but update callback with denial
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Update the callback with denial
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html40521.this).setMessage(msg)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    }
                }

            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Results for other request codes, or results arriving with no stored prompt, are left to
        // the superclass.
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean allow = false;
        // Location is allowed only if the array is non-empty and every entry is granted; {GRANTED,
        // DENIED} gives false, and an empty array from an interrupted request also gives false.
        if (grantResults.length > 0) {
            allow = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allow = false;
                    break;
                }
            }
        }
        pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
        // Clearing both fields stops a later permission result from answering the same prompt
        // twice.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    final class UrlWebViewClient extends WebViewClient {
        /**
         * Records the last URL that was loaded or sent to another app; when the WebView lands on
         * about:blank, handleUrl uses it to repeat that action or reload the page.
         */
        String lastUrl = "";

        /**
         * Returns true when the URL was handled here and the WebView must not load it, false to
         * let the WebView load it. The branches are tried in a fixed order, so a scheme matched by
         * an earlier branch never reaches the external catch-all, and the about:blank branch must
         * come after all scheme branches.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            String externalUrl = "";
            boolean result = false;

            // A failed open only shows a toast; the URL is still reported as handled, so the
            // WebView never tries to load it.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openUri(Html40521.this, uri)) {
                    String displayString = UriUtils.toDisplayString(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayString), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                result = true;
            } else if ("tel".equals(scheme)) {
                // The phone number is taken out of the link and rebuilt before the dial intent
                // starts; launchIntent's result is ignored, so the link counts as handled even if
                // no dialer exists.
                Uri telUri = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                result = true;
            } else if (!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.buildUri(uri, 5432);
                launchUriIntent(smsUri, scheme);
                result = true;
            } else if ("mailto".equals(scheme)) {
                Uri mailtoUri = IntentFactory.buildUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, mailtoUri, R.string.no_email_clients_configured);
                result = true;
            } else if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.buildUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                result = true;
            } else if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.buildUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                result = true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youTubeUri = IntentFactory.buildUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, youTubeUri, R.string.no_app_found_to_open_url);
                result = true;
            } else if (externalSchemesEnabled) {
                Uri intentUri = null;
                try
                {
                    if( UriUtils.isWebUri(uri) )
                    {
                        // Web links load in the WebView itself
                        lastUrl = url;
                        return false;
                    }

                    intentUri = IntentFactory.toExternalUri(uri);

                    externalUrl = intentUri.toString();

                    // A missing target app only shows a toast; the link is still recorded and
                    // consumed.
                    try { IntentUtils.openUrl(view.getContext(), externalUrl); }
                    catch(android.content.ActivityNotFoundException ex)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                }
                catch( Exception ex )
                {
                    // Fall through to the failure handling below
                }

                // Failed to open the intent.  Check if it is for a web URL
                if( UriUtils.isWebUri(uri) )
                {
                    // For a web URI that reaches this point the toast is shown and control
                    // continues to the shared lines below, which record the URL and report it as
                    // handled.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                }
                else if( intentUri != null ) {
                    // Show for the other failure
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                    // The converted URI is recorded rather than the original, so a later
                    // about:blank repeats the external link.
                    lastUrl = externalUrl;
                    return true;
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                result = true;
            } else if( "file:///android_asset/webkit/".equals(url) ) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                // about:blank is what handleLoadError loads after a failure; here the last URL is
                // acted on again. For example, if lastUrl was a tel: link the dial action repeats,
                // while an http page is reloaded in the WebView.
                Uri lastUri = Uri.parse(lastUrl);

                boolean supportedScheme = false;
                if( lastUri != null ) {
                    // Re-handle the last URL if it uses one of the schemes handled above
                    String lastScheme = lastUri.getScheme();

                    // The list holds the schemes that have their own branches above, so only those
                    // are passed back through handleUrl; any other last URL is simply reloaded.
                    if ("andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme)) {
                        supportedScheme = true;
                    }

                }

                if( supportedScheme ) {
                    handleUrl(view,lastUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }

                result = true;
            }
            else {
                // Ordinary URLs are recorded and result stays false, so the WebView loads them
                // itself.
                lastUrl = url;
            }
            return result;
        }

        /**
         * lastUrl is set before the attempt, so even a failed launch is repeated when about:blank
         * comes back; an errorMessage of 0 suppresses the toast.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Same as launchIntent, but the intent comes from IntentUtils and a failure always shows
         * the same fixed toast.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Reacts only when the failing URL is the main page in currentUrl, so errors for images or
         * scripts are ignored. The blank page it loads makes onPageFinished clear the history, and
         * the dialog appears only while the screen is resumed and not finishing.
         */
        private void handleLoadError(final WebView view, String failedURL) {
            if (currentUrl != null && currentUrl.equals(failedURL)) {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40521.this);
                    builder.setTitle("No Internet connection");

                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // currentUrl still names the failed page because onPageStarted
                                // never stores about:blank, so Retry reloads the page that failed.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }

        public UrlWebViewClient() {
            super();
        }

        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Skipping about:blank keeps the failed page in currentUrl for Retry and the refresh
            // menu item.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            // The spinner starts on every page start, about:blank included; onPageFinished stops
            // it.
            pageLoading = true;
            startRefreshing();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and consumed, so the WebView loads nothing.
            if (url != null && !url.equals("")) {

                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            } else {
                lastUrl = url;
                return true;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On Android N and later this overload is called instead, and it goes through the same
            // handleUrl logic.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Older error callback; the newer overload below reports the same failure through the
            // request's URL.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            webResourceError.getErrorCode();

            // Passes the failing request's URL on, so the currentUrl check in handleLoadError
            // decides whether the main page failed.
            handleLoadError(view, webResourceRequest.getUrl().toString());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the action view brings back the normal refresh icon that startRefreshing
            // replaced.
            pageLoading = false;
            if (refreshMenuItem != null) {
                refreshMenuItem.setActionView(null);
            }

            // Writes cookies from this page load to storage right away instead of waiting for the
            // next timed sync.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Clean up our history so that back button closes the activity when webview is done.
                view.clearHistory();
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view,
                                           RenderProcessGoneDetail detail) {
            // After its renderer dies the WebView cannot be used, so it is destroyed and the field
            // set to null; the other methods that use webView check for null first. Returning true
            // tells the system the app dealt with the crash, so the app process is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true; // The app continues executing.
        }
    }

}
