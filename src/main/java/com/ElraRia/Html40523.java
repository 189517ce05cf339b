/*
 * Shows HTML content in a WebView inside a toolbar activity. The first page comes from a bundled
 * asset named by an intent extra, from saved state, or from a URL held in a string resource.
 * onCreate configures the WebView and attaches ChromeClient and UrlWebViewClient. The latter
 * decides, for each navigation, whether the WebView loads it or an intent hands it to another app,
 * and it tracks the current URL that the refresh item and the error dialog reuse. Geolocation
 * prompts are answered at once when both location permissions are held, or parked in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult returns the user's
 * answer.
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

public class Html40523 extends AndromoActivity {
    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult; a
     * result with any other code falls through to the superclass.
     */
    private static final int REQUEST_PERMISSION_LOCATION = 1;
    /**
     * Fine and coarse location are requested together, and a geolocation grant needs every
     * returned entry to be granted.
     */
    private static final String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    int themeId = -1;
    /**
     * Nothing in this class sets this to true, so onCreate leaves geolocation off in the settings
     * and ChromeClient refuses every prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together; the on-screen
     * zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;
    /**
     * Assigned in onCreate and set back to null when the render process dies, which is why later
     * callers check it for null first.
     */
    WebView webView;
    MenuItem refreshItem;
    /**
     * URL of the last page whose load started, never about:blank. Refresh reloads it, the error
     * dialog's retry reloads it, and handleErrorPage compares a failing URL against it to decide
     * whether the error concerns the page itself.
     */
    private String currentUrl;
    /**
     * When true, web links still load in the WebView while other unmatched schemes are converted
     * and handed to an external app; it also disables the dedicated sms and smsto branch, so those
     * links reach the external-conversion branch instead.
     */
    private boolean openExternally = false;
    /**
     * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
     * in the middle of a load still shows the spinner.
     */
    private boolean loading = false;
    /**
     * True between onResume and onPause; the connection-error dialog is only shown while it is
     * true.
     */
    private boolean resumed;
    /**
     * Geolocation callback waiting on a runtime permission answer, paired with pendingGeoOrigin;
     * onRequestPermissionsResult only acts when both are non-null and clears both after answering.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * One instance shared by all activities of this class; here it only serves the
     * parent-reachability check.
     */
    private static ParentChecker helper = new ParentChecker();

    /**
     * Calls a public no-argument WebView method by name through reflection. It does nothing when
     * the WebView is gone or when the lookup or call throws one of the three caught exceptions.
     * onPause and onResume use it to forward the lifecycle to the WebView.
     */
    private void invokeWebViewMethod(String name) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(name).invoke(this.webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Swaps the refresh item for an indeterminate progress bar, and onPageFinished clears the
     * action view again. Before the menu exists the call does nothing, and onCreateOptionsMenu
     * catches up by checking loading.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(new android.widget.ProgressBar(Html40523.this));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40523_activity_title);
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
        // Delegates to the shared ParentChecker with this activity and the fixed string
        // "material".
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
        // The steps run in a fixed order: the WebView is found and given its clients and settings
        // first, so that the load at the end of the method already runs with them.
        super.onCreate(savedInstanceState);
        // -1 means the theme has not been looked up yet, so the lookup runs at most once per
        // instance.
        if (this.themeId == -1) {
            this.themeId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Html40523_activity_title);
        // CookieSyncManager must be created before onResume calls
        // CookieSyncManager.getInstance().startSync(), which is why this runs in onCreate.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new UrlWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for a package named com.ElraRia it becomes
        // "/data/data/com.ElraRia/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);

        CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure subresources, and
            // third-party cookies are set per WebView; both settings need Lollipop or later.
            this.webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        // SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 means API 8 or later, where plugin state is available.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are not saved here. The URL and MIME type go out as a VIEW intent, and if no
        // app accepts that pair, IntentUtils.openUrl is tried with the bare URL.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html40523.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });
        String initialPage = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, so the check below tests for
            // null as well as the empty string.
            initialPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }
        if (initialPage != null && !initialPage.equals("")) {
            String url = "file:///android_asset/Html40523" + initialPage;
            this.webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Saved state is used only when no start page was requested; the bundle holds what
            // onSaveInstanceState wrote through saveState.
            this.webView.restoreState(savedInstanceState);
        } else this.webView.loadUrl(this.getString(R.string.Html40523_webview_content));
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Keeping the item lets the page callbacks swap its action view later, outside of menu
        // creation.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            this.updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the same content ad load that onCreate performs, into the same layout.
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history before leaving the activity; once a render
        // crash has nulled the WebView, Back goes straight to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                // Loading currentUrl instead of calling reload matters after an error: the view
                // then shows about:blank, so reload would only reload the blank page, while
                // currentUrl still names the page that failed.
                if (this.currentUrl != null) {
                    this.webView.loadUrl(this.currentUrl);
                } else this.webView.reload();

            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and marks the activity as not resumed, which
        // suppresses the error dialog until onResume.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Html40523.REQUEST_PERMISSION_LOCATION && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            boolean granted = false;
            // An empty result array counts as denied. Otherwise every entry must be granted, so a
            // fine-location denial with coarse granted still answers false.
            if (grantResults.length > 0) {
                granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // The last argument false means the decision is not remembered, so the next prompt
            // asks again.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        // Restarts the cookie sync that onPause stopped; this relies on onCreate having created
        // the CookieSyncManager.
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Stores the back/forward list in the same bundle that onCreate hands to restoreState
            // when no start page extra is given.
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
        this.setContentView(R.layout.webview_main);
    }

    /**
     * Answers storage quota and geolocation requests from pages in this activity's WebView.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Twice the estimated database size is granted, so 2,000,000 bytes requested becomes
            // a 4,000,000-byte quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, every origin is refused without asking the user.
            if (Html40523.this.geolocationEnabled) {
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html40523.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (android.support.v4.content.ContextCompat.checkSelfPermission(Html40523.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback is stored before permissions are requested so that
                    // onRequestPermissionsResult can answer it later; only one request is held, so
                    // a second prompt before the answer replaces the first.
                    Html40523.this.pendingGeoCallback = callback;
                    Html40523.this.pendingGeoOrigin = origin;
                    // A rationale dialog appears first when the system reports that a rationale
                    // should be shown. OK then requests the permissions, while Cancel or
                    // dismissing the dialog refuses the origin at once.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html40523.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html40523.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        final String message = Html40523.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html40523.this, Html40523.locationPermissions, Html40523.REQUEST_PERMISSION_LOCATION);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html40523.this.pendingGeoCallback.invoke(Html40523.this.pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                Html40523.this.pendingGeoCallback.invoke(Html40523.this.pendingGeoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40523.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    } else ActivityCompat.requestPermissions(Html40523.this, Html40523.locationPermissions, Html40523.REQUEST_PERMISSION_LOCATION);
                }
            } else callback.invoke(origin, false, false);
        }
    }

    /**
     * Routes each navigation to the WebView or to another app, drives the refresh spinner, and
     * turns failures of the main page into a blank page with a retry dialog.
     */
    final class UrlWebViewClient extends WebViewClient {
        /**
         * Last URL handed to an app or allowed to load. When a later navigation targets
         * about:blank, this URL is replayed, either reloaded or routed through handleUrlLoading
         * again.
         */
        String lastUrl = "";

        /**
         * Only failures of the page in currentUrl count; errors for other URLs, such as
         * subresources, are ignored. The blank page replaces the broken one, and the dialog
         * appears only while the activity is resumed and not finishing.
         */
        private void handleErrorPage(final WebView view, String failingUrl) {
            if (Html40523.this.currentUrl != null && Html40523.this.currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (Html40523.this.resumed && !Html40523.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40523.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // currentUrl still names the failed page here, because onPageStarted
                            // never records about:blank.
                            if (Html40523.this.currentUrl != null) {
                                view.loadUrl(Html40523.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records lastUrl before trying, so a later about:blank replay targets this URI even if
         * launching failed. Any exception from building or starting the intent shows a toast and
         * returns false.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                Html40523.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html40523.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the navigation is consumed here and false when the WebView should load
         * it. Branches are tested in order and the first match wins: app URIs, tel, sms and smsto,
         * mailto, geo, market, vnd.youtube, the openExternally catch-all, the asset webkit path,
         * the about:blank replay, and finally ordinary pages.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlStr = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openUri(Html40523.this, uri)) {
                    Toast.makeText(Html40523.this.getApplicationContext(), Html40523.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The phone number is extracted and the URI is rebuilt through IntentFactory
                // before it goes to ACTION_DIAL.
                uri = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432);
                String action = Intent.ACTION_DIAL;
                int errorMessage = R.string.dialer_not_available;
                this.startActionIntent(action, uri, errorMessage);
                return true;
            } else if ((!Html40523.this.openExternally) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = IntentFactory.buildUri(uri, 5432);
                this.launchIntentForUri(uri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                uri = IntentFactory.buildUri(uri, 5418);
                String action = Intent.ACTION_VIEW;
                int errorMessage = R.string.no_email_clients_configured;
                this.startActionIntent(action, uri, errorMessage);
                return true;
            } else if ("geo".equals(scheme)) {
                uri = IntentFactory.buildUri(uri, 5418);
                String action = Intent.ACTION_VIEW;
                int errorMessage = R.string.no_app_found_to_open_map_location;
                this.startActionIntent(action, uri, errorMessage);
                return true;
            } else if ("market".equals(scheme)) {
                uri = IntentFactory.buildUri(uri, 5432);
                String action = Intent.ACTION_VIEW;
                int errorMessage = R.string.no_app_found_to_open_market_link;
                this.startActionIntent(action, uri, errorMessage);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                uri = IntentFactory.buildUri(uri, 5383);
                String action = Intent.ACTION_VIEW;
                int errorMessage = R.string.no_app_found_to_open_url;
                this.startActionIntent(action, uri, errorMessage);
                return true;
            } else if (Html40523.this.openExternally) {
                Uri externalUri = null;
                String externalUrlStr = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        this.lastUrl = urlStr;
                        return false;
                    } else {
                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUrlStr = externalUri.toString();
                    }
                    try {
                        IntentUtils.openUrl(view.getContext(), externalUrlStr);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html40523.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = externalUrlStr;
                    return true;
                } catch (Exception ignored) {
                }
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(Html40523.this.getApplicationContext(), Html40523.this.getString(R.string.failed_to_open_url,
                            UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else if (externalUri != null) {
                    Toast.makeText(Html40523.this.getApplicationContext(), Html40523.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = externalUrlStr;
                    return true;
                } else {
                    Toast.makeText(Html40523.this.getApplicationContext(), Html40523.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = urlStr;
                return true;
            } else if ("file:///android_asset/webkit/".equals(urlStr)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlStr)) {
                // After a mailto link, lastUrl holds the rebuilt mailto URI, so a following
                // about:blank navigation reopens the mail intent through handleUrlLoading instead
                // of loading the blank page. For a web URL, that URL is loaded again.
                Uri lastUri = Uri.parse(this.lastUrl);
                if (lastUri != null) {
                    scheme = lastUri.getScheme();
                    if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                        this.handleUrlLoading(view, lastUri);
                    } else view.loadUrl(this.lastUrl);
                } else view.loadUrl(this.lastUrl);
                return true;
            } else {
                // An ordinary page is recorded and left to the WebView.
                this.lastUrl = urlStr;
                return false;
            }
        }

        /**
         * Records lastUrl first, like launchIntentForUri. An errorMessage of zero would suppress
         * the toast, but every caller here passes a string resource.
         */
        private boolean startActionIntent(String action, Uri uri, int errorMessage) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Html40523.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessage != 0) {
                    Toast.makeText(Html40523.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clearing loading and the action view restores the plain refresh item. The cookie
            // sync then writes this page's cookies to storage.
            Html40523.this.loading = false;
            if (Html40523.this.refreshItem != null) {
                Html40523.this.refreshItem.setActionView(null);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clearing history on the blank page that handleErrorPage loads leaves Back
                // nothing to step through.
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that refresh and retry keep pointing at the real page.
            if (!url.equals("about:blank")) {
                Html40523.this.currentUrl = url;
            }
            Html40523.this.loading = true;
            Html40523.this.updateRefreshItem();
        }

        @Override
        public final void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // The older callback hands over the failing URL directly; it goes through the same
            // currentUrl filter.
            this.handleErrorPage(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The newer callback also fires for subresources; handleErrorPage compares the request
            // URL against currentUrl, so those failures are ignored.
            this.handleErrorPage(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead WebView is destroyed and the field nulled, and every later use in this
            // class checks for null. Returning true tells the system the app handled the crash, so
            // the app process is not killed.
            if (Html40523.this.webView != null) {
                Html40523.this.webView.destroy();
                Html40523.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer callback goes straight to handleUrlLoading with the request's URI.
            return this.handleUrlLoading(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and it is still recorded
            // in lastUrl.
            if ((url != null) && (!url.equals(""))) {
                return this.handleUrlLoading(view, Uri.parse(url));
            } else {
                this.lastUrl = url;
                return true;
            }
        }
    }
}
