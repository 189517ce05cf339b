/*
 * Shows bundled HTML pages in a WebView and hands link clicks, load errors, downloads and location
 * prompts to the rest of Android. onCreate configures the view and installs ChromeClient, which
 * handles storage quota and geolocation prompts, and PageWebViewClient, which handles navigation.
 * It then loads a page named by the launching intent, a saved state, or a default page from
 * resources. PageWebViewClient keeps the activity's currentUrl and loading fields up to date, and
 * the refresh item and the error dialog read them. A location prompt parks its callback in
 * pendingLocationCallback and pendingOrigin until onRequestPermissionsResult answers it under
 * request code 1.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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
import java.lang.reflect.Method;

/**
 * This activity displays an HTML archive in a web view.
 */
public class Html40491 extends AndromoActivity {
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The ID of the activity's custom theme. If -1, then the theme has
     * not yet been resolved.
     */
    int themeId = -1;

    /**
     * The last URL, other than about:blank, that started loading. The refresh item and the error
     * dialog's Retry button reload it, and handleLoadError compares failing URLs against it.
     */
    private String currentUrl;
    private int pendingValue = -1;
    /**
     * When true, sms links skip their own branch in handleUrlScheme, and any URI that is not a web
     * URI is converted and opened outside the WebView.
     */
    private boolean externalLinksMode = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built in the middle of a load
     * can still show the spinner.
     */
    private boolean loading = false;
    MenuItem refreshItem;
    WebView webView;
    /**
     * True between onResume and onPause. The connection error dialog is only shown while it is
     * true.
     */
    private boolean resumed;
    /**
     * Controls both the WebView geolocation setting and whether ChromeClient grants prompts. When
     * false, every prompt is denied without asking.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives the five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * The prompt waiting for a runtime permission answer. onRequestPermissionsResult resolves it
     * and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it through reflection. A
     * missing method, an access failure or an exception thrown inside the method is swallowed, so
     * the call quietly does nothing. Nothing happens while webView is null, for example after the
     * render process has gone.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                //Do nothing
            } catch (IllegalAccessException e) {
                //Do nothing
            } catch (InvocationTargetException e) {
                //Do nothing
            }
        }
    }

    /**
     * Requested with request code 1, the same code onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Always grants twice the estimated size, whatever the current quota. For example, an
            // estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

            if (Html40491.this.geolocationEnabled) {
                boolean hasFineLocationPermission = ContextCompat.checkSelfPermission(Html40491.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
                boolean hasCoarsePermission = ContextCompat.checkSelfPermission(Html40491.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;

                // Grants only when both fine and coarse location are already granted. The final
                // false means the WebView does not remember the decision, so the origin is asked
                // again next time.
                if (hasFineLocationPermission && hasCoarsePermission) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking, because the answer arrives later in
                    // onRequestPermissionsResult.
                    Html40491.this.pendingLocationCallback = callback;
                    Html40491.this.pendingOrigin = origin;
                    boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html40491.this, "android.permission.ACCESS_FINE_LOCATION") ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html40491.this, "android.permission.ACCESS_COARSE_LOCATION");

                    // Without a rationale the system dialog is requested directly. Otherwise an
                    // explanation dialog comes first: OK requests the permissions, while Cancel or
                    // dismissing it denies the origin.
                    if (!shouldShowRationale) {
                        ActivityCompat.requestPermissions(Html40491.this, locationPermissions, 1);
                    } else {
                        final String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html40491.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html40491.this.pendingLocationCallback.invoke(Html40491.this.pendingOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener dialogcancel = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Html40491.this.pendingLocationCallback.invoke(Html40491.this.pendingOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Html40491.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(dialogcancel).create().show();
                    }
                }
            } else {
                // Geolocation is switched off for this screen, so the origin is denied without
                // asking.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class PageWebViewClient extends WebViewClient {
        /**
         * The URL this client last let through or sent to another app. Blank-page handling uses it
         * to go back to or re-dispatch that URL. It starts empty.
         */
        String lastUrl = "";

        /**
         * Reacts only when the failing URL equals currentUrl, the main page, so failures of other
         * resources are ignored. The page is replaced with about:blank. onPageFinished then clears
         * history for that blank page.
         */
        private void handleLoadError(WebView view, String errorUrl) {
            if (Html40491.this.currentUrl != null && Html40491.this.currentUrl.equals(errorUrl)) {
                view.loadUrl("about:blank");
                // Skips the dialog while the activity is in the background or closing, where it
                // could not be shown properly.
                if (Html40491.this.resumed && !Html40491.this.isFinishing()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Html40491.this);
                    alert.setTitle("No Internet connection");
                    alert.setMessage("Please check your connection and try again.");
                    alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (Html40491.this.currentUrl != null) {
                                // currentUrl still holds the failed page, because onPageStarted
                                // does not store about:blank, so Retry reloads what failed.
                                view.loadUrl(Html40491.this.currentUrl);
                            }
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.create().show();
                }
            }
        }

        /**
         * Records lastUrl before trying, so it is updated even when no app handles the intent. Any
         * exception shows a toast and returns false.
         */
        private boolean startExternalActivity(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html40491.this.getApplicationContext(), R.string.no_app_found_to_open_url, 
                        Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Same pattern as startExternalActivity, but with an explicit action. A toastMessageId of
         * 0 makes a failure silent.
         */
        private boolean startActivityOrToast(String action, Uri uri, int toastMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (toastMessageId != 0) {
                    Toast.makeText(getApplicationContext(), toastMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Returns true when the WebView must not load the URI itself, and false to let it load.
         * The order of checks matters: app URIs come first, then fixed schemes, then
         * externalLinksMode, then the asset root, and about:blank last.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String strUrl = uri.toString();

            // App URIs are always consumed, whether opening them succeeds or only shows a toast.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openUri(Html40491.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // ACTION_DIAL only fills in the extracted number in the dialer and places no call.
                // Every fixed-scheme branch returns true whether or not the start succeeded, so
                // the WebView never tries to load these schemes.
                startActivityOrToast(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalLinksMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startExternalActivity(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startActivityOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startActivityOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startActivityOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActivityOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinksMode) {
                Uri fallbackUri = null;
                String fallbackUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = strUrl;
                        return false;
                    }
                    fallbackUri = IntentFactory.toExternalUri(uri);
                    fallbackUrl = fallbackUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), fallbackUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html40491.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fallbackUrl;
                    return true;
                } catch (Exception e2) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(Html40491.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = strUrl;
                        return true;
                    } else if (fallbackUri != null) {
                        Toast.makeText(Html40491.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = fallbackUrl;
                        return true;
                    } else {
                        Toast.makeText(Html40491.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = strUrl;
                        return true;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(strUrl)) {
                return false;
            } else {
                // A navigation to about:blank is replaced. If lastUrl had one of the special
                // schemes, it is sent through this method again; otherwise lastUrl is reloaded.
                // For example, after a mailto tap lastUrl holds the mailto URI, so the mail intent
                // is fired again instead of a blank page appearing.
                if ("about:blank".equalsIgnoreCase(strUrl)) {
                    Uri previousUri = Uri.parse(lastUrl);
                    boolean navigatingFromSpecialUrl = false;
                    if (previousUri != null) {
                        String previousScheme = previousUri.getScheme();
                        if ("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                            navigatingFromSpecialUrl = true;
                        }
                    }
                    if (navigatingFromSpecialUrl) {
                        handleUrlScheme(view, previousUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                // Any other URL is remembered and loaded by the WebView.
                lastUrl = strUrl;
                return false;
            }
        }

        /**
         * Older callback taking a string. A null or empty URL is consumed and nothing loads.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlScheme(view, Uri.parse(url));
        }

        /**
         * API 24 and later pass the request's Uri straight through to the same routing.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlScheme(view, request.getUrl());
        }

        /**
         * Both error callbacks pass the failing URL to handleLoadError, which ignores it unless it
         * is the main page.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        /**
         * Destroys the crashed view and nulls the field, which the null checks in onKeyDown,
         * refresh, onSaveInstanceState and invokeWebViewMethod rely on. Returning true tells the
         * WebView the app handled the crash, so the app process is not killed.
         */
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Html40491.this.webView != null) {
                Html40491.this.webView.destroy();
                Html40491.this.webView = null;
            }
            return true;
        }

        /**
         * about:blank is not stored, so refresh and Retry keep targeting the real page.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                Html40491.this.currentUrl = url;
            }

            Html40491.this.loading = true;
            updateRefreshItem();
        }

        /**
         * Removing the action view turns the spinner back into the refresh icon. Cookies are
         * synced to storage. Once the blank placeholder finishes, the back history is cleared so
         * Back does not step into it or the failed page.
         */
        public void onPageFinished(WebView view, String url) {
            Html40491.this.loading = false;
            if (Html40491.this.refreshItem != null) {
                Html40491.this.refreshItem.setActionView(null);
            }

            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public void onLoadResource(WebView view, String url) {
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Swaps the refresh icon for a progress spinner. onPageFinished reverses the swap by setting
     * the action view to null.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(Html40491.this));
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40491_activity_title);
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

    /**
     * Asks the shared checker whether the parent screen can be reached under the "material" key.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The WebView is fully configured before any content loads, then ads are loaded into the
     * content layout.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolve the custom theme
        if (themeId == -1) {
            // -1 means not yet resolved, so the theme is resolved only once per instance.
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html40491_activity_title);

        // Initialize the cookie sync manager
        CookieSyncManager.createInstance(this);

        // Get the web view component
        webView = (WebView) findViewById(R.id.webView1);
        // The cookie sync manager created just above is the one onResume, onPause and
        // onPageFinished later fetch through getInstance.
        webView.setWebChromeClient(new ChromeClient());

        // ChromeClient checks the same flag, so both stay off together.
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases live in the app's private databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookies are only available from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom and the wide viewport follow zoomEnabled, but the on-screen zoom buttons are
        // always hidden.
        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // A download is first offered to an app that can view its MIME type. If none exists, the
        // plain URL is opened through IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Load the contents of the web view
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Html40491" + navigationPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html40491_webview_content));
        }

        // Load the ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this load into the same layout.
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // If a page is already loading when the menu is built, the spinner is shown at once.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first. The default behaviour only runs for other keys, a
        // missing view, or an empty history.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    /**
     * Refresh reloads currentUrl rather than calling reload(), so after an error has swapped in
     * about:blank it returns to the failed page. reload() is used only before any page has
     * started. The item counts as handled even when webView is null.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    if (this.currentUrl != null) {
                        this.webView.loadUrl(this.currentUrl);
                        break;
                    } else {
                        this.webView.reload();
                        break;
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Pauses the WebView through reflection, stops cookie syncing, and stops the error dialog from
     * appearing while in the background.
     */
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    /**
     * Handles only request code 1 with a prompt waiting. Access is granted only if there is at
     * least one result and every result is granted, so an empty array counts as a denial. For
     * example, [GRANTED, DENIED] denies. The pending pair is cleared after answering.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && this.pendingLocationCallback != null && this.pendingOrigin != null) {
            boolean permissionsGranted = grantResults.length > 0;
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                        break;
                    }
                }
            }
            this.pendingLocationCallback.invoke(this.pendingOrigin, permissionsGranted, false);
            this.pendingLocationCallback = null;
            this.pendingOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Mirrors onPause: resumes the WebView, restarts cookie syncing, and allows the error dialog
     * again.
     */
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    /**
     * Saves the WebView history into the bundle, which onCreate restores when no navigation extra
     * is given.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            this.webView.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Supplies the layout that holds the webView1 and contentAdLayout views that onCreate looks
     * up.
     */
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
}
