/*
 * Hosts a WebView that shows a bundled asset page or a configured start URL inside a toolbar
 * activity, with ad loading, a refresh menu item that doubles as a spinner, and back-key
 * navigation through page history. onCreate configures the WebView settings, cookies and a
 * download listener, then chooses the first page from a navigation extra, saved state or a string
 * resource. The inner HtmlWebViewClient routes each link by scheme either to an external intent or
 * back into the WebView, remembering the last routed URL in lastLoadedUrl and the current page in
 * currentUrl for refresh and error retry. Lifecycle callbacks keep the resumed flag, which gates
 * error dialogs, and pause or resume the WebView and cookie sync. HtmlChromeClient and
 * onRequestPermissionsResult share pendingGeoCallback and pendingGeoOrigin so a geolocation prompt
 * can be answered after the runtime permission result arrives.
 */
package com.ElraRia;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Html40537 extends AndromoActivity {

	//
	// Constants.
	//
	
	private static final int GEOLOCATION_PERMISSION_REQUEST_CODE = 1;


	/**
	 * -1 marks the theme as not yet resolved; onCreate resolves it once through ThemeResolver.
	 */
	int themeId = -1;

	//
	// Activity navigation.
	//

	/**
	 * Calls a no-argument WebView method by name, if it exists.
	 */
	private void callWebViewMethod(final String name) {
	    // webView is null after onRenderProcessGone, so the reflective call is skipped then.
	    if (webView != null) {
		    try {
				// getMethod with no parameter types finds only a public no-argument method,
				// inherited ones included; a missing method or a failing call is swallowed so the
				// lifecycle callback still completes.
				final Method method = WebView.class.getMethod(name);
	            method.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// Not available; continue as usual.
			}
	    }
	}
	//
	// Loading spinner
	//

	MenuItem refreshItem;
	/**
	 * Set true by onPageStarted and false by onPageFinished, so a menu created in the middle of a
	 * load can still show the spinner.
	 */
	private boolean pageLoading = false;
    /**
     * Swaps the refresh item's view for an indeterminate ProgressBar; onPageFinished restores it
     * by setting the action view back to null. Does nothing before the options menu has been
     * inflated.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(Html40537.this));
        }
    }


	//
	// AndromoActivity
	//

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40537_activity_title);
    }


    //
	// Parent Activity checks.
	//

	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Delegates to the single static ParentChecker shared by every instance of this activity.
	 */
	@Override
	protected boolean isParentReachable() {
		// Our root activity.
		return parentChecker.isReachable(this, "material");
	}

	//
	// Activity lifecycle.
	//

	private String currentUrl;
	/**
	 * Set to null by onRenderProcessGone, which is why later uses check it first.
	 */
	WebView webView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Html40537_activity_title);
	    // The CookieSyncManager instance has to exist before getInstance is called in
	    // onPageFinished, onResume and onPause.
	    CookieSyncManager.createInstance(this);
	    webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());
		// geolocationEnabled starts false, and the same flag decides how HtmlChromeClient answers
		// location prompts.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new HtmlWebViewClient());
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      	webView.getSettings().setLightTouchEnabled(true);

	    webView.getSettings().setDatabaseEnabled(true);
	    // The path is built from the package name, so a package com.ElraRia gives
	    // /data/data/com.ElraRia/databases/.
	    String databasePath = "/data/data/" +
	        getPackageName() + "/databases/";
	    webView.getSettings().setDatabasePath(databasePath);

		webView.getSettings().setDomStorageEnabled(true);

	    CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed-content mode and third-party cookie settings exist only from API 21, hence the
		// guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// One flag drives all four zoom settings, while the on-screen zoom buttons stay hidden in
		// every case.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {

			// Offers the file to any app registered for its MIME type; when none exists it falls
			// back to opening the URL through IntentUtils.
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				// Let the browser download it.
				  IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra can return null, which the following check treats like an empty page.
			page = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE") ;
		}
		if ((page != null) && (!page.equals(""))) {
			String actualAssetPath = "file:///android_asset/" + "Html40537" + page;
			webView.loadUrl(actualAssetPath);	
		} else if (savedInstanceState != null) {
			// Restore webview state.
			webView.restoreState(savedInstanceState);
		} else {				
			webView.loadUrl(getString(R.string.Html40537_webview_content));
		}

		
		// onDelayedAdLoad makes the same call into the same container when the base activity asks
		// for a later ad load.
		final LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, ad, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, ad, AdConfig.AdPlacement.CONTENT);
	}

	final class HtmlWebViewClient
		extends WebViewClient
	{
		/**
		 * The most recently routed URL; the about:blank branch of handleUrl uses it to either
		 * re-dispatch an external link or reload the previous page.
		 */
		String lastLoadedUrl = "";

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view,
												final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null and empty URLs are consumed by returning true, so the WebView does not navigate
			// to them.
			if (url == null) {
				lastLoadedUrl = url;
				return true;
			}
			if (url.equals("")) {
				lastLoadedUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Returns true when the URI was consumed here and false when the WebView should load it
		 * itself. Branch order decides routing: app URIs, then tel, then sms only while external
		 * handling is off, then mailto, geo, market and vnd.youtube, then the generic external
		 * branch, then asset and about:blank pages, else the WebView.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			boolean startedExternal;

			String scheme = uri.getScheme();
			String urlString =  uri.toString();
			if (UriUtils.isAppUri(uri))
			{
				// A failed open only shows a toast; the URI is still consumed.
				if (!IntentUtils.openUri(Html40537.this, uri)) {
					String uriDescription = UriUtils.toDisplayString(uri);
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, uriDescription), Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = uri.toString();
				startedExternal = true;
			}
			else if ("tel".equals(scheme))
			{
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				final Uri intentUri = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432);
				launchIntentWithFallback(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
				startedExternal = true;
			}
			else if (!externalHandlingEnabled && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				uri = IntentFactory.buildUri(uri, 5432);
				// The boolean result is ignored; the link counts as consumed even when no app
				// could take it.
				startExternalIntent(uri, scheme);
				startedExternal = true;
			}
			else if ("mailto".equals(scheme))
			{
				uri = IntentFactory.buildUri(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
				startedExternal = true;
			}
			else if ("geo".equals(scheme))
			{
				uri = IntentFactory.buildUri(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
				startedExternal = true;
			}
			else if ("market".equals(scheme))
			{
				uri = IntentFactory.buildUri(uri, 5432);
				launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
				startedExternal = true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				uri = IntentFactory.buildUri(uri, 5383);
				launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
				startedExternal = true;
			}
			else if (externalHandlingEnabled)
			{				
				startedExternal = false;
				Uri uriForFailureMessage = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						// Load it inside the WebView.
						lastLoadedUrl = urlString;
						return false;
					}

					// All other uris are opened with an external application,
					// preferably a browser.
					Uri externalUri = IntentFactory.toExternalUri(uri);
					urlString = externalUri.toString();
					uriForFailureMessage = externalUri;
					
					final String finalUrl = urlString;

					try {
						IntentUtils.openUrl(view.getContext(), finalUrl);
					} catch (android.content.ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = finalUrl;
					startedExternal = true;
					// Cleared on success so the failure path sees a value only when an exception
					// came after toExternalUri.
					uriForFailureMessage = null;					
				}
				catch (Exception e) {
				}
				// Picks the toast text: a web URI gets formatted display text, a converted
				// external URI gets its own toast and an early return, anything else shows its raw
				// display string. Every path consumes the URI.
				if (!startedExternal)
				{
					Context applicationContext = getApplicationContext();
					Object[] formatArgs;

					// Will be true if it's an embedded uri we don't know how to handle.
					if (UriUtils.isWebUri(uri)) {
						formatArgs = new Object[] {
							 UriUtils.formatForDisplay(
							   UriUtils.toDisplayString(uri) 
							 )
						   };

					} else if (uriForFailureMessage != null) {
						String uriDescription = UriUtils.toDisplayString(uriForFailureMessage);
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, uriDescription),
							Toast.LENGTH_SHORT).show();
						startedExternal = true;
						lastLoadedUrl = urlString;
						return startedExternal;
					} else {
						formatArgs = new Object[] {UriUtils.toDisplayString(uri)};
					}
					Toast.makeText(applicationContext,
						getString(R.string.failed_to_open_url,
								formatArgs),
							Toast.LENGTH_SHORT).show();
					lastLoadedUrl = uri.toString();					
					startedExternal = true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(urlString))
			{
				// The asset webkit folder URL is always left to the WebView.
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(urlString))
			{
				// Uri.parse does not return null, so this reduces to a scheme check. Example:
				// lastLoadedUrl "tel:123" has scheme "tel", so handleUrl runs again and reopens
				// the dialer; an http URL is instead reloaded in the WebView.
				boolean special = false;
				Uri lastUri = Uri.parse(lastLoadedUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					special =
						"andromo".equals(lastScheme) ||
						"tel".equals(lastScheme) ||
						"mailto".equals(lastScheme) ||
						"geo".equals(lastScheme) ||
						"market".equals(lastScheme) ||
						"vnd.youtube".equals(lastScheme) ||
						"sms".equals(lastScheme) ||
						"smsto".equals(lastScheme);
				}
				if (special)
				{
					handleUrl(view, lastUri);
				}
				else
				{
					view.loadUrl(lastLoadedUrl);
				}
				startedExternal = true;
			}	
			else
			{
				// Inside the WebView.

				startedExternal = false;
			}


			// Non-consumed paths record the URL here; most consuming branches have already set
			// lastLoadedUrl through their helpers.
			if (!startedExternal) {
				lastLoadedUrl = urlString;
			}
			return startedExternal;
		}

		/**
		 * Records the URI before trying, so lastLoadedUrl changes even when the intent fails; any
		 * exception becomes a toast and a false result.
		 */
		private boolean startExternalIntent(Uri uri, String scheme) {
			boolean startedExternal;
			lastLoadedUrl = uri.toString();

			try
			{
				Intent intent = IntentUtils.createIntent(uri, scheme);
				Html40537.this.startActivity(intent);
				startedExternal = true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				startedExternal = false;
			}

			return startedExternal;
		}

		/**
		 * Records the target URI first; a failureMessageId of 0 would suppress the toast, although
		 * every caller here passes a message.
		 */
		private boolean launchIntentWithFallback(String action, final Uri intentUri, final int failureMessageId) {

			lastLoadedUrl = intentUri.toString();

			try {
					Intent intent = new Intent(action, intentUri);
					Html40537.this.startActivity(intent);
					return true;

			} catch (Exception ex) {
				if (failureMessageId != 0) {
					Toast.makeText(getApplicationContext(), failureMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
				
		}

		@Override
		public void onLoadResource(final WebView view, final String url) {
		}

		@Override
		public void onPageStarted(final WebView view,
								  final String url,
								  final Bitmap icon) {
			// about:blank is skipped so the error placeholder never replaces the page that refresh
			// and Retry reload.
			if (!url.equals("about:blank"))
				currentUrl = url;
			pageLoading = true;
			updateRefreshItem();
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			// Clearing the action view brings back the normal refresh icon that updateRefreshItem
			// replaced.
			pageLoading = false;
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }

			// Ensure cookies stored.
			CookieSyncManager.getInstance().sync();
			// When the blank placeholder finishes, the whole back history is dropped, so the back
			// key cannot return to it or to pages before it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Both error overloads end in showConnectionError, which needs only the failing URL.
			int errorCode = error.getErrorCode();
			String failingUrl = request.getUrl().toString();
			showConnectionError(view, failingUrl);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		/**
		 * Errors of subresources are ignored because only the URL matching currentUrl counts. The
		 * page is replaced with about:blank, and the dialog appears only while resumed and not
		 * finishing; Retry reloads currentUrl, which still names the failed page because
		 * onPageStarted ignores about:blank.
		 */
		private void showConnectionError(final WebView view, String failingUrl) {
			// Only handle errors of the current page, not of embedded content.
			if ((currentUrl != null) && (currentUrl.equals(failingUrl))) {
				view.loadUrl("about:blank");
				String body = "Please check your connection and try again.";
				String title = "No Internet connection";


				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(
							Html40537.this);

					alert.setTitle(title);
					alert.setMessage(body);
					alert.setPositiveButton(
							"Retry",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int whichButton) {
									if (currentUrl != null) {
										view.loadUrl(currentUrl);
									}
								}
							});
					alert.setNegativeButton(
							"Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							});

					alert.create().show();
				}
			}
		}

		/**
		 * Destroying and nulling the dead WebView and returning true reports the crash as handled,
		 * so the app process keeps running; later calls see the null and skip WebView work.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}

			return true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Forwards the pause and resume lifecycle to the WebView through reflection so a missing
		// method cannot break the activity.
		callWebViewMethod("onResume");
    	CookieSyncManager.getInstance().startSync();
    	// While resumed is false, showConnectionError swaps to about:blank but shows no dialog.
    	resumed  = true;
	}

	@Override
	public void onPause() {
		super.onPause();
    	callWebViewMethod("onPause");
    	CookieSyncManager.getInstance().stopSync();
    	resumed = false;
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
	public void onSaveInstanceState(Bundle outState) {		
        super.onSaveInstanceState(outState);
        if (webView != null) {
        	// Lets onCreate restore history and position when the activity is recreated without a
        	// page extra.
        	webView.saveState(outState);
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back steps through WebView history first and leaves the activity only when there is
	    // nothing to go back to.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    
		return super.onKeyDown(keyCode, event);
		
	}

	private int lastRequestCode = -1;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so page callbacks can swap the spinner in and out; if a load is already running the
		// spinner is shown at once.
		refreshItem = menu.findItem(R.id.refresh);
		// Figure out whether it should be shown.
		if (pageLoading)
		{
			updateRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Handle item selection
        switch (item.getItemId()) {
			case R.id.refresh:
            	if (webView != null) {
	            	// Loading currentUrl instead of reload() brings back the real page after an
	            	// error left about:blank on screen; reload is used only before any page has
	            	// started.
	            	if (currentUrl != null) {
	            		webView.loadUrl(currentUrl);
	            	} else {
	            		webView.reload();
	            	}
	            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


	//
	// Settings.
	//
	
	private boolean resumed;
	/**
	 * When true, ordinary links open in external apps unless they are web URIs, and sms links use
	 * the generic path.
	 */
	private boolean externalHandlingEnabled = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled= true;
	final class HtmlChromeClient extends WebChromeClient {

		@Override
        public void onExceededDatabaseQuota(
           String url, String databaseIdentifier, long currentQuota,
           long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
          // Grants twice the size the page asked for, so an estimate of 5 MB yields a 10 MB quota.
          quotaUpdater.updateQuota(estimatedSize * 2);
        }

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
		                                               final GeolocationPermissions.Callback callback)
		{
			// Disabled geolocation denies at once with retain false, so the page may prompt again
			// later.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
			} else {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40537.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Html40537.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					// Allows only when both fine and coarse permissions are already granted, again
					// without remembering the decision.
					callback.invoke(origin, true, false);
				} else {
					// Stored before any request so onRequestPermissionsResult or the rationale
					// dialog can answer the WebView later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// The system request is made directly unless either permission needs a
					// rationale, in which case a dialog explains first and OK then makes the same
					// request.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html40537.this,
							Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Html40537.this,
									Manifest.permission.ACCESS_COARSE_LOCATION)) {

						ActivityCompat.requestPermissions(Html40537.this,
								locationPermissions,
								GEOLOCATION_PERMISSION_REQUEST_CODE);

					} else {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener
								= new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html40537.this,
												locationPermissions,
												GEOLOCATION_PERMISSION_REQUEST_CODE);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining or cancelling the rationale dialog denies the
										// pending origin without asking the system.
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

						android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html40537.this);
						alert.setMessage(message);
						alert.setPositiveButton(android.R.string.ok, listener);
						alert.setNegativeButton(android.R.string.cancel, listener);
						alert.setOnCancelListener(cancelListener);

						alert.create().show();
					}
				}
			}
		}
	}
	/**
	 * Both permissions are requested together, and the result handler allows only when every one
	 * of them was granted.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION};

	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case GEOLOCATION_PERMISSION_REQUEST_CODE: {
				// Answers only when a prompt is pending. An empty result array, such as an
				// interrupted request, denies; results [GRANTED, DENIED] also deny. Both pending
				// fields are cleared afterwards and the method returns without calling super.
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean allowRequest = false;
					if (grantResults.length > 0) {
						allowRequest = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								allowRequest = false;
								break;
							}
						}
					}

					pendingGeoCallback.invoke(pendingGeoOrigin, allowRequest, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					return;
				}


				break;
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
