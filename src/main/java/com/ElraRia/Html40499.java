/*
 * Shows bundled or remote HTML in one WebView screen and ties its settings, cookies, downloads,
 * back navigation, refresh, geolocation prompts and load errors to the activity lifecycle.
 * onCreate configures the WebView and picks what to load: an asset page named by the
 * NAVIGATION_PAGE extra, else saved state, else a string resource. The inner web client keeps the
 * last started non-blank URL in homeUrl and the last handled URL in lastUrl, and the refresh item,
 * the retry dialog and the about:blank handling read these back. Non-web schemes are passed to
 * other apps through intents, with a toast when none can take them. A geolocation prompt parks its
 * WebView callback in two fields until a dialog or onRequestPermissionsResult with request code 1
 * answers it.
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

public class Html40499 extends AndromoActivity
{
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html40499_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Reads the parent class names from a string-array resource on each call.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

    /**
     * Package-visible and set to null by onRenderProcessGone, which is why each later use checks
     * it for null first.
     */
    WebView webView;
    /**
     * True between onResume and onPause; showRetryDialog opens its dialog only while this is true.
     */
    private boolean resumed;
	/**
	 * -1 means not yet resolved; onCreate resolves it once.
	 */
	int themeResId = -1;
	private int restoredPosition = -1;
	/**
	 * With this false, sms and smsto links go through launchUriIntent, and handleUrl skips its
	 * external-open branch.
	 */
	private boolean openExternally = false;
	/**
	 * With this false, geolocation is never turned on in the settings and
	 * onGeolocationPermissionsShowPrompt denies every prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;

    /**
     * Null until the first non-blank page starts loading; refresh reloads it, and the retry dialog
     * appears only when the failing URL equals it.
     */
    private String homeUrl;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (themeResId == -1) {
			themeResId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Html40499_activity_title);

		// Creates the sync manager that onPause, onResume and onPageFinished later reach through
		// getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new HtmlChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new HtmlWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, so package "a.b" gives "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Enable cookies.
		android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

        cookieManager.setAcceptFileSchemeCookies(true);

		// Mixed-content mode and per-WebView third-party cookies exist only from API 21, so they
		// are set behind this check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Enable third-party cookies for the WebView.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons stay hidden, so pinch zoom is the only zoom gesture even when
		// zoomEnabled is true.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Hands the download URL and its MIME type to any app that views that pair; if no
                // activity matches, it retries with the bare URL through IntentUtils.openUrl.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		// Becomes null when the intent lacks the extra, so the test below covers both null and
		// empty.
		String navigationPage = "";

		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals(""))
		{
			// Load an internal page.

			String assetPrefix = "file:///android_asset/";
			String indexPageName = "Html40499";
			String url = assetPrefix + indexPageName + navigationPage;

			webView.loadUrl(url);
		}
		else
		{
			// Saved WebView state is restored only when no navigation page was requested;
			// otherwise the requested page wins.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				String content = getString(R.string.Html40499_webview_content);
				// The string resource is passed straight to loadUrl, so it must hold a URL.
				webView.loadUrl(content);
			}
		}

		// Set view for ads
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Repeats the ad request from onCreate into the same content layout.
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks the WebView history first and falls to the default handling only when
		// there is no page to return to or the WebView is gone.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it; a
	 * missing method or a failed call is swallowed, so the call then does nothing.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			Method method;
			try {
				method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Pauses the WebView, stops cookie syncing and clears resumed so no retry dialog is shown
		// while the screen is in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Writes the back and forward list into the same bundle that onCreate hands to
			// restoreState.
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
	public void onDestroy() {
		super.onDestroy();
	}
	

    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
     * can show the spinner at once.
     */
    private boolean pageLoading = false;

    private MenuItem refreshItem;

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);

        // Stays null until the menu is created, which is why updateRefreshItem and onPageFinished
        // check it.
        refreshItem = menu.findItem(R.id.refresh);

		if (pageLoading) {
			updateRefreshItem();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			// Swaps the refresh icon for a fresh ProgressBar; onPageFinished sets the action view
			// back to null to bring the icon back.
			refreshItem.setActionView(new android.widget.ProgressBar(Html40499.this));
		}
	}


    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Reloads homeUrl rather than the current page, so after an error has replaced the
				// page with about:blank, refresh returns to the last real URL.
				if (homeUrl != null) {
					webView.loadUrl(homeUrl);
				} else {
					webView.reload();
				}
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}


    private class HtmlChromeClient extends WebChromeClient {
    	
    	@Override
    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
    		// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
    		quotaUpdater.updateQuota(estimatedSize * 2);
    	}

    	@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
    		if (geolocationEnabled) {
    			// Allows at once only if both fine and coarse location are already granted; the
    			// final false keeps the answer from being remembered.
    			if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40499.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
    				 == PackageManager.PERMISSION_GRANTED
    				 && android.support.v4.content.ContextCompat.checkSelfPermission(Html40499.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
    					== PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
					return;
    			}

    			// Stored so a dialog button or onRequestPermissionsResult can answer later; a new
    			// prompt overwrites one still unanswered.
    			pendingLocationCallback = callback;
    			pendingLocationOrigin = origin;

				// When a rationale is due, a dialog explains it: OK requests both permissions with
				// code 1, while Cancel or dismissing denies the origin.
				if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html40499.this, Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Html40499.this, Manifest.permission.ACCESS_COARSE_LOCATION)) { 
    				String message = getString(R.string.location_permission_request);

			        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								android.support.v4.app.ActivityCompat.requestPermissions(Html40499.this, locationPermissions, 1);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
								pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
								break;
							}
						}
					};

					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
						}
					};

					new android.support.v7.app.AlertDialog.Builder(Html40499.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
                } else {
					// No rationale needed, so the permissions are requested directly with the same
					// code.
					android.support.v4.app.ActivityCompat.requestPermissions(Html40499.this, locationPermissions, 1);
                }
            } else {
                callback.invoke(origin, false, false);
    		}
    	}
    }

	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;
	/**
	 * Requested together, so grantResults comes back with one entry for each of these.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Only code 1 with a parked callback is handled here; any other result goes to the
		// superclass.
		if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {
			boolean granted = true;
			// Allowed only if every result is granted, so {GRANTED, DENIED} gives false; an empty
			// result array also counts as a denial.
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}
			
			pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
			// Cleared so a later result with no new prompt cannot reach a stale callback.
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	final class HtmlWebViewClient extends WebViewClient {

		/**
		 * Acts only when the failing URL is homeUrl, the page itself and not a subresource. It
		 * swaps in about:blank to hide the error page and, if the screen is visible and not
		 * finishing, offers Retry, which reloads homeUrl; onPageStarted ignores about:blank, so
		 * homeUrl still names the failed page.
		 */
		private void showRetryDialog(final WebView view, String url) {
			if (homeUrl != null && homeUrl.equals(url)) {
				view.loadUrl("about:blank");

				if (resumed && !Html40499.this.isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40499.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");

					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							if (homeUrl != null) {
								view.loadUrl(homeUrl);
							}
						}
					});

					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});

					builder.create().show();
				}
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}
    	
    	@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			
			if (refreshItem != null) {
				refreshItem.setActionView(null);
			}

			// Flush cookies to persistent storage.
			CookieSyncManager.getInstance().sync();

			// Clearing history here means the back key cannot walk back past the blank page shown
			// after an error.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			//don't set about:blank as base URL
			if (!url.equals("about:blank")) {
				homeUrl = url;
			}
			// Shows the spinner on the refresh item as soon as any load begins.
			pageLoading = true;
			updateRefreshItem();
		}
			
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older error callback, which reports only the failing URL string.
			showRetryDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view,
									WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();

			// Newer callback; it can fire for subresources too, and showRetryDialog filters those
			// out by comparing with homeUrl.
			showRetryDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail){
			// Destroys the dead WebView and drops the field; returning true reports the crash as
			// handled so the app keeps running.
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

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			
			// Both overrides converge on handleUrl, which decides whether the WebView loads the
			// URL.
			return handleUrl(view, uri);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed: it is recorded in lastUrl and the load is
			// cancelled.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				
				return handleUrl(view, uri);
		    } else {
				lastUrl = url;

				return true;
			}
		}
		
	    /**
	     * Returns true when it consumed the URL (an intent, a toast or its own reload) and false
	     * to let the WebView load it. It tests, in order: app URIs, tel, sms and smsto, mailto,
	     * geo, market, vnd.youtube, the external-open mode, the webkit asset page and about:blank;
	     * any other URL is recorded and loaded normally.
	     */
	    private boolean handleUrl(WebView view, Uri uri) {
    		String scheme = uri.getScheme();
	    	String url = uri.toString();

			if (UriUtils.isAppUri(uri)) {
				// A toast reports an app URI that no activity could open.
				if (!IntentUtils.openUri(Html40499.this, uri)) {
					String description = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
					Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();

				return true;
			} else if ("tel".equals(scheme)) {
            	// Only the phone number is taken from the link before it goes to the dialer.
            	Uri intentUri = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432);

            	launchIntentWithFallback(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
            	return true;
	    	}

			// When openExternally is true, sms links skip this branch and reach the external-open
			// branch below.
			if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            	Uri intentUri = IntentFactory.buildUri(uri, 5432);

            	launchUriIntent(intentUri, scheme);
            	return true;
		    }
	    	if ("mailto".equals(scheme)) {
            	Uri intentUri = IntentFactory.buildUri(uri, 5418);

            	launchIntentWithFallback(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
            	return true;
	    	}
	    	if ("geo".equals(scheme)) {
            	Uri intentUri = IntentFactory.buildUri(uri, 5418);

            	launchIntentWithFallback(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
            	return true;
	    	}
	    	if ("market".equals(scheme)) {
            	Uri intentUri = IntentFactory.buildUri(uri, 5432);

            	launchIntentWithFallback(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
            	return true;
	    	}
	    	if ("vnd.youtube".equals(scheme)) {
            	Uri intentUri = IntentFactory.buildUri(uri, 5383);

            	launchIntentWithFallback(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
            	return true;
	    	}

            // In external mode, web URIs still load in the WebView, while other URIs are converted
            // and opened elsewhere. Any exception lands in the catch, which toasts with the best
            // URI it has; every path except the web case returns true.
            if (openExternally) {
				Uri intentUri = null;
				String intentUrl = null;

				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false; // Let the WebView handle it.
					} else {
						intentUri = IntentFactory.toExternalUri(uri);
						intentUrl = intentUri.toString();
					}

					try {
						IntentUtils.openUrl(view.getContext(), intentUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = intentUrl;

					return true;
				} catch (Exception e) {
					if (UriUtils.isWebUri(uri)) {
						String protocol = UriUtils.toDisplayString(uri);
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(protocol)), Toast.LENGTH_SHORT).show();
					} else if (intentUri != null) {
						String description = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri));
						Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();

						lastUrl = intentUrl;

						return true;
					} else {
						String description = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
						Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();
					}

					lastUrl = url;

					return true;
				}
			}

            // This exact asset URL is left to the WebView.
            if ("file:///android_asset/webkit/".equals(url)) {
            	return false; // Let the WebView handle loading for this.
			}

			// A navigation to about:blank replays lastUrl: if that held an app scheme such as a
			// tel link, it is routed through handleUrl again; otherwise the WebView reloads it.
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri loadUri = Uri.parse(lastUrl);
				boolean isAppScheme = false;
				if (loadUri != null) {
					String loadScheme = loadUri.getScheme();
					// Schemes that are handed to other apps instead of being loaded in the WebView.
					isAppScheme = "andromo".equals(loadScheme) || "tel".equals(loadScheme)
							|| "mailto".equals(loadScheme) || "geo".equals(loadScheme)
							|| "market".equals(loadScheme) || "vnd.youtube".equals(loadScheme)
							|| "sms".equals(loadScheme) || "smsto".equals(loadScheme);
				}

				if (isAppScheme) {
					handleUrl(view, loadUri);
				} else {
					view.loadUrl(lastUrl);
				}

				return true;
			}

			// An ordinary link is recorded and then loaded by the WebView itself.
			lastUrl = url;
			return false;
	    }

    	/**
    	 * Records the URI in lastUrl before trying, so a later about:blank can replay it. Any
    	 * exception shows the fallback toast unless the message id is 0, and the method returns
    	 * whether the intent started.
    	 */
    	private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessageId) {
			lastUrl = uri.toString();

			try {
        		Intent intent = new Intent(action, uri);
        		
           		startActivity(intent);

				return true;
           	} catch (Exception e) {
           		if (fallbackMessageId != 0) {
					Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
				}

				return false;
	       	}
    	}

		/**
		 * Builds the intent from the URI and its scheme through IntentUtils; any failure shows a
		 * generic no-app toast and yields false.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
            	
               	startActivity(intent);

       			return true;
	       	} catch (Exception e) {
				String errorMessage = getString(R.string.no_app_found_to_open_url);
				Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
	       	}

			return false;
	    }

    	/**
    	 * Most recent URL loaded or handed off, shared by every handling path; the about:blank
    	 * branch reads it back.
    	 */
    	String lastUrl = "";
    }
}
