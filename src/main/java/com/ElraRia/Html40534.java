/*
 * Hosts a screen that shows bundled HTML pages in a WebView. onCreate configures the view, then
 * loads an asset path passed in the launching intent, else the saved WebView state, else a default
 * URL from resources. A nested WebViewClient routes each navigation: app links and schemes such as
 * tel, mailto, geo and market go to other activities, while ordinary pages load in place, and the
 * last URL is recorded so an about:blank load can replay it. The same client keeps pageUrl and the
 * loading flag, which the options menu reads for its spinner and refresh. A nested WebChromeClient
 * grants or asks for location permission, parking the WebView callback until
 * onRequestPermissionsResult answers it under request code 1.
 */
package com.ElraRia;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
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

public class Html40534 extends AndromoActivity {
    /**
     * -1 is the "not yet resolved" value; onCreate resolves the theme only while the field still
     * holds it.
     */
    int themeResId = -1;
    WebView webView;
    MenuItem refreshItem;
    /**
     * True between onResume and onPause; showRetryDialog shows its dialog only while this is set.
     */
    private boolean resumed;
    /**
     * URL of the last page load that started, excluding about:blank, so refresh and Retry always
     * target the real page rather than the blank error screen.
     */
    private String pageUrl;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int pendingRequestCode = -1;
    /**
     * Private and never assigned elsewhere in this class, so it stays false. handleUrlOverride
     * therefore takes its in-WebView branch, and sms/smsto links are launched as intents.
     */
    private boolean externalLinksEnabled = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished. This lets onCreateOptionsMenu show the
     * spinner when the menu is built in the middle of a load.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves the WebView geolocation setting untouched, and the chrome
     * client denies every location prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Requested together under request code 1. onRequestPermissionsResult needs every entry
     * granted before it allows the origin.
     */
    private static String[] locationPermissions = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Held between a location prompt and its answer, then cleared in onRequestPermissionsResult.
     * The dialog listeners read these fields rather than their own captured values.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The order matters: the clients and all settings are installed before any loadUrl or
     * restoreState below, so the first page already runs with JavaScript, storage, cookie and zoom
     * settings in place.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(themeResId == -1){
            themeResId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Html40534_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name. For example, package com.ElraRia gives
        // /data/data/com.ElraRia/databases/.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        // Allows cookies for file: URLs, which is the scheme of every page this screen loads from
        // bundled assets.
        CookieManager.setAcceptFileSchemeCookies(true);
        //noinspection WrongConstant
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            //noinspection deprecated
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All the zoom settings follow zoomEnabled, but the on-screen zoom buttons stay hidden.
        // With zoom enabled, pinch zoom works without any visible controls.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to another app as ACTION_VIEW with both the URL and its MIME type.
        // If no activity accepts that pair, the bare URL goes to IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String targetUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which the null check below
            // covers.
            targetUrl = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }

        if (targetUrl != null && !targetUrl.equals("")) {
            targetUrl= "file:///android_asset/Html40534" + targetUrl;
            webView.loadUrl(targetUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html40534_webview_content));
        }

        // The same ad request is repeated in onDelayedAdLoad.
        LinearLayout layoutToShowAdIn = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layoutToShowAdIn, com.ElraRia.AdConfig.AdPlacement.CONTENT);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() { return false; }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40534_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    /**
     * The layout must contain webView1 and contentAdLayout, which onCreate looks up by id.
     */
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The reference is kept so refreshMenuItem and onPageFinished can swap the refresh icon
        // for a spinner and back. A load that started before the menu existed found this null,
        // hence the loading check below.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            refreshMenuItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Replaces the refresh icon with an indeterminate ProgressBar, and does nothing before the
     * menu exists. onPageFinished restores the icon by clearing the action view.
     */
    protected final void refreshMenuItem() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(Html40534.this));
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // webView is null after the render process is lost. pageUrl is preferred over
                // reload() because after a failed load the WebView shows about:blank, and reload()
                // would only reload that blank page.
                if (webView != null) {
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

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layoutToShowAdIn = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layoutToShowAdIn, com.ElraRia.AdConfig.AdPlacement.CONTENT);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history and only falls through to the default handling
        // when there is none or the view is gone. Because onPageFinished clears history on
        // about:blank, Back after an error screen leaves the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void onResume() {
        super.onResume();
        // Pauses and resumes the WebView together with the activity. Cookie syncing runs only
        // while the activity is in the foreground.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Writes the back/forward list into the bundle, which onCreate restores when no page
            // extra is given.
            webView.saveState(outState);
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and invokes it on the current view.
     * Lookup and invocation exceptions are caught and dropped, and nothing happens once webView is
     * null.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            //noinspection TryWithIdenticalCatches
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app handles it. It also
     * keeps pageUrl, loading and the refresh spinner in step with page loads, and turns main-page
     * errors into a blank page with a retry dialog.
     */
    final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Most recent URL the client loaded or handed off, replayed when about:blank is requested.
         * Note the launch helpers record the rebuilt URI, not the clicked one.
         */
        String lastUrl = "";

        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Both error callbacks forward to showRetryDialog. It ignores any URL other than pageUrl,
         * so failed images or scripts on a page do not blank it.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showRetryDialog(view, request.getUrl().toString());
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return this.handleUrlOverride(view, request.getUrl());
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: returning true stops the WebView from loading it.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrlOverride(view, uri);
        }

        /**
         * Returns true when the URL was handled elsewhere or dropped, and false to let the WebView
         * load it. The checks run in a fixed order: app URIs, tel, sms/smsto (only with external
         * links off), mailto, geo, market and vnd.youtube, and only then the externalLinksEnabled
         * branch.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            //noinspection RedundantIfStatement
            if (UriUtils.isAppUri(uri)) {
                // An app URI is always consumed; failure to open it only shows a toast.
                boolean result = IntentUtils.openUri(Html40534.this, uri);
                if (!result) {
                    Toast.makeText(
                            Html40534.this.getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT
                    ).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                launchIntentOrToast(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // With external links enabled, sms and smsto skip this branch and reach the
            // external-link handling below.
            if (!Html40534.this.externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs still load in place, while other schemes are converted and opened outside.
            // An exception on that path lands in the empty catch, and a toast follows: for a web
            // URI it uses the display form, with a converted URI it shows that URI and keeps it as
            // lastUrl, and otherwise it shows the original.
            if (Html40534.this.externalLinksEnabled) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    else {
                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                        try {
                            IntentUtils.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html40534.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = externalUrl;
                        return true;
                    }
                } catch (Exception e) {
                }

                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                }
                else if (externalUri != null) {
                    Toast.makeText(
                            Html40534.this.getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)),
                            Toast.LENGTH_SHORT
                    ).show();

                    lastUrl = externalUrl;
                    return true;
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url;
                return true;
            }
            else {
                // The asset webkit base URL loads as is, without updating lastUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }

                // A blank page replays the last URL: protocol links are handled again, others are reloaded
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean isProtocolSpecific = false;
                    if (lastUri != null) {
                        String lastUriScheme = lastUri.getScheme();
                        if ("andromo".equals(lastUriScheme)
                                || "tel".equals(lastUriScheme)
                                || "mailto".equals(lastUriScheme)
                                || "geo".equals(lastUriScheme)
                                || "market".equals(lastUriScheme)
                                || "vnd.youtube".equals(lastUriScheme)
                                || "sms".equals(lastUriScheme)
                                || "smsto".equals(lastUriScheme)) {
                            isProtocolSpecific = true;
                        }
                    }

                    if (isProtocolSpecific) {
                        handleUrlOverride(view, lastUri);
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }

                    return true;
                }
                else {
                    // Any other URL is recorded as the replay target and loaded by the WebView.
                    lastUrl = url;
                    return false;
                }
            }
        }

        /**
         * lastUrl is recorded before the launch, so even a failed launch becomes the about:blank
         * replay target. The caller returns true whatever this returns.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            String url = uri.toString();
            lastUrl = url;

            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                Html40534.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html40534.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * A resource id of 0 suppresses the toast; otherwise it names the kind of app that was
         * missing.
         */
        private boolean launchIntentOrToast(String action, Uri uri, int noAppsMsgResId) {
            String url = uri.toString();
            lastUrl = url;

            try {
                Intent intent = new Intent(action, uri);
                Html40534.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (noAppsMsgResId != 0) {
                    Toast.makeText(Html40534.this.getApplicationContext(), noAppsMsgResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private void showRetryDialog(final WebView view, String failingUrl) {
            // Only a failure of the main page counts. The page is swapped for about:blank;
            // onPageStarted keeps pageUrl unchanged for that URL, so Retry reloads the page that
            // failed, and onPageFinished clears its history.
            if (Html40534.this.pageUrl != null && Html40534.this.pageUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The dialog is only built for a resumed, non-finishing activity, so no dialog is
                // attached to a paused or closing screen.
                if (Html40534.this.resumed && !Html40534.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40534.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (Html40534.this.pageUrl != null) {
                                view.loadUrl(Html40534.this.pageUrl);
                            }

                        }
                    });
                    builder.setNegativeButton("Cancel", new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.show();
                }
            }

        }

        /**
         * Returning true tells the system the loss was handled, so the app process keeps running.
         * The null webView then makes refresh, Back, lifecycle and save-state code skip the view.
         */
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Html40534.this.webView != null) {
                Html40534.this.webView.destroy();
                Html40534.this.webView = null;
            }

            return true;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so pageUrl keeps pointing at the real page after an error.
            if (!url.equals("about:blank")) {
                Html40534.this.pageUrl = url;
            }

            Html40534.this.loading = true;
            refreshMenuItem();
        }

        public void onPageFinished(WebView view, String url) {
            Html40534.this.loading = false;
            MenuItem item = Html40534.this.refreshItem;
            if (item != null) {
                Html40534.this.refreshItem.setActionView(null);
            }

            // Cookies are flushed after each finished page. Clearing history on about:blank keeps
            // Back from returning to the blank error screen.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }

        }
    }

    /**
     * Handles the database quota and geolocation prompts raised by page scripts.
     */
    final class ArchiveChromeClient extends WebChromeClient {

        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates; for example, an estimate of 1,000,000
            // bytes yields a 2,000,000-byte quota.
            quotaUpdater.updateQuota(2*estimatedSize);
        }

        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Html40534.this.geolocationEnabled) {
                int fineLocationPermission = android.support.v4.content.ContextCompat.checkSelfPermission(Html40534.this, "android.permission.ACCESS_FINE_LOCATION");
                int coarseLocationPermission = android.support.v4.content.ContextCompat.checkSelfPermission(Html40534.this, "android.permission.ACCESS_COARSE_LOCATION");
                // Both fine and coarse location must be granted before the origin is allowed, and
                // the grant is not remembered (retain = false).
                if (fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so the dialog buttons or onRequestPermissionsResult can answer later.
                    // A second prompt before that answer replaces the first.
                    Html40534.this.pendingGeoCallback = callback;
                    Html40534.this.pendingGeoOrigin = origin;
                    // A rationale dialog is shown first when the system reports it should be.
                    // Otherwise the system permission request goes out directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html40534.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html40534.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        String message = Html40534.this.getString(R.string.location_permission_request);
                        OnClickListener buttonListener = new OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Negative denies the page. Positive asks the system. Request
                                    // code 1 must match the check in onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html40534.this.pendingGeoCallback.invoke(Html40534.this.pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html40534.this, Html40534.locationPermissions, 1);
                                }

                            }
                        };
                        OnCancelListener cancelListener = new OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Html40534.this.pendingGeoCallback.invoke(Html40534.this.pendingGeoOrigin, false, false);
                            }
                        };
                        (new android.support.v7.app.AlertDialog.Builder(Html40534.this)).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        // Uses the same request code 1 as the rationale dialog's positive button.
                        ActivityCompat.requestPermissions(Html40534.this, Html40534.locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation switched off, each origin is refused and the refusal is not
                // retained.
                callback.invoke(origin, false, false);
            }

        }
    }

    /**
     * Handles only request code 1 while a prompt is pending. Every result must be granted, and an
     * empty result array, as from an interrupted request, counts as denied; for example, [GRANTED,
     * DENIED] gives false. Clearing the pending pair afterwards sends a later stray code-1 result
     * to super.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            boolean allPermissionsGranted = true;
            if (grantResults.length > 0) {
                int l = grantResults.length;

                for (int i = 0; i < l; ++i) {
                    int grantResult = grantResults[i];
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }
            } else {
                allPermissionsGranted = false;
            }

            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allPermissionsGranted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }
}
