/*
 * Shows an HTML page in a WebView inside an activity with a toolbar and a content ad. The page
 * comes from one of three sources: a page name in an intent extra, resolved under the bundled
 * asset folder; a saved WebView state; or the default URL in a string resource. WebPageClient
 * intercepts navigation and hands app URIs and tel, sms, mailto, geo, market and similar schemes
 * to other apps through intents. It remembers each handed-off URL in lastUrl so that a following
 * about:blank can replay it. WebChromeHandler answers geolocation prompts, keeping the callback
 * and origin in fields until the permission result or a dialog button answers them. The page
 * callbacks write currentUrl and pageLoading, which drive the refresh spinner, the refresh action
 * and the retry dialog.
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

@SuppressWarnings("FieldCanBeLocal")
public class Html40488 extends AndromoActivity {

    /**
     * Static, so every instance shares it; only isParentReachable uses it, always with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();


    //Configuration
    private boolean openExternally = false;
    /**
     * While false, onCreate leaves WebView geolocation off and WebChromeHandler denies every
     * geolocation prompt without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four settings in onCreate: built-in zoom, zoom support, overview mode and wide
     * viewport. The on-screen zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;

    //View objects
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs. Page callbacks can fire before the menu exists, so
     * every use checks for null.
     */
    MenuItem refreshMenuItem;

    //Theme id
    int themeId = -1;


    //State
    private int pendingState = -1;
    /**
     * URL of the last page that started loading, never about:blank. Refresh and the retry dialog
     * reload it.
     */
    private String currentUrl;
    /**
     * True from onPageStarted to onPageFinished. It lets onCreateOptionsMenu show the spinner when
     * the menu is built during a load.
     */
    private boolean pageLoading = false;
    /**
     * True between onResume and onPause. The retry dialog is only shown while it is true.
     */
    private boolean resumed;


    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means not yet resolved, so the theme is resolved at most once per instance.
        if (themeId == -1){
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html40488_activity_title);

        //Create webview
        CookieSyncManager.createInstance(this);
        // Looked up in the layout set by setContentView(). The rest of onCreate assumes this
        // returns the view and not null.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeHandler());

        //Configure geolocation if enabled
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        //Set up WebView client
        webView.setWebViewClient(new WebPageClient());

        //General configuration
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        //Local storage
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, so for com.ElraRia the path is
        // /data/data/com.ElraRia/databases/.
        webView.getSettings().setDatabasePath( "/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        //Cookies
        CookieManager.getInstance().setAcceptCookie(true);
        //noinspection deprecation
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        //Activate mixed content mode for new APIs
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both compatibility mixed content mode and per-WebView third-party cookies exist only
            // from Lollipop on, hence the version guard.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        //Plugins
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // The plugin state is set only on versions above ECLAIR_MR1.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        //Zoom configuration
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the overlay zoom controls are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        //Set up the download listener
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The WebView saves nothing itself. The download is offered to any app that can
                // view the URL with its MIME type. If no app matches, it falls back to opening the
                // bare URL through IntentUtils.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        //Check if we have a destination page
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra yields null. The check below treats null and empty the same way.
            pageName = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }

        //Load specific page or restore or load default
        if (pageName != null && !pageName.equals("")) {
            String url = "file:///android_asset/Html40488" + pageName;
            webView.loadUrl(url);
        } else {
            //Is there a saved state?
            if (savedInstanceState != null) {
                // Saved state is used only when no page extra was given, so an explicit page wins
                // over restoring history.
                webView.restoreState(savedInstanceState);
            } else {
                //New instance, load default URL
                webView.loadUrl(getString(R.string.Html40488_webview_content));
            }
        }

        //Create ads
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        //Store refresh menu item
        refreshMenuItem = menu.findItem(R.id.refresh);
        // If a load began before the menu existed, onPageStarted found refreshMenuItem null and
        // showed nothing. This catches up.
        if (pageLoading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Swaps the refresh icon for a progress bar. onPageFinished sets the action view back to null
     * to restore the icon.
     */
    protected final void showLoadingIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(Html40488.this));
        }
    }


    //Calls a WebView lifecycle method through reflection, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // The method is looked up by name with no parameters. Any lookup or invocation
                // failure is swallowed, so an unknown name does nothing.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40488_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container that onCreate uses.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history. It falls to default handling only when there is no
        // history, or when webView is null after a render crash.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // currentUrl is preferred over reload(). After the error path has loaded
                // about:blank, refresh then returns to the failed page instead of reloading the
                // blank one.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }



    @Override
    public void onPause() {
        super.onPause();
        // Pauses WebView processing through reflection. onResume resumes it the same way.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }



    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both location permissions are requested together with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] permissionNames = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handled here only when the request code is 1 and a prompt is waiting; everything else
        // goes to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = false;
            // An empty result array counts as denied. Otherwise every entry must be granted: fine
            // granted but coarse denied gives false.
            if (grantResults.length > 0) {
                granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // The last argument false tells the WebView not to retain the decision, so the next
            // prompt from this origin asks again.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // With both fields cleared, a later result with code 1 but no waiting prompt goes to
            // the superclass.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }




    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        // Lets showRetryDialog show dialogs again.
        resumed = true;
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves WebView history into the bundle that onCreate later passes to restoreState
            // when no page extra is present.
            webView.saveState(outState);
        }
    }


    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }



    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }





    /**
     * Chrome client that grows database quota on demand and brokers geolocation prompts through
     * runtime permissions.
     */
    final class WebChromeHandler extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size: an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            //Check if support has been enabled
            if (geolocationEnabled) {
                //Check if we already have permission
                boolean fineLocation = android.support.v4.content.ContextCompat.checkSelfPermission(Html40488.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean coarseLocation = android.support.v4.content.ContextCompat.checkSelfPermission(Html40488.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // Both permissions must already be granted. With only one granted, the request
                // path below runs.
                if (fineLocation && coarseLocation) {
                    //Permission is already granted
                    callback.invoke(origin, true, false);
                } else {
                    //Save the callback
                    pendingGeoCallback = callback;
                    // Stored so the permission result or the dialog buttons can answer later. A
                    // new prompt overwrites one that is still waiting.
                    pendingGeoOrigin = origin;

                    //Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html40488.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html40488.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // The explanation dialog appears only when the system reports that a
                        // rationale should be shown for either permission. Otherwise permissions
                        // are requested directly.
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the permission request, which is answered in
                                // onRequestPermissionsResult. Cancel denies the origin at once.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Request the permission
                                        ActivityCompat.requestPermissions(Html40488.this, permissionNames, 1);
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
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button, such as with back, also
                                // denies the origin.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html40488.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        //Request the permission
                        ActivityCompat.requestPermissions(Html40488.this, permissionNames, 1);
                    }
                }
            } else {
                // With geolocation disabled, every prompt is denied without asking the user.
                callback.invoke(origin, false, false);
            }
        }


    }


    /**
     * Web client that routes navigation, tracks loading state and turns main-page load errors into
     * a retry dialog.
     */
    final class WebPageClient extends WebViewClient {
        /**
         * The last URL handed off or allowed to load. It starts empty, and the about:blank branch
         * uses it to decide what to replay.
         */
        String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // A WebView whose renderer died cannot be reused, so it is destroyed and the field
            // nulled. Other code checks webView for null. Returning true tells the system the app
            // handled the crash.
            if (webView != null){
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer overload goes straight to handleUrlScheme, skipping the empty-URL check
            // done in the string overload.
            return handleUrlScheme(view, request.getUrl());
        }


        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            //Handle empty URL
            if (urlString == null || urlString.equals("")) {
                // A null or empty URL is consumed, so the WebView loads nothing, and it is
                // recorded as lastUrl.
                lastUrl = urlString;
                return true;
            }

            //Parse URL
            final Uri url = Uri.parse(urlString);

            //Check for alternative scheme
            return handleUrlScheme(view, url);
        }


        /**
         * Returns true when the navigation is consumed and false when the WebView should load it.
         * Cases are checked in order: app URIs, fixed schemes, external mode, the webkit asset
         * URL, about:blank, then the default.
         */
        private boolean handleUrlScheme(WebView view, Uri url) {
            String scheme = url.getScheme();
            String urlString = url.toString();

            //Handle special cases
            if (UriUtils.isAppUri(url)) {
                // If no app opens the URI, a toast shows its display form. The URL counts as
                // handled either way.
                if (!IntentUtils.openUri(Html40488.this, url)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                String number = UriUtils.getPhoneNumber(url);
                // The number is taken from the tel URI and rebuilt through IntentFactory.
                // ACTION_DIAL then opens the dialer without placing a call.
                Uri uri = IntentFactory.buildUri(number, 5432);
                launchActionIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                //Launch sms application
                Uri uri = IntentFactory.buildUri(url, 5432);
                // sms and smsto are handled here only while openExternally is false. The result of
                // launchSchemeIntent is ignored, so the URL is consumed even if no app starts.
                launchSchemeIntent(uri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // mailto and geo both open with ACTION_VIEW, each with its own failure message.
                Uri uri = IntentFactory.buildUri(url, 5418);
                launchActionIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri uri = IntentFactory.buildUri(url, 5418);
                launchActionIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri uri = IntentFactory.buildUri(url, 5432);
                launchActionIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri uri = IntentFactory.buildUri(url, 5383);
                launchActionIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            }

            //Check if we should open pages externally
            if (openExternally) {

                //Check if this is a special scheme
                Uri uri = null;
                // In external mode, web URIs still load in the WebView. Any other URI is converted
                // by IntentFactory.toExternalUri and opened outside.
                try {
                    //Let the web view handle this URI
                    if (UriUtils.isWebUri(url)){
                        lastUrl = urlString;
                        return false;
                    }

                    uri = IntentFactory.toExternalUri(url);
                    String newUrl = uri.toString();

                    //Launch the URL
                    try {
                        IntentUtils.openUrl(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException ex2) {
                        // With no app to open the converted URL, a toast is shown, but the URL
                        // still counts as handled.
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    //Store URL and return true to indicate URL was handled
                    lastUrl = newUrl;
                    return true;
                } catch (Exception ex) {

                    //Show appropriate message
                    if (UriUtils.isWebUri(url)) {
                        // Any other failure gets a toast. A web URI is shown in its formatted
                        // display form.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(url))), Toast.LENGTH_SHORT).show();
                    } else {
                        // If conversion succeeded before the failure, the converted URI is
                        // reported and remembered. Otherwise the original URL is.
                        if (uri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = uri.toString();
                            return true;
                        }
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
                    }

                    //Store URL and return true to indicate URL was handled
                    lastUrl = urlString;
                    return true;
                }
            }

            //Let the web view load the webkit asset URL
            if ("file:///android_asset/webkit/".equals(urlString)) {
                // This exact webkit asset URL always loads in the WebView.
                return false;
            }

            //Check if it is about:blank after a URI that was handled outside the web view
            if ("about:blank".equalsIgnoreCase(urlString)) {
                // about:blank after a handed-off URL replays that URL. For example, with lastUrl
                // "tel:123" the tel scheme matches the list, and handleUrlScheme opens the dialer
                // again. Any other previous URL is loaded back into the view.
                Uri lastUri = Uri.parse(lastUrl);
                boolean uriSupported = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    uriSupported =
                            "andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);
                }
                if (uriSupported){
                    @SuppressWarnings("UnnecessaryLocalVariable")
                    Uri redirectUri = lastUri;
                    handleUrlScheme(view, redirectUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                // about:blank is always consumed here, so the WebView never loads it through this
                // path.
                return true;
            }


            //Default to the web view
            lastUrl = urlString;
            return false;
        }


        private boolean launchSchemeIntent(Uri uri, String scheme) {
            Intent intent;
            // lastUrl is set before trying, so it holds the URI even when no app can open it.
            lastUrl = uri.toString();
            try {
                intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex3) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }


        /**
         * Returns false on failure. Passing 0 as errorMessageResourceId suppresses the toast.
         */
        private boolean launchActionIntent(String action, Uri uri, int errorMessageResourceId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex4) {
                if (errorMessageResourceId != 0){
                    Toast.makeText(getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            //Update state
            pageLoading = false;


            //Reset refresh button animation
            if (refreshMenuItem != null) {
                // Restores the plain refresh icon that showLoadingIndicator replaced.
                refreshMenuItem.setActionView(null);
            }

            //Flush cookies
            CookieSyncManager.getInstance().sync();

            //Clear webview history if at about:blank
            if (url.equals("about:blank")) {
                // Clearing history at about:blank leaves canGoBack false, so back leaves the
                // activity instead of returning to pages before the blank one.
                view.clearHistory();
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps the failed page after
            // showRetryDialog loads the blank page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            showLoadingIndicator();

        }

        private void showRetryDialog(final WebView view, String url) {
            // Acts only when the failing URL is the current page. An error for a sub-resource,
            // such as an image at another URL, is ignored.
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                // The blank page replaces the error page in every case. The dialog is shown only
                // while resumed and not finishing.
                if (resumed && !isFinishing()) {
                    //noinspection DialogTitleCapitalization
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40488.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                // currentUrl still holds the failed page, because about:blank is
                                // never recorded there.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int code, String message, String url) {
            // The legacy error callback and the request-based one below both lead to
            // showRetryDialog. The newer one passes the request URL as a string.
            showRetryDialog(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    @SuppressWarnings("UnusedParameters")
    @Override
    protected void setContentView(){
        // This layout supplies the webView1 and contentAdLayout views that onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.webview_main);
    }
}
