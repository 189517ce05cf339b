/*
 * Android screen that shows HTML in a WebView, either a bundled asset page named by an intent
 * extra, a restored saved state, or a page given by a string resource. WebClient decides for each
 * navigation whether the WebView loads it or another app opens it, and it remembers the last
 * navigation so a blank page can replay it. WebClient also turns main-page load errors into a
 * blank page plus a retry dialog. The activity's lastUrl, pageLoading, resumed and refreshItem
 * fields are shared between the activity and its WebView clients. ChromeClient parks a geolocation
 * callback that onRequestPermissionsResult later answers under request code 1.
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

/**
 * Activity that owns the single WebView; its lifecycle methods pause and resume the view and
 * cookie syncing so the clients below see a consistent state.
 */
public class Html40487 extends AndromoActivity {
    WebView webView;
    /**
     * -1 means not yet resolved; onCreate resolves it once through ThemeResolver.
     */
    int themeResId = -1;
    /**
     * Null until onCreateOptionsMenu runs, which is why every spinner update checks it first.
     */
    MenuItem refreshItem;
    /**
     * URL of the last non-blank page that started loading; error detection, Retry and the refresh
     * item all read it.
     */
    private String lastUrl;
    /**
     * True only between onResume and onPause; error dialogs are shown only while it is set.
     */
    private boolean resumed;
    // When true, unknown schemes are opened outside the WebView.
    private boolean nativeSchemeHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can restart
     * the spinner.
     */
    private boolean pageLoading = false;
    // WebView geo-location support:
    private boolean geolocationEnabled = false;
    // Pinch / mouse wheel zoom support:
    private boolean zoomEnabled = true;
    /**
     * Requested together under request code 1, the code onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Pending geolocation answer and its origin, kept while the runtime permission request is open
     * and cleared once answered.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Helper method to invoke WebView lifecycle methods (onPause/onResume)
     * via reflection.
     */
    private void invokeWebViewMethod(String methodName) {
        // webView can be null after the render process died, so the lifecycle call is skipped
        // then; every reflection failure is swallowed, making a missing method a no-op.
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
                // Method not available on this API
            } catch (IllegalAccessException e) {
                // Should not happen for public methods
            } catch (InvocationTargetException e) {
                // Should not happen
            }
        }
    }

    /**
     * Starts the refresh/loading icon animation.
     */
    protected final void startRefreshAnimation() {
        // Replaces the refresh icon with a spinning ProgressBar; onPageFinished restores the icon
        // by clearing the action view.
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(Html40487.this));
        }
    }

    /**
     * Routes navigations and reports load errors; lastNavigationUrl holds the most recent URL it
     * handled or launched so a later about:blank can be replayed.
     */
    final class WebClient extends WebViewClient {
        String lastNavigationUrl = "";

        /**
         * Newer overload taking a request object; both overloads share handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is not parsed; it is recorded and the load is cancelled by
            // returning true.
            if ((url != null) && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            }

            lastNavigationUrl = url;
            return true;
        }

        /**
         * Returns false to let the WebView load the URI itself and true to keep it on the current
         * page. Checks run in order: app URIs, tel, sms/smsto (only while nativeSchemeHandling is
         * off), mailto, geo, market, vnd.youtube, then the native-handling branch, the asset root,
         * about:blank and finally ordinary URLs. Because tel comes before the nativeSchemeHandling
         * test, tel links always go to the dialer.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openUri(Html40487.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                        getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                        Toast.LENGTH_SHORT).show();
                }
                // Recorded even when opening failed, so an about:blank replay tries the same URI
                // again.
                lastNavigationUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but places no call; a
                // toast appears if no dialer exists.
                launchActionWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
            } else if (!nativeSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // The result of the launch is not used; handleUrl returns true at its end either
                // way.
                launchSchemeIntent(IntentFactory.buildUri(uri, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                launchActionWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                launchActionWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                launchActionWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                launchActionWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
            } else if (nativeSchemeHandling) {
                // Declared outside the try so the catch block can tell whether the failure
                // happened before or after a fallback URI was built.
                Uri fallbackUri = null;
                String fallbackUrl = null;
                try {
                    // Web URIs stay inside the WebView; everything else is converted and handed to
                    // an outside app.
                    if (UriUtils.isWebUri(uri)) {
                        lastNavigationUrl = url;
                        return false;
                    } else {
                        fallbackUri = IntentFactory.toExternalUri(uri);
                        fallbackUrl = fallbackUri.toString();
                        try {
                            IntentUtils.openUrl(view.getContext(), fallbackUrl);
                        } catch (ActivityNotFoundException anf) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastNavigationUrl = fallbackUrl;
                        return true;
                    }
                } catch (Exception ex) {
                    // Three failure cases: a web URI gets a formatted message and returns true; a
                    // built fallback URI is reported and recorded; otherwise the original URI is
                    // reported and recorded.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (fallbackUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
                        lastNavigationUrl = fallbackUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastNavigationUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // This exact asset URL loads in the WebView without being recorded as the last
                // navigation.
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Retry the last navigation that was replaced by a blank page
                Uri lastUri = Uri.parse(lastNavigationUrl);

                // The listed schemes are the ones routed to other apps above, plus andromo. A
                // recorded URI with one of these schemes goes back through handleUrl, so for
                // example a replayed mailto link reopens the mail app instead of loading in the
                // WebView; any other recorded URL is loaded directly.
                boolean lastUriKnownScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    lastUriKnownScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) ||
                        "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) ||
                        "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                if (lastUriKnownScheme) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastNavigationUrl);
                }
                return true;
            } else {
                lastNavigationUrl = url;
                return false;
            }
            // Reached after the branches that launch other apps, keeping the WebView on its
            // current page.
            return true;
        }

        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }
            // Flushes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();
            // After the blank error placeholder finishes, history is cleared, so canGoBack becomes
            // false and the back key leaves the screen instead of returning to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public final void onPageStarted(WebView view, String url, Bitmap favIcon) {
            // Blank pages are not recorded, so after an error lastUrl still names the failing page
            // for Retry and refresh.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }
            pageLoading = true;
            startRefreshAnimation();
        }

        /**
         * Older error callback; it goes through the same dialog path as the request-based one
         * below.
         */
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Because showErrorDialog compares this URL with lastUrl, failures of images or other
            // subresources do not trigger the dialog, only failures of the page itself.
            showErrorDialog(view, request.getUrl().toString());
        }

        /**
         * Returning true tells the system the crash was handled so the app keeps running. The dead
         * view cannot be reused, so the field is nulled and the null checks in refresh, back,
         * lifecycle and state saving skip it.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Replaces the failed page with a blank one. The dialog is shown only while the activity
         * is resumed and not finishing, because a dialog cannot be attached to an inactive window.
         * Retry reloads lastUrl, which still names the failing page because blank pages are not
         * recorded.
         */
        private void showErrorDialog(final WebView view, String failingUrl) {
            if ((lastUrl != null) && lastUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40487.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (lastUrl != null) {
                                view.loadUrl(lastUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }

        private boolean launchSchemeIntent(Uri uri, String scheme) {
            // Recorded before launching, so a later about:blank replay re-launches this URI even
            // if the launch failed.
            lastNavigationUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);

                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private boolean launchActionWithFallback(String action, Uri uri, int errorMessage) {
            lastNavigationUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                // An errorMessage of 0 suppresses the toast.
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
    }

    /**
     * Handles storage quota and geolocation prompts for pages in the WebView.
     */
    final class ChromeClient extends WebChromeClient {
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, for example a 5 MB estimate becomes a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * When geolocation is off the origin is always refused. When both location permissions are
         * held, access is allowed with retain false, so the WebView asks again on the next
         * request. Otherwise the callback is parked and runtime permissions are requested, after a
         * rationale dialog if the system says one is due; a newer prompt replaces any parked one.
         */
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html40487.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) &&
                        (android.support.v4.content.ContextCompat.checkSelfPermission(Html40487.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    locationCallback = callback;
                    locationOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html40487.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html40487.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Dismissing the rationale dialog counts as a refusal.
                                locationCallback.invoke(locationOrigin, false, false);
                            }
                        };

                        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK moves on to the system permission request; Cancel refuses at
                                // once.
                                switch (i) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        locationCallback.invoke(locationOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html40487.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html40487.this).setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickHandler)
                                .setNegativeButton(android.R.string.cancel, clickHandler)
                                .setOnCancelListener(cancelHandler)
                                .create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html40487.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40487_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    /**
     * Names of the screens treated as this one's parents come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Back navigation inside the page history is handled earlier, in onKeyDown.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        // CookieSyncManager is created here before any getInstance call in onResume, onPause or
        // onPageFinished uses it.
        super.onCreate(savedInstanceState);

        if (themeResId == -1) {
            themeResId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html40487_activity_title);

        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are installed before any loadUrl below, so the first navigation already
        // goes through them.
        webView.setWebChromeClient(new ChromeClient());
        // Geolocation is switched on in settings only when the flag allows it; ChromeClient checks
        // the same flag.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content and third-party-cookie settings are applied only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in zoom is enabled but the on-screen buttons are hidden, leaving pinch and wheel
        // zoom.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are offered to any app that views the MIME type; if none exists the URL is
        // opened through IntentUtils instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anf) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which the check below treats
            // like an empty value.
            navigationPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }

        if ((navigationPage != null) && !navigationPage.equals("")) {
            String url = "file:///android_asset/Html40487";
            url = url.concat(navigationPage);
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html40487_webview_content));
        }

        // The content ad is loaded here and again in onDelayedAdLoad into the same layout.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The menu can be created after a page has started loading, so the spinner is restarted
        // when pageLoading is already set.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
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

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's own history and reaches the default behaviour
        // only when there is none or the view is gone.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // lastUrl is preferred over reload because after an error the current page is the blank
        // placeholder, and reloading it would show nothing.
        if (itemId == R.id.refresh) {
            if (webView != null) {
                if (lastUrl != null) {
                    webView.loadUrl(lastUrl);
                } else {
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
        // Pauses the WebView, stops cookie syncing and clears resumed, which suppresses error
        // dialogs while the activity is in the background.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked callback is answered here. An empty result array
        // counts as a refusal, and any denied permission refuses the origin. The parked callback
        // is cleared afterwards so a late or repeated result is ignored.
        if ((requestCode == 1) && (locationCallback != null) && (locationOrigin != null)) {
            boolean allGranted = true;
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            } else {
                allGranted = false;
            }

            locationCallback.invoke(locationOrigin, allGranted, false);
            locationCallback = null;
            locationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved WebView state is restored in onCreate only when no navigation page extra is given.
        if (webView != null) {
            webView.saveState(savedInstanceState);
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
    protected boolean isParentReachable() {
        // Delegates to the static checker shared by all instances.
        return parentChecker.isReachable(this, "material");
    }
}
