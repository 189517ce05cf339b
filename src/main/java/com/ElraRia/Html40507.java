/*
 * Shows web content in a WebView inside a toolbar activity and sends links with special schemes to
 * other apps. onCreate sets up the WebView, cookies and downloads, then loads an asset page named
 * by an intent extra, a saved state, or a default URL from resources. ChromeClient answers storage
 * quota and geolocation prompts, keeping a pending geolocation answer in geoCallback and geoOrigin
 * until the permission result arrives. PageWebViewClient keeps currentUrl and pageLoading up to
 * date for the refresh item and the error dialog, and its handleUrl chooses which navigations
 * leave the WebView. handleUrl records lastUrl so that a later about:blank request can replay the
 * last link.
 */
package com.ElraRia;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Html40507 
	extends AndromoActivity
{

	/**
	 * Requested together under request code 1; onRequestPermissionsResult answers the pending
	 * geolocation prompt only for that code.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION,
	};

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	
	/** The web view. */
    WebView webView;
	
    /** The current url. */
    private String currentUrl;
    
	/** The refresh menu item. */
	MenuItem refreshMenuItem;
	
	/** The is resumed. */
	private boolean resumed;

	/**
	 * -1 marks the theme as not yet resolved, so onCreate resolves it only while it still holds
	 * this value.
	 */
	int theme = -1;
	
	private int lastRequestCode = -1;

    /**
     * With false, handleUrl sends sms and smsto links to openUriWithScheme and never takes the
     * branch that converts non-web URIs through IntentFactory.
     */
    private boolean useIntentFallback = false;
    
	/**
	 * Set true in onPageStarted and false in onPageFinished, so a menu created during a load can
	 * still show the progress view.
	 */
	private boolean pageLoading = false;

    /**
     * While false, onCreate leaves WebView geolocation off and ChromeClient denies every origin at
     * once.
     */
    private boolean geolocationEnabled = false;
    
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a geolocation prompt that is waiting for a runtime permission answer;
     * onRequestPermissionsResult invokes it and then clears it and geoOrigin.
     */
    private GeolocationPermissions.Callback geoCallback = null;

    private String geoOrigin = null;
    
	/**
	 * Invokes a no-argument WebView method by name, ignoring failures.
	 */
	private void callWebViewMethod(final String methodName)
	{
		if (this.webView != null)
		{
			try
			{
				// Looks up a public no-argument method by name through reflection; if it is absent
				// or the call throws, the exception is swallowed and the WebView is left as it
				// was.
				final Method method = WebView.class.getMethod(methodName);
				method.invoke(this.webView);
			}
			catch (final NoSuchMethodException e)
			{
			}
			catch (final IllegalAccessException e)
			{
			}
			catch (final InvocationTargetException e)
			{
			}
		}
	}

	/**
	 * Swaps the refresh icon for a spinner while a page loads; onPageFinished puts the icon back
	 * by clearing the action view. Does nothing until onCreateOptionsMenu has stored the item.
	 */
	protected final void updateRefreshItem()
	{
		if (this.refreshMenuItem != null)
		{
			this.refreshMenuItem.setActionView(new android.widget.ProgressBar(Html40507.this));
		}
	}

	/**
	 * Gets the activity title for analytics.
	 *
	 * @return the activity title for analytics
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html40507_activity_title);
	}

	/**
	 * {@inheritDoc} 
	 * @see com.ElraRia.AndromoActivity#getActivityTypeForAnalytics()
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

	/**
	 * Whether the Activity needs to handle custom window color
	 *
	 * @return <code>true</code> if custom window color needs to be handled
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * Gets the parent class names array.
	 *
	 * @return the parent class names array
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * {@inheritDoc}
	 * @see com.ElraRia.AndromoActivity#isDetailActivity()
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Is parent reachable.
	 *
	 * @return true, if successful
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Checks if is toolbar enabled.
	 *
	 * @return true, if is toolbar enabled
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Set correct theme
		if (this.theme == -1)
		{
		    // Resolved only while theme still holds the -1 default.
		    this.theme = ThemeResolver.resolve(this);
		}

      setToolbarTitle(R.string.Html40507_activity_title);

        // The sync manager is created here because onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
		this.webView = (WebView) findViewById(R.id.webView1);

        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
        this.webView.setWebViewClient(new PageWebViewClient());

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);

        this.webView.getSettings().setDatabaseEnabled(true);
       	// For a package named com.example.app this gives /data/data/com.example.app/databases/.
       	this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

        this.webView.getSettings().setDomStorageEnabled(true);
        
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);

	    // From Lollipop on, compatibility mode lets HTTPS pages load some HTTP subresources, and
	    // third-party cookies must be turned on explicitly for this WebView.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		    CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
	    }

		// The plugin setting is applied only above Eclair MR1, where the setter exists.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	        
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

		// Downloads are handed to any app that can view the URL with its MIME type; if none
		// exists, IntentUtils.openUrl gets the bare URL instead.
		this.webView.setDownloadListener(new DownloadListener() {
	    	public void onDownloadStart(final String url, final String userAgent,
	    			final String contentDisposition, final String mimeType,
	    			final long contentLength) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(Html40507.this.webView.getContext(), url);
				}
	    	}
	    });
        
        final String navigationPage;
        
        final Intent intent = getIntent();
        // A null intent yields an empty string, which the next check treats like a missing extra.
        navigationPage = intent != null ? intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE") : "";

        if (navigationPage != null && !navigationPage.equals(""))
        {
            final String navigationUrl = "file:///android_asset/Html40507" + navigationPage;
            this.webView.loadUrl(navigationUrl);
        }
        else if (savedInstanceState != null)
        {
            // Restores the history that onSaveInstanceState stored with saveState.
            this.webView.restoreState(savedInstanceState);
        }
        else
        {
            this.webView.loadUrl(getString(R.string.Html40507_webview_content));
        }

        // The same content ad is loaded again from onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @SuppressLint("NewApi")
	final class ChromeClient extends WebChromeClient
	{
	 	/* (non-Javadoc)
		 * @see android.webkit.WebChromeClient#onExceededDatabaseQuota(java.lang.String, java.lang.String, long, long, long, android.webkit.WebStorage.QuotaUpdater)
		 */
		@Override
		public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater)
	 	{
	 		// Grants twice the size the page asked for, ignoring the current quota: an estimate of
	 		// 1,048,576 bytes gives a quota of 2,097,152.
	 		quotaUpdater.updateQuota(estimatedSize * 2);
	 	}

	 	/**
	 	 * Denies at once when geolocation is off. Allows at once when both location permissions
	 	 * are already granted. Otherwise it parks the callback and asks for the permissions,
	 	 * showing a rationale dialog first if the system says one is needed.
	 	 */
	 	@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
	 	{
	 		if (Html40507.this.geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html40507.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html40507.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// The last argument false means the answer is not retained, so the WebView
					// asks again on the next request from this origin.
					callback.invoke(origin, true, false);
				} else {
					// Kept on the activity so the permission result or the dialog can answer
					// later; a new prompt replaces one that has not been answered yet.
					Html40507.this.geoCallback = callback;
					Html40507.this.geoOrigin = origin;
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html40507.this, Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Html40507.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Request code 1 is the only code onRequestPermissionsResult routes to the
						// stored callback.
						ActivityCompat.requestPermissions(Html40507.this, LOCATION_PERMISSIONS, 1);
					} else {
						final String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html40507.this, LOCATION_PERMISSIONS, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel denies the stored origin straight away; no
										// permission request is made.
										Html40507.this.geoCallback.invoke(Html40507.this.geoOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog with back also denies, so the page is not left
						// waiting for an answer.
						android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Html40507.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								Html40507.this.geoCallback.invoke(Html40507.this.geoOrigin, false, false);
							}
						});
						dialog.create().show();
					}
				}
			} else {
		 		callback.invoke(origin, false, false);
		 	}
	 	}
	}

	final class PageWebViewClient extends WebViewClient
	{
		/**
		 * The last URL this client allowed or handed off; an about:blank request replays it.
		 * Starts empty.
		 */
		String lastUrl = "";

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onLoadResource(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public void onPageFinished(final WebView view, final String url)
		{
			Html40507.this.pageLoading = false;
			
	        if (Html40507.this.refreshMenuItem != null)
	        {
	    		Html40507.this.refreshMenuItem.setActionView(null);
	        }

			// Flushes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
			
			if (url.equals("about:blank"))
			{
				// about:blank is the placeholder showErrorDialog loads after a failure; clearing
				// history drops it and every earlier entry, so the back key cannot return to it.
				view.clearHistory();
			}
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
		 */
		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
		{
			// about:blank is not recorded, so Retry and refresh reload the URL that failed rather
			// than the placeholder.
			if (!url.equals("about:blank"))
			{
				Html40507.this.currentUrl = url;
			}
			Html40507.this.pageLoading = true;
			updateRefreshItem();
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
		{
			// The failing URL is passed so that only failures of the main page, not of
			// subresources, produce the dialog.
			showErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error)
		{
			final int errorCode = error.getErrorCode();
			// The request URL is compared with currentUrl in showErrorDialog, so failed images or
			// scripts are ignored.
			showErrorDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroys the crashed WebView and clears the field; returning true reports the crash
			// as handled. The null checks in the key, menu, lifecycle and save-state code then
			// skip the missing view.
			if (webView != null){
				webView.destroy();
				webView = null;
			}
			return true;
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#shouldInterceptRequest(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			WebResourceResponse result;

            // Returns the default response, so the WebView fetches every request itself.
            result = super.shouldInterceptRequest(view, url);

            return result;
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, android.webkit.WebResourceRequest)
		 */
		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
	        final Uri uri = request.getUrl();

	        // This overload serves newer API levels; older ones call the String overload below,
	        // and both end in handleUrl.
	        return handleUrl(view, uri);
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url)
		{
			// A null or empty URL is consumed so nothing loads, and it is still recorded in
			// lastUrl.
			if (url != null && !url.equals(""))
			{
	        	final Uri uri = Uri.parse(url);
		        return handleUrl(view, uri);
			}
			else
			{
				lastUrl = url;
				
				return true;
			}
		}

	    /**
	     * Hands special schemes to other apps; returns whether the WebView must not load the URL itself.
	     */
	    private boolean handleUrl(final WebView view, final Uri uri)
	    {
		    // Checks run in order and the first match wins: app URIs, then tel, sms or smsto,
		    // mailto, geo, market and vnd.youtube, then the intent fallback, the webkit asset URL
		    // and about:blank. Anything else loads in the WebView.
		    final String scheme = uri.getScheme();
		    final String urlString = uri.toString();

		    if (UriUtils.isAppUri(uri))
		    {
		    	// A failed launch only shows a toast; the link is consumed either way.
		    	if (!IntentUtils.openUri(Html40507.this, uri))
		    	{
	    			Toast.makeText(Html40507.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
		    	}
		        lastUrl = uri.toString();
		        return true;
		    }
		    else if ("tel".equals(scheme))
		    {
		    	// ACTION_DIAL opens the dialer with the number filled in but does not place the
		    	// call.
		    	startActivityForAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
		    	return true;
		    }
		    else if (!Html40507.this.useIntentFallback && ("sms".equals(scheme) || "smsto".equals(scheme)))
		    {
		    	// The boolean returned by openUriWithScheme is not used; the link counts as
		    	// handled whether or not an app opened it.
		    	openUriWithScheme(IntentFactory.buildUri(uri, 5432), scheme);
		    	return true;
		    }
		    else if ("mailto".equals(scheme))
		    {
		    	startActivityForAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
		    	return true;
		    }
		    else if ("geo".equals(scheme))
		    {
		    	startActivityForAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
		    	return true;
		    }
		    else if ("market".equals(scheme))
		    {
		    	startActivityForAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
		    	return true;
		    }
		    else if ("vnd.youtube".equals(scheme))
		    {
		    	startActivityForAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
		    	return true;
		    }
		    else if (Html40507.this.useIntentFallback)
		    {
		    	// Web URIs still load inside the WebView. Any other URI is converted to an
		    	// external form and opened outside, with a toast if no app accepts it.
		    	String externalUrl = null;
		    	Uri externalUri = null;

		    	try
		    	{
		    		if (UriUtils.isWebUri(uri))
		    		{
			    		lastUrl = urlString;
		    			return false;
		    		}
			        externalUri = IntentFactory.toExternalUri(uri);
			        externalUrl = externalUri.toString();
		        	try
		        	{
				        IntentUtils.openUrl(view.getContext(), externalUrl);
		        	}
		        	catch (final ActivityNotFoundException e)
		        	{
		    			Toast.makeText(Html40507.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		        	}
			        lastUrl = externalUrl;
			        return true;
		    	}
		    	catch (final Exception e)
		    	{
		    		// Chooses the URI for the toast: the original web URI, the original one if
		    		// conversion threw before externalUri was set, or otherwise the converted one.
		    		if (UriUtils.isWebUri(uri))
		    		{
		    			Toast.makeText(Html40507.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
		    		}
		    		else if (externalUri == null)
		    		{
		    			Toast.makeText(Html40507.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
		    		}
		    		else
		    		{
		    			Toast.makeText(Html40507.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
		    			lastUrl = externalUrl;
			        	return true;
		    		}

		    		lastUrl = urlString;
		        	return true;
		    	}
		    }
	        else if ("file:///android_asset/webkit/".equals(urlString))
	        {
	        	return false;
	        }
	        else if ("about:blank".equalsIgnoreCase(urlString))
	        {
	        	// Replays the last link. For example, lastUrl "tel:555" goes back through
	        	// handleUrl to the dialer, while an https URL is loaded straight into the view.
	        	// The blank page itself is never loaded here.
	        	final Uri lastUri = Uri.parse(lastUrl);
	        	boolean shouldRoute = false;
	        	if (lastUri != null)
	        	{
		        	final String lastScheme = lastUri.getScheme();
		
		        	if ("andromo".equals(lastScheme) ||
		        			"tel".equals(lastScheme) ||
		        			"mailto".equals(lastScheme) ||
		        			"geo".equals(lastScheme) ||
		        			"market".equals(lastScheme) ||
		        			"vnd.youtube".equals(lastScheme) ||
		        			"sms".equals(lastScheme) ||
		        			"smsto".equals(lastScheme))
		        	{
		        		shouldRoute = true;
		        	}
	        	}

				if (shouldRoute)
				{
					handleUrl(view, lastUri);
				}
				else
				{
					view.loadUrl(lastUrl);
				}
	    		return true;
	        }
	        else
	        {
	        	// Ordinary pages are recorded and left to the WebView by returning false.
	        	lastUrl = urlString;
		        return false;
	        }
	    }
		
	 	/**
	 	 * Records lastUrl before launching, so an about:blank replay can route the link again. Any
	 	 * exception from building or starting the intent shows a toast and returns false.
	 	 */
	 	private boolean openUriWithScheme(final Uri uri, final String scheme)
	 	{
	 		lastUrl = uri.toString();
	 		
	 		try 
	 		{
	 			final Intent myIntent = IntentUtils.createIntent(uri, scheme);
	 			startActivity(myIntent);
	 			return true;
	 		} 
	 		catch (final Exception e) 
	 		{
	 			Toast.makeText(
	 					Html40507.this.getApplicationContext(),
	 					R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	 		}
	 		
	 		return false;
	 	}

	 	/**
	 	 * Launches a plain Intent for the action and URI; every exception is caught, not only a
	 	 * missing activity, and the method then returns false.
	 	 */
	 	private boolean startActivityForAction(final String action, final Uri uri, final int errorMessage)
	 	{
	 		// lastUrl is set before launching so the about:blank replay can route the link again.
	 		// An errorMessage of 0 means no toast on failure.
	 		lastUrl = uri.toString();
	 		
	 		try
	 		{
		 		final Intent myIntent = new Intent(action, uri);
		 		startActivity(myIntent);
		 		return true;
	 		}
	 		catch (final Exception e) 
	 		{
	 			if (errorMessage != 0)
	 			{
	 				Toast.makeText(Html40507.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
	 			}
	 		}

	 		return false;
	 	}

		/**
		 * Reacts only when the failed URL is the page being shown. It swaps that page for
		 * about:blank and offers Retry, which loads currentUrl; that field still holds the failed
		 * address because onPageStarted skips about:blank.
		 */
		@SuppressLint("NewApi")
		private void showErrorDialog(final WebView view, final String url)
	 	{
	 		if (Html40507.this.currentUrl != null && Html40507.this.currentUrl.equals(url))
	 		{
	 			view.loadUrl("about:blank");

	 			// No dialog is built while the activity is paused or finishing, because it would
	 			// have no foreground window to attach to.
	 			if (Html40507.this.resumed && !Html40507.this.isFinishing())
		 		{
			        final android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html40507.this);
	
			        // set dialog message
			        alertDialogBuilder
				        .setTitle("No Internet connection")
				        .setMessage("Please check your connection and try again.")
				        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				            public void onClick(final DialogInterface dialog, final int which) {
				        		if (Html40507.this.currentUrl != null)
				        		{
				                    view.loadUrl(Html40507.this.currentUrl);
				        		}
				            }
				        })
				        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				            public void onClick(final DialogInterface dialog, final int which) {
				                // close dialog
				                dialog.dismiss();
				            }
				        });
			
			 		// create alert dialog
			        final android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
			
			        // show it
			        alertDialog.show();
		 		}
	 		}
	 	}
	}

    /* (non-Javadoc)
     * @see com.ElraRia.AndromoActivity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.webview_options_menu, menu);

		// The item is kept so updateRefreshItem and onPageFinished can switch between the spinner
		// and the icon.
		this.refreshMenuItem = menu.findItem(R.id.refresh);

		// Restores the spinner when the menu is created after a load has already started.
		if (this.pageLoading)
		{
			updateRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
    }

    /* (non-Javadoc)
     * @see com.ElraRia.AndromoActivity#onDelayedAdLoad()
     */
    @Override
    public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

    /**
     * On destroy.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
	}

	/**
	 * On key down.
	 *
	 * @param keyCode the key code
	 * @param event the event
	 * @return true, if successful
	 */
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // Back walks the WebView history first; only at the first page does the key go to the
        // activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack())
        {
            this.webView.goBack();
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /* (non-Javadoc)
     * @see com.ElraRia.AndromoActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
		switch (item.getItemId())
		{
			// Loading currentUrl instead of reloading retries the real page after an error, since
			// the view then shows about:blank; reload is used only before any page has started.
			case R.id.refresh:
				if (this.webView != null)
				{
					if (this.currentUrl != null)
					{
						webView.loadUrl(this.currentUrl);
					}
					else
					{
						webView.reload();
					}
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
    }

	/**
	 * On pause.
	 */
	@Override
    public void onPause()
	{
		super.onPause();

		// Pauses WebView work through reflection, then stops cookie syncing.
		callWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
        
        // Cleared so showErrorDialog suppresses dialogs while the activity is in the background.
        this.resumed = false;
    }
	
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Answers only code 1 with a prompt still pending. Every result must be granted, and an
		// empty array, as when the request is interrupted, counts as a denial. The callback is
		// answered once and then cleared.
		if ((requestCode == 1) && (this.geoCallback != null) && (this.geoOrigin != null)) {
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
			this.geoCallback.invoke(this.geoOrigin, allGranted, false);
			this.geoCallback = null;
			this.geoOrigin = null;
		} else {
			// Results for other request codes, or with no pending prompt, go to the superclass.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/** 
	 * On resume.
	 */
    @Override
    public void onResume()
	{
		super.onResume();
		
		// Mirrors onPause: the WebView resumes, cookie syncing restarts and dialogs are allowed
		// again.
		callWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
		
        this.resumed = true;
	}

    /**
     * On save instance state.
     *
	 * @param outState the out state
	 */
    @Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (this.webView != null)
        {
            // Saves back/forward history, which onCreate restores only when no navigation extra is
            // given.
            this.webView.saveState(outState);
        }
	}

    /* (non-Javadoc)
     * @see com.ElraRia.AndromoActivity#onStart()
     */
    @Override
    public void onStart()
    {
        super.onStart();
    }

    /* (non-Javadoc)
     * @see com.ElraRia.AndromoActivity#onStop()
     */
    @Override
    public void onStop()
    {
        super.onStop();
    }

	/* (non-Javadoc)
	 * @see com.ElraRia.AndromoActivity#setContentView()
	 */
	@Override
	protected void setContentView()
	{
		// The layout must contain webView1 and contentAdLayout, which onCreate and onDelayedAdLoad
		// look up by id.
		setContentView(R.layout.webview_main);
	}
}
