/*
 * Hosts one WebView that shows either a bundled asset page or a start URL from a string resource,
 * and routes link clicks by URI scheme. onCreate sets up the WebView, cookies and downloads, picks
 * the first page, then loads an ad. PageClient writes the page being loaded into the shared
 * currentUrl field, which the refresh item and the load-error dialog reuse. The loading flag and
 * refreshItem keep the progress spinner right whichever of menu creation and page start comes
 * first. A location prompt that needs runtime permission parks its callback and origin in fields
 * until onRequestPermissionsResult answers request code 1.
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

public class Html40483 extends AndromoActivity {

/**
 * Both location permissions are requested together under request code 1, and the grant counts only
 * if every returned result is granted.
 */
private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so every instance shares it; isParentReachable queries it with "material".
     */
    private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();
    int themeResId = -1;
	WebView webView;
    private String currentUrl;
    private boolean resumed;
    MenuItem refreshItem;
    private boolean loading = false;
    private int pendingRequestCode = -1;
    /**
     * While false, sms and smsto links go through launchExternalIntent and the catch-all external
     * branch of handleUrlScheme never runs.
     */
    private boolean useExternalHandler = false;
    /**
     * While false, the WebView geolocation setting stays off and ChromeClient denies every
     * location prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Set together with pendingLocationOrigin while a permission request is in flight;
     * onRequestPermissionsResult answers the page through it and then clears both.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection; a missing method, an
     * access failure or an exception thrown inside the call is swallowed, and nothing happens
     * while webView is null, as after onRenderProcessGone.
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

     /**
      * Replaces the refresh item's view with a spinner; onPageFinished restores the plain item by
      * setting the action view back to null.
      */
     protected final void updateRefreshItem() {
         if (refreshItem != null) {
             refreshItem.setActionView(new android.widget.ProgressBar(Html40483.this));
         }
     }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40483_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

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
        return andromoHelper.isReachable(this, "material");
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
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // -1 marks themeResId as not yet resolved, so it is resolved only once.
        if(themeResId == -1) {
            themeResId = ThemeResolver.resolve(this);
        }
		setToolbarTitle(R.string.Html40483_activity_title);
		// The sync manager is created here so the getInstance calls in onResume, onPause and
		// onPageFinished find an instance.
		CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // With geolocation left off, location requests from pages are denied in ChromeClient.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's private data directory, built from its package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        // Lets pages loaded from file URLs, such as the bundled asset pages, keep cookies.
        CookieManager.setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookies are set only from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom is on with the on-screen buttons hidden, and pages use
        // a wide viewport zoomed out to fit.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
		    @Override
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
		        // A download is handed to whatever app views that URL and MIME type; if none
		        // exists, IntentUtils.openUrl gets the bare URL.
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setDataAndType(Uri.parse(url), mimeType);
		        try {
                    startActivity(i);
                }catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String page = "";
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // getStringExtra may return null, which is why the check below tests for null as well
            // as empty.
            page = startingIntent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }

        if (page != null && ! page.equals("")) {
		    String url = "file:///android_asset/Html40483" + page;
            webView.loadUrl(url);

        } else {

            // Saved WebView state is used only when no page extra was given, so an extra wins even
            // when the activity is recreated.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html40483_webview_content));
            }
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // A load that began before the menu existed gets its spinner here.
        if (loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ke) {
		// Back first steps through WebView history; the default back action runs only when there
		// is no history or the WebView is gone.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, ke);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.refresh:
            if (webView != null) {
                // currentUrl is the last page started other than about:blank, so after an error
                // replaced the page with about:blank, refresh retries the failed page rather than
                // the blank one.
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
	
	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
        // Cleared so handleLoadError shows no dialog while the activity is paused.
        this.resumed = false;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        boolean granted;

        // Only request code 1 with a parked callback and origin is handled here; anything else
        // goes to the base class.
        if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {

            granted = true;
            // An empty result array counts as denied, and one denied result denies all; with fine
            // granted and coarse denied, granted ends false.
            if (grantResults.length > 0) {
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }

            // The final false asks the WebView not to remember this decision for the origin.
            pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
            pendingLocationCallback = null;
            pendingLocationOrigin = null;

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
        this.resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    if (webView != null) {
	        // The saved history is what onCreate restores when it was started without a page
	        // extra.
	        webView.saveState(outState);
	    }
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    final class ChromeClient extends WebChromeClient {
	    @Override
	    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota becomes double the estimated size; an estimate of 5 MB gives a quota of 10
            // MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
	    }

        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both permissions must already be granted for the origin to be allowed without
                // asking.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40483.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html40483.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {

                    // Parked before any dialog or request so the dialog buttons and
                    // onRequestPermissionsResult can answer the page later.
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;

                    // A rationale dialog appears first when the system asks for one; OK goes on to
                    // the request, while Cancel or dismissing the dialog denies the origin.
                    if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html40483.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html40483.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        android.support.v4.app.ActivityCompat.requestPermissions(Html40483.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40483.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        // No rationale is needed, so the system permission dialog is shown
                        // directly.
                        android.support.v4.app.ActivityCompat.requestPermissions(Html40483.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation is disabled, so deny the request straight away
                callback.invoke(origin, false, false);
            }
        }
    }

	final class PageClient extends WebViewClient {
		/**
		 * The last URL taken through routing; the about:blank branch of handleUrlScheme replays
		 * it.
		 */
		String lastUrl = "";

        /**
         * Reacts only when the failing URL equals currentUrl, so errors on other URLs are ignored;
         * the page is swapped for about:blank and a retry dialog shows only while the activity is
         * resumed and not finishing.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && ! isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40483.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (currentUrl != null) {
                                // currentUrl still holds the failed page, because onPageStarted
                                // does not record about:blank.
                                view.loadUrl(currentUrl);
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

        /**
         * Records the URL first so an about:blank retry can replay it; any exception from building
         * or starting the intent shows a toast and returns false, a result the callers ignore.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);

                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same pattern with an explicit action; an errorResource of 0 fails without a toast.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorResource) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorResource != 0) {
                    Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the URL was dealt with here and the WebView must not load it, false
         * when the WebView should load it. Branch order matters: app URIs, tel, sms, mailto, geo,
         * market and vnd.youtube are tested before the external-handler branch, and that branch
         * returns before the asset and about:blank checks, which run only while useExternalHandler
         * is false.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String url = uri.toString();

    	    // Returns true even when opening fails, so the WebView never tries to load an app URI
    	    // itself.
    	    if (UriUtils.isAppUri(uri)) {
    	    	if (! IntentUtils.openUri(Html40483.this, uri)) {
    	    		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
    	    	}
    	    	lastUrl = uri.toString();
    	        return true;

            } else if ("tel".equals(scheme)) {
                // The phone number is pulled out and rebuilt into a URI for the dialer, which only
                // fills in the number.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;

    	    } else if (! useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
	        	launchExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
	        	return true;

    	    } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
                                    
    	    } else if (useExternalHandler) {

                // Both stay null until conversion succeeds, so the fallback below can tell how far
                // the attempt got.
                String intentUrl = null;
                Uri intentUri = null;

                try {
                    // The WebView loads these itself
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    // Non-web URIs are converted and opened outside; a missing handler is caught
                    // here, and the link still counts as handled.
                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), intentUrl);
                    } catch (final ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                } catch (Exception e) {
                }

                // Reached only after an exception; the toast shows the most specific form
                // available, the web URI, then the converted URI, then the original, and every
                // path returns true so the WebView skips it.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                } else if (intentUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = intentUrl;
                    return true;
                }
                
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = url;
                return true;

	        } else if ("file:///android_asset/webkit/".equals(url)) {
	        	return false;

            // about:blank does not replace the content, so retry the last URL instead
            } else if ("about:blank".equalsIgnoreCase(url)) {

                // lastUrl is reparsed; if its scheme is one routed outside the WebView, routing
                // runs again, so a lastUrl of "tel:123" would open the dialer again, and any other
                // URL is loaded back into the WebView.
                Uri parsed = Uri.parse(lastUrl);
                boolean retry = false;

                if (parsed != null) {

                    // Schemes handled outside the WebView go through the handler again
                    String lastScheme = parsed.getScheme();
                    retry = "andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
                }

                if (retry) {
                    handleUrlScheme(view, parsed);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
	        }
	    	
	        // Any other URL is recorded and left for the WebView to load.
	        lastUrl = url;
	        return false;
        }

		@Override
		public void onLoadResource(WebView view, String url) {}
		
		@Override
		public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }
			// Pushes the page's cookies to storage once it has finished loading.
			CookieSyncManager.getInstance().sync();

            // If we loaded about:blank successfully, discard that from the back stack, otherwise
            // you'd have to go BACK twice to get back to the last good page
			if (url.equals("about:blank")) {
                view.clearHistory();
            }
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so currentUrl keeps the page that failed for refresh
            // and retry.
            if (! url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            updateRefreshItem();
		}
		
		@Override
		public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            // Both error callbacks funnel into handleLoadError, whose currentUrl check decides
            // whether to react.
            handleLoadError(view, failingUrl);
		}

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            error.getErrorCode();
            // The request-based callback also fires for errors on page resources; comparing with
            // currentUrl keeps the dialog to the page being loaded.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
            // The crashed WebView is destroyed and the field nulled, which the null checks in
            // onKeyDown, refresh, onSaveInstanceState and invokeWebViewMethod rely on; returning
            // true tells the system the crash was dealt with.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	        return super.shouldInterceptRequest(view, url);
	    }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri parsed = request.getUrl();
            return handleUrlScheme(view, parsed);
        }

        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A null or empty URL is swallowed; returning true stops the WebView from loading it.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            // Older callback; the string is parsed into a Uri so both overloads share one routing
            // path.
            return handleUrlScheme(view, Uri.parse(url));
        }
	}
}
