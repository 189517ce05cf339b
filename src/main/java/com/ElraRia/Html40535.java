/*
 * Shows bundled or configured web content in a WebView inside a toolbar activity, and sends
 * special links to other apps. onCreate configures the WebView, attaches WebChromeClientImpl for
 * storage quota and location prompts and PageNavigationClient for navigation and load errors, then
 * picks the first page from an intent extra, the saved state or a string resource.
 * PageNavigationClient keeps currentUrl and the loading flag up to date; the refresh menu item and
 * the connection error dialog read them. When location permission is missing, the prompt stores
 * geoCallback and geoOrigin until onRequestPermissionsResult answers them under request code 1.
 * onPause and onResume pause and resume the WebView and cookie syncing.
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

public class Html40535 extends AndromoActivity {

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Null until onCreateOptionsMenu runs; its action view is a ProgressBar while a page loads and
     * null otherwise.
     */
    MenuItem refreshItem;
    WebView webView;
    /**
     * -1 means not yet resolved; onCreate resolves it only in that case.
     */
    int themeStyle = -1;
    /**
     * Last page that started loading other than about:blank. Refresh and Retry reload it, and the
     * error dialog appears only when this URL fails.
     */
    private String currentUrl;
    private int navigationIndex = -1;
    /**
     * When true, handleUrlOverride opens every non-web link externally, and sms/smsto links also
     * take that external branch instead of the sms intent.
     */
    private boolean externalIntentsOnly = false;
    /**
     * True between onResume and onPause; a dialog is shown only while the activity is in the
     * foreground.
     */
    private boolean resumed;
    /**
     * Set when a page starts and cleared when it finishes, so a menu created in the middle of a
     * load can still show progress.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the answer to a location prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Both location permissions are checked and requested as a pair.
     */
    private static String[] locationPermissions;
    /**
     * Pending location prompt. Set when the runtime permission is missing and cleared once
     * onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    static {
        parentChecker = new AndromoActivity.ParentChecker();
        locationPermissions = new String[]{
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"
        };
    }

    final class WebChromeClientImpl extends WebChromeClient {
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater updater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB raises the quota to 10 MB.
            updater.updateQuota(2 * estimatedSize);
        }

        public final void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            // With the feature off, every origin is denied at once. With it on, both permissions
            // must already be granted for an immediate allow.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40535.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html40535.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                    callback.invoke(origin, true, false);
                else {
                    // Kept because the answer arrives later, from the dialog listener or from
                    // onRequestPermissionsResult.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // The explanation dialog appears only when the system says a rationale is due;
                    // otherwise permissions are requested directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html40535.this, "android.permission.ACCESS_FINE_LOCATION")
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html40535.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        String description = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 must match the check in
                                        // onRequestPermissionsResult, or the stored callback is
                                        // never answered.
                                        ActivityCompat.requestPermissions(Html40535.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // The final false means the WebView does not remember the
                                        // denial, so the origin can prompt again.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html40535.this).setMessage(description).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog also denies, so the page is not left
                                // waiting for an answer.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        }).create().show();
                    } else
                        ActivityCompat.requestPermissions(Html40535.this, locationPermissions, 1);
                }
            } else
                callback.invoke(origin, false, false);
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. Missing methods and call
     * failures are ignored, and nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            // Replaces the refresh icon with a spinner; onPageFinished sets the action view back
            // to null to restore the icon.
            refreshItem.setActionView(new android.widget.ProgressBar(Html40535.this));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40535_activity_title);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Determine theme
        if (themeStyle == -1) {
            themeStyle = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html40535_activity_title);

        // The sync manager instance must exist before onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeClientImpl());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageNavigationClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Setup database.
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        // Set up DOM storage.
        webView.getSettings().setDomStorageEnabled(true);

        // Turn on cookies.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, mixed HTTP content on HTTPS pages loads in compatibility
            // mode, and third-party cookies are accepted for this view.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Turn on plugins if possible.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Turn on Zoom
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app as a VIEW intent with the server's MIME type.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Falls back to opening the plain URL when no app handles that URL and type
                    // pair.
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra can return null, so the check below covers both null and empty.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null)
            navigationPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");

        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Html40535" + navigationPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            String urlAddress = getString(R.string.Html40535_webview_content);
            webView.loadUrl(urlAddress);
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is requested for the content slot here; onDelayedAdLoad requests it again for the
        // same slot.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The page may have started loading before the menu existed, so the spinner is applied
        // now.
        if (loading)
            startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; the activity handles it only when there is
        // no page to return to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            if (null != webView) {
                // Loads currentUrl instead of reload() because after an error the view shows
                // about:blank, and reload would reload that blank page.
                if (currentUrl != null)
                    webView.loadUrl(currentUrl);
                else
                    webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses WebView timers and activity through reflection, then stops cookie syncing;
        // onResume reverses both.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the location request issued by the prompt is handled here, and only while a
        // callback is pending; all other results go to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean result = true;
            // All results must be granted, e.g. [GRANTED, DENIED] gives false. An empty array, as
            // for an interrupted request, also counts as a denial.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        result = false;
                        break;
                    }
                }
            } else
                result = false;

            geoCallback.invoke(geoOrigin, result, false);
            // Cleared so a later result cannot answer an old prompt a second time.
            geoCallback = null;
            geoOrigin = null;
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is checked for the "material" style.
        return Html40535.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
        // again.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the back/forward history, which onCreate restores when no navigation extra is
            // given.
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Decides which navigations stay in the WebView, tracks load state for the refresh item, and
     * replaces failed main-page loads with a blank page and a retry dialog.
     */
    final class PageNavigationClient extends WebViewClient {

        /**
         * Last URL the client accepted or sent out. An about:blank navigation replays it.
         */
        String lastRequestedUrl = "";

        // Sends special URL schemes to external apps; returns true when the WebView must not load the URL itself.
        private boolean handleUrlOverride(WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // App URIs are checked before any scheme. They are recorded and consumed even when
            // opening fails, in which case a toast names the URI.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openUri(Html40535.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastRequestedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Phone links open the dialer with the number taken from the URI instead of
                // calling directly.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalIntentsOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Only reached when externalIntentsOnly is false; otherwise sms links fall through
                // to the external branch below.
                launchExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalIntentsOnly) {
                // Web URLs still load in the WebView; any other URL is converted and opened in
                // another app, and the WebView never loads it.
                String redirectUrl = null;
                Uri fixedUri = null;

                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastRequestedUrl = urlString;
                        return false;
                    }
                    // If the conversion throws, fixedUri stays null, and the catch block uses that
                    // to tell a conversion failure from a launch failure.
                    fixedUri = IntentFactory.toExternalUri(uri);
                    redirectUrl = fixedUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), redirectUrl);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastRequestedUrl = redirectUrl;
                    return true;
                } catch (Exception e) {
                    // On failure, each case shows a toast with the URI as it can best be
                    // displayed, and the link is still consumed.
                    if (UriUtils.isWebUri(uri))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    else if (fixedUri != null) {
                        // Conversion succeeded but the launch failed, so the converted URL is
                        // recorded instead of the original.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fixedUri)), Toast.LENGTH_SHORT).show();
                        lastRequestedUrl = redirectUrl;
                        return true;
                    } else
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastRequestedUrl = urlString;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(urlString))
                return false;
            else if ("about:blank".equalsIgnoreCase(urlString)) {
                // A navigation to about:blank repeats the previous request instead. Special
                // schemes are dispatched again to other apps; anything else reloads in the
                // WebView. The blank page itself is never loaded through here.
                Uri lastUri = Uri.parse(lastRequestedUrl);
                boolean isSpecialScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme))
                        isSpecialScheme = true;
                }

                if (isSpecialScheme)
                    handleUrlOverride(view, lastUri);
                else
                    view.loadUrl(lastRequestedUrl);
                return true;
            } else {
                // Ordinary URLs are recorded and left for the WebView to load.
                lastRequestedUrl = urlString;
                return false;
            }
        }

        /**
         * The URL is recorded before the attempt, so it is kept even when no app accepts it. An
         * errorMessageRes of 0 suppresses the toast.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageRes) {
            lastRequestedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageRes != 0)
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Like launchIntent, but IntentUtils builds the intent from the scheme, and a fixed
         * message is shown on failure.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            lastRequestedUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private void showConnectionErrorDialog(final WebView view, String failingUrl) {
            // Failures of any other URL, such as images or scripts, are ignored; only a failure of
            // the page being shown triggers the blank page and dialog.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The blank page is always loaded, but the dialog is shown only while the activity
                // is resumed and not finishing.
                if (resumed && !isFinishing()) {
                    String title = "No Internet connection";
                    String description = "Please check your connection and try again.";
                    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html40535.this);
                    dialogBuilder.setTitle(title);
                    dialogBuilder.setMessage(description);
                    dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads the page that failed, read when the button is pressed.
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.create().show();
                }
            }
        }

        public final void onLoadResource(WebView view, String urlString) {
        }

        /**
         * Clears the loading state, restores the refresh icon and flushes cookies to storage.
         */
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }
            CookieSyncManager.getInstance().sync();

            // History is cleared after the blank placeholder loads, so it does not stay in the
            // back/forward list.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        public final void onPageStarted(WebView view, String urlString, Bitmap bitmap) {
            // about:blank is skipped so the error placeholder never replaces the URL that Refresh
            // and Retry reload.
            if (!urlString.equals("about:blank"))
                currentUrl = urlString;
            loading = true;
            startRefreshAnimation();
        }

        /**
         * Older error callback; both error callbacks route through the same dialog logic using the
         * failing URL.
         */
        final public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Newer callback that also covers subresources; the URL comparison in
            // showConnectionErrorDialog ignores those.
            showConnectionErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The renderer crashed; discard the web view.
            if (webView != null) {
                // The crashed view is destroyed and the field cleared; the null checks elsewhere
                // in the activity then skip WebView work.
                webView.destroy();
                webView = null;
            }
            // Returning true reports that the crash was handled, so the app process is not ended
            // with the renderer.
            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String urlString) {
            return super.shouldInterceptRequest(view, urlString);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer callback, used on API 24 and later; both overloads share handleUrlOverride.
            return handleUrlOverride(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // A null or empty URL is recorded and blocked instead of being parsed.
            if (urlString != null && !urlString.equals("")) {
                return handleUrlOverride(view, Uri.parse(urlString));
            }
            lastRequestedUrl = urlString;
            return true;
        }
    }
}
