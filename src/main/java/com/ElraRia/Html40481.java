/*
 * Hosts a WebView that shows a bundled asset page, a saved state or a configured start page, and
 * routes each link by its scheme: web links load in place, while tel, mailto, geo and similar
 * links are handed to other apps through intents. PageViewClient does this routing and tracks page
 * loads, keeping reloadUrl and pageLoading current for the refresh menu item and the retry dialog.
 * ChromeViewClient answers geolocation prompts, and it may park the WebView callback in
 * pendingGeoCallback until onRequestPermissionsResult delivers the answer. The lifecycle methods
 * pause and resume the WebView and cookie syncing, and resumed tracks whether a dialog may be
 * shown.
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
import java.lang.reflect.Method;

public class Html40481 extends AndromoActivity
{
	/**
	 * Assigned in onCreate and set back to null in onRenderProcessGone, which is why the other
	 * methods check it for null before use.
	 */
	WebView webView;
    MenuItem refreshItem;

    /**
     * Holds the URL of the last page whose load started, but never about:blank. The refresh item
     * and the retry dialog both reload it.
     */
    private String reloadUrl;
    /**
     * True between onResume and onPause. showRetryDialog opens its dialog only while this is true.
     */
    private boolean resumed;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 means no theme has been resolved yet, so the theme is looked up once here and kept
        // for later calls.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }
        
        setToolbarTitle(R.string.Html40481_activity_title);

        // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
        // getInstance, so this must run before any of them.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeViewClient());
        // The same flag is read again in onGeolocationPermissionsShowPrompt, so the WebView
        // setting and the prompt handling always agree.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the database directory from the package name, giving
        // /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // The mixed-content mode and the per-WebView third-party cookie setting exist only from
        // API 21, so they are applied only on those devices.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled controls all four zoom and viewport settings together. The on-screen zoom
        // buttons stay hidden either way, so zoom works by pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Attempt to process attachments with external app
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The download is first offered to any app that views this URL and MIME type. If
                // none is found, IntentUtils opens the URL instead.
                i.setDataAndType(Uri.parse(url), mimetype);
                // The return makes the fallback run only when startActivity throws
                // ActivityNotFoundException.
                try {
                    startActivity(i);
                    return;
                } catch (ActivityNotFoundException e) {
                	IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // The first page comes from a navigation extra if one is present, otherwise from the saved
        // state, otherwise from the configured string resource. getStringExtra returns null when
        // the extra is absent, which is why the check below tests for null as well as empty.
        String navPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navPage = intent.getStringExtra("com.ElraRia" + ".NAVIGATION_PAGE");
        }

        if (navPage != null && !navPage.equals("")) {
        	String pageUrl = "file:///android_asset/" + "Html40481" + navPage;
            webView.loadUrl(pageUrl);
        }
        else if (savedInstanceState != null) {
            // Saved WebView state is used only when no navigation page was requested, so a
            // navigation intent takes priority over restoring the previous page.
            webView.restoreState(savedInstanceState);
        }
        else {
	        webView.loadUrl(getString(R.string.Html40481_webview_content));
        }
        
        // Loads an ad into the content layout now. onDelayedAdLoad repeats the same call later.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The menu may be built after onPageStarted has already fired, so the spinner is shown
        // here if a page is still loading.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
        	updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setContentView() {
        // The layout must provide webView1 and contentAdLayout, because onCreate looks up both.
        setContentView(R.layout.webview_main);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Html40481_activity_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isParentReachable() {
    	// parentChecker is a static instance shared by every instance of this activity.
    	return parentChecker.isReachable(this, "material");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Check if the key event was the Back button and if there's history
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        // Back steps through the WebView history first and leaves the activity only when there
	        // is no earlier page.
	        webView.goBack();
	        return true;
	    }
	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior (probably exit the activity)
	    return super.onKeyDown(keyCode, event);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null) {
            	// reloadUrl is preferred over reload() because a failed load replaces the page
            	// with about:blank, and reload() would then reload the blank page rather than the
            	// page that failed.
            	if (reloadUrl != null) {
            		webView.loadUrl(reloadUrl);
            	}
            	else {
            		webView.reload();
            	}
            }
            break;

        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }

    /** {@inheritDoc} */
    @Override
    public void onPause() {
        super.onPause();
        // The WebView's onPause and onResume are looked up by name at run time; if lookup or
        // invocation fails, the call is skipped.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while the activity is paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    /** {@inheritDoc} */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // The saved WebView state is what onCreate restores when the activity is recreated
            // without a navigation page.
            webView.saveState(outState);
        }
    }
    
    /** Calls the webView's named method if it exists */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod is called with no parameter types, so only a public method that takes
                // no arguments can match.
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            }
            catch (NoSuchMethodException e) {
                // Do nothing
            }
            catch (IllegalAccessException e) {
                // Do nothing
            }
            catch (InvocationTargetException e) {
                // Do nothing
            }
        }
    }
    
    /**
     * Replaces the refresh item's view with a spinner. onPageFinished clears it by setting the
     * action view back to null.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
        	refreshItem.setActionView(new android.widget.ProgressBar(Html40481.this));
        }
    }
    
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it to restore
     * the spinner.
     */
    private boolean pageLoading = false;
    
    /**
     * In handleUrl this flag decides whether sms links use launchExternalIntent, and whether a
     * link that matches none of the fixed schemes goes through the general external branch or
     * loads in the WebView.
     */
    private boolean externalHandlersEnabled = false;
    private boolean geolocationEnabled = false;
    /**
     * While a runtime permission request is pending, the WebView callback and origin are kept here
     * so that the result for request code 1 can be passed back to the page.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    
    private boolean zoomEnabled = true;

    /** {@inheritDoc} */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code, or results that arrive with no pending geolocation
        // callback, are passed to the superclass.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean granted = false;
        // Access counts as granted only if there is at least one result and every result is
        // granted. For example, [GRANTED, DENIED] gives false, and an empty array, which is
        // returned for an interrupted request, also gives false.
        if (grantResults.length > 0) {
            granted = true;
            for (int gr : grantResults) {
                if (gr != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        // The last argument is false, so the decision is not remembered and a later prompt from
        // the same origin asks again.
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }
    
	private static ParentChecker parentChecker = new ParentChecker();
	
	private int savedThemeId = -1;
	int themeId = -1;

    final class ChromeViewClient extends WebChromeClient {
    	
    	@Override
    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
    		// Each time the quota is exceeded it is raised to twice the estimated size, so an
    		// estimate of 5 MB sets the quota to 10 MB.
    		quotaUpdater.updateQuota(estimatedSize * 2);
    	}

        // grant geolocation requests
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When geolocation is disabled, every request is denied. When it is enabled, both fine
            // and coarse location must already be held to grant access at once; otherwise the
            // callback is stored, and a rationale dialog is shown first if the system asks for
            // one, before the permissions are requested.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40481.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html40481.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    callback.invoke(origin, true, false);
                else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html40481.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html40481.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 is the code that
                                        // onRequestPermissionsResult accepts for geolocation.
                                        ActivityCompat.requestPermissions(Html40481.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel and dismissing the dialog both deny the pending
                                        // request.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html40481.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    }
                    else
                        ActivityCompat.requestPermissions(Html40481.this, locationPermissions, 1);
                }
            }
            else
                callback.invoke(origin, false, false);
        }
    }

    final class PageViewClient extends WebViewClient {

        /**
         * Records the last URL that handleUrl let load or handed to another app. handleUrl replays
         * it when a navigation to about:blank arrives.
         */
        String lastUrl = "";
        
    	/**
    	 * Returns false if starting the activity throws anything, and shows the given message
    	 * unless errorMessageResId is 0. lastUrl is updated before the attempt, so it changes even
    	 * when the attempt fails.
    	 */
    	private boolean startIntentForUri(String action, Uri uri, int errorMessageResId) {
    		boolean successful = true;
    		lastUrl = uri.toString();
    		try {
    			Intent i = new Intent(action, uri);
    			startActivity(i);
    		}
    		catch (Exception e) {
    			successful = false;
    			if (errorMessageResId != 0) {
    				Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
    			}
    		}
    		return successful;
    	}
    	
        
    	/**
    	 * Works like startIntentForUri, but builds the intent from the scheme and always shows the
    	 * same message on failure.
    	 */
    	private boolean launchExternalIntent(Uri uri, String scheme) {
    		boolean successful = true;
    		lastUrl = uri.toString();
    		try {
    			Intent i = IntentUtils.createIntent(uri, scheme);
    			startActivity(i);
    		}
    		catch (Exception e) {
    			successful = false;
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    		}
    		return successful;
    	}
        
        /**
         * Returns true when the WebView must not load the URL itself, and false when it should.
         * The checks run in order, so app URIs and the fixed schemes are handled before the
         * general external branch can see them.
         */
        private boolean handleUrl(WebView view, Uri uri) {
    		String scheme = uri.getScheme();
    		String url = uri.toString();
        	if (UriUtils.isAppUri(uri)) {
        		if (!IntentUtils.openUri(Html40481.this, uri)) {
        			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        		}
                lastUrl = uri.toString();
        		return true;
        	}
        	else if ("tel".equals(scheme)) {
        		// The phone number is taken from the URI and rebuilt into a new URI before
        		// ACTION_DIAL opens the dialer, so the call is not placed directly.
        		startIntentForUri(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
            	return true;
        	}
    		else if (!externalHandlersEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
    			launchExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
        		return true;
        	}
        	else if ("mailto".equals(scheme)) {
        		startIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
        		return true;
        	}
        	else if ("geo".equals(scheme)) {
        		startIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        		return true;
        	}
        	else if ("market".equals(scheme)) {
        		startIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        		return true;
        	}
        	else if ("vnd.youtube".equals(scheme)) {
        		startIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
        		return true;
        	}
        	else if (externalHandlersEnabled) {
	        	boolean handled = false;
	        	String externalUrl = null;
	        	Uri externalUri = null;
	        	try {
	        		boolean isWebUri = UriUtils.isWebUri(uri);
	        		if (isWebUri) {
	                    lastUrl = url;
	        			return false;
	        		}
	        		
	        		else {
	                	externalUri = IntentFactory.toExternalUri(uri);
	        			if (externalUri != null) {
	            			externalUrl = externalUri.toString();
		        	    	try {
		            			IntentUtils.openUrl(view.getContext(), externalUrl);
		        	    	}
		        	    	catch (ActivityNotFoundException e) {
		        	            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		        	    	}
	        				handled = true;
	        			}
	        		}
	        	}
	        	catch (Exception e) { /* Do nothing */ }

	        	if (handled) {
                    lastUrl = externalUrl;
	        		return true;
	        	}
	        	
	    		// A web URI only reaches here when the check inside the try threw before its
	    		// early return.
	    		if (UriUtils.isWebUri(uri)) {
		            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
	    		}
	    		else if (externalUri != null) {
		            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
		            lastUrl = externalUrl;
		            return true;
	    		}
	    		else {
		            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
	    		}
	    		
	            lastUrl = url;
	            return true;
        	}
        	else if ("file:///android_asset/webkit/".equals(url)) {
        		return false;
        	}
            else if ("about:blank".equalsIgnoreCase(url)) {
            	Uri lastUri = Uri.parse(lastUrl);
            	boolean external = false;
            	if (lastUri != null) {
                	String lastScheme = lastUri.getScheme();
                	external = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                			"geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                			"sms".equals(lastScheme) || "smsto".equals(lastScheme);
            	}
            	if (external) {
            		handleUrl(view, lastUri);
            	}
            	else {
            		view.loadUrl(lastUrl);
            	}
                return true;
            }

            // Any other URL loads in the WebView and is recorded as the last URL.
            lastUrl = url;

        	return false;
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// A null or empty URL returns true, so the WebView loads nothing.
        	if (url != null && !url.equals("")) {
        		return handleUrl(view, Uri.parse(url));
        	}
        	lastUrl = url;
        	return true;
        }
        
        @TargetApi(Build.VERSION_CODES.N)
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        	// On API 24 and later, the WebView calls this overload, which takes the same route
        	// through handleUrl.
        	Uri uri = request.getUrl();
        	return handleUrl(view, uri);
        }
        
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			@SuppressWarnings("unused")
			int errorCode = error.getErrorCode();
			// Both error callbacks pass the failing URL to showRetryDialog.
			showRetryDialog(view, request.getUrl().toString());
		}

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	showRetryDialog(view, failingUrl);
        }
        
		/**
		 * The dialog appears only when the failing URL equals reloadUrl, so errors for other URLs
		 * than the page being loaded are ignored. The view is first switched to about:blank;
		 * onPageStarted does not store that URL, so reloadUrl still names the failed page that
		 * Retry loads again. No dialog is shown while the activity is paused or finishing.
		 */
		private void showRetryDialog(final WebView view, String failingUrl) {
			// Show alert dialog to confirm re-try
			if (reloadUrl != null && reloadUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
    			if (!resumed || isFinishing()) {
    				return;
    			}
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40481.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Re-load the requested page
						if (reloadUrl != null) {
							view.loadUrl(reloadUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel dialog
						dialog.dismiss();
					}
				});
				
				builder.create().show();
			}
		}

		@Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Once the renderer has gone, the WebView is destroyed and the field is set to null so
            // that later calls skip it. Returning true tells the framework the app has handled the
            // loss, so the app keeps running.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so that refresh and retry still target the real page.
            if (!url.equals("about:blank")) {
            	reloadUrl = url;
            }
        	pageLoading = true;
        	updateRefreshItem();
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
        	pageLoading = false;
            if (refreshItem != null) {
            	refreshItem.setActionView(null);
            }
            // Cookies are synced after every finished page.
            CookieSyncManager.getInstance().sync();
            // Clearing the history after the blank page stops Back from returning to the page that
            // failed.
            if (url.equals("about:blank")) {
            	view.clearHistory();
            }
        }
    }
}
