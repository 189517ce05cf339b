/*
 * Shows a WebView screen that loads a bundled asset page, a saved state or a default URL. Each
 * link the page follows goes through UrlWebViewClient.handleUrl, which either lets the WebView
 * load it or sends it to another app through an intent. ChromeClient answers storage quota and
 * geolocation prompts. A geolocation prompt that needs a runtime permission is stored in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult, with request code 1,
 * answers it. The clients and the activity share pageUrl, pageLoading, resumed and refreshItem, so
 * onCreate must install the clients on webView before any of these callbacks run.
 */
package com.ElraRia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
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

public class Html40515 extends AndromoActivity
{    
	/**
	 * Decides for each navigation whether the WebView or an outside app handles the URL. lastUrl
	 * holds the most recent URL it dealt with, so a later about:blank navigation can replay it.
	 */
	final class UrlWebViewClient extends WebViewClient
	{
		/**
		 * Every branch that handles a URL writes this field. Only the about:blank branch of
		 * handleUrl reads it.
		 */
		String lastUrl = "";
		
		/**
		 * Acts only when the failing URL is the main page in pageUrl, so failed sub-resources are
		 * ignored. Loading about:blank hides the error page, and onPageStarted does not overwrite
		 * pageUrl for about:blank, so Retry still has the real address. The dialog appears only
		 * while the activity is resumed and not finishing.
		 */
		private void showRetryDialog(final WebView view, String url)
		{
			if (pageUrl != null && pageUrl.equals(url))
			{
				view.loadUrl("about:blank");
				if (resumed && !isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html40515.this);
					alert.setTitle("No Internet connection");
					alert.setMessage("Please check your connection and try again.");
					alert.setPositiveButton("Retry",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// pageUrl is read when the button is clicked, not when the dialog
								// is built, so a navigation that starts in between changes what
								// Retry loads.
								if (pageUrl != null)
									view.loadUrl(pageUrl);						                	
							}
						});
			        alert.setNegativeButton("Cancel", 
			        	new DialogInterface.OnClickListener() 
			            {
			                @Override
			                public void onClick(DialogInterface dialog, int which) 
			                {
			                	dialog.dismiss();
			                }
			            });
			        alert.create().show();
				}
	        }
		}
		
		/**
		 * lastUrl is set before the launch is tried, so a failed launch is still remembered.
		 * Returns true once startActivity succeeds. Any exception, including a missing handler,
		 * shows a toast and returns false. The callers in handleUrl ignore the result.
		 */
		private boolean launchExternalUri(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			try
			{
	            Intent intent = IntentUtils.createIntent(uri, scheme);
	            startActivity(intent);
	            return true;
			}
			catch (Exception e)
			{
				Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
				toast.show();
			}
			return false;
		}
		
		/**
		 * Works like launchExternalUri but with an explicit intent action. A failedToastResourceId
		 * of 0 makes a failure silent.
		 */
		private boolean launchIntent(String action, Uri uri, int failedToastResourceId)
		{
			lastUrl = uri.toString();
			try
			{
	            Intent intent = new Intent(action, uri);
	            startActivity(intent);
	            return true;
			}
			catch (Exception e)
			{
				if (failedToastResourceId != 0)
				{
					Toast toast = Toast.makeText(getApplicationContext(), failedToastResourceId, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			return false;
		}
		
		/**
		 * Returns true when the URL was dealt with here (by an outside app, a toast or a replay)
		 * and false to let the WebView load it. The checks run in this order: app URIs, then the
		 * fixed schemes, then externalLinks mode, then the asset root and about:blank. For
		 * example, a tel: link returns true even when no dialer exists, so the WebView never tries
		 * to load it.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String urlString = uri.toString();
			
			// App URIs always return true. When opening fails, the toast shows the URI in its
			// display form.
			if (UriUtils.isAppUri(uri))
			{
				if (!IntentUtils.openUri(Html40515.this, uri))
				{
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT);
					toast.show();
				}
				lastUrl = uri.toString();
				return true;
			}
			
			if ("tel".equals(scheme))
			{
				// ACTION_DIAL opens the dialer with the number that UriUtils.getPhoneNumber
				// extracts. It does not place the call.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				// sms and smsto are caught here only when externalLinks is off. When it is on,
				// they reach the externalLinks block below.
				launchExternalUri(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			
			// In this mode, web URIs stay in the WebView. Every other URI is converted by
			// IntentFactory.toExternalUri and opened outside. A missing handler gives a toast, and
			// any other exception drops to the toasts below.
			if (externalLinks)
			{
				Uri intentUri = null;
				String intentUrl = null;
				try
				{
					if (UriUtils.isWebUri(uri))
					{
						lastUrl = urlString;
						return false;
					}
					intentUri = IntentFactory.toExternalUri(uri);
					intentUrl = intentUri.toString();
					try
		            {
						IntentUtils.openUrl(view.getContext(), intentUrl);
		            }
					catch (ActivityNotFoundException e)
					{
						Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
						toast.show();
		            }
					lastUrl = intentUrl;
					return true;
				}
				catch (Exception e)
				{
					// fall through to the error toast below
				}

				// Reached only after an exception in the block above. If intentUri was already
				// built, the toast names the converted URI and lastUrl records it. All three
				// branches return true, so the WebView does not load the URI.
				if (UriUtils.isWebUri(uri))
				{
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT);
					toast.show();
				}
				else if (intentUri != null)
				{
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT);
					toast.show();
    				lastUrl = intentUrl;
					return true;
				}
				else
				{
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT);
					toast.show();
				}
				lastUrl = urlString;
				return true;
			}
			
			// The bare asset directory URL is left to the WebView, and lastUrl is not changed.
			if ("file:///android_asset/webkit/".equals(urlString))
				return false;
			// A navigation to about:blank replays lastUrl. If its scheme is one of those listed,
			// handleUrl runs again; otherwise the WebView loads it. For example, after "tel:123"
			// was dialled, about:blank opens the dialer again instead of showing a blank page.
			if ("about:blank".equalsIgnoreCase(urlString))
			{
				Uri lastUri = Uri.parse(lastUrl);
				boolean handled = false;
				if (lastUri != null)
				{
					scheme = lastUri.getScheme();
					handled = "andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) 
							|| "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme)
							|| "sms".equals(scheme) || "smsto".equals(scheme);
				}
				if (handled)
					handleUrl(view, lastUri);
				else
					view.loadUrl(lastUrl);
				return true;
			}
			// Any other URL is recorded and loaded by the WebView itself.
			lastUrl = urlString;
			return false;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// The WebResourceRequest overload hands the URL straight to handleUrl. The String
			// overload below adds a guard for empty URLs.
			return handleUrl(view, request.getUrl());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true for a null or empty URL stops the WebView from trying to load it.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}
	        return handleUrl(view, Uri.parse(url));
	    }
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
	    {
	        // Uses the default behaviour, so the WebView fetches every resource itself.
	        return super.shouldInterceptRequest(view, url);
	    }

	    @Override
	    public void onLoadResource(WebView view, String url)
	    {
	    }
	    
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon)
	    {
	    	// pageUrl keeps the last real page. about:blank loads from showRetryDialog must not
	    	// replace the URL that Retry and the refresh item reload.
	    	if ( ! url.equals("about:blank"))
		    	pageUrl = url;
	    	pageLoading = true;
	    	startRefreshAnimation();
	    }

	    @Override
	    public void onPageFinished(WebView view, String url)
	    {
	    	// Ends the loading state and clears the action view, which removes the spinner set by
	    	// startRefreshAnimation. Cookies are synced to storage.
	    	pageLoading = false;
	    	if (refreshItem != null)
	    		refreshItem.setActionView(null);
	    	CookieSyncManager.getInstance().sync();
	    	// Clearing history after about:blank empties the back list. The Back key in onKeyDown
	    	// then goes to the activity instead of returning to the failed page.
	    	if (url.equals("about:blank"))
	    		view.clearHistory();
	    }
	    
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			// The WebResourceRequest overload passes its URL to showRetryDialog. The dialog
			// appears only when that URL matches pageUrl.
			showRetryDialog(view, request.getUrl().toString());			
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl)
		{
			// The older overload passes failingUrl to the same retry path.
			showRetryDialog(view, failingUrl);			
		}
		
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// When the renderer dies, the WebView is destroyed and dropped. Returning true reports
			// the crash as handled. After this, webView is null, and the null checks in onKeyDown,
			// onOptionsItemSelected, onSaveInstanceState and invokeWebViewMethod stop those paths
			// from using it.
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}
			return true;
		}
	}
	
	final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size each time the quota is exceeded. For example, a 5 MB
			// estimate gets a 10 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		/**
		 * Has three outcomes. The prompt is denied at once when geolocationEnabled is off, and
		 * allowed at once when both location permissions are granted. Otherwise it is deferred
		 * until the runtime permission flow answers. The last invoke argument, false, means the
		 * decision is not retained.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (!geolocationEnabled)
			{
				callback.invoke(origin, false, false);
				return;
			}
			
			if (
				(PackageManager.PERMISSION_GRANTED == android.support.v4.content.ContextCompat.checkSelfPermission(	Html40515.this, Manifest.permission.ACCESS_FINE_LOCATION) && 
				PackageManager.PERMISSION_GRANTED == android.support.v4.content.ContextCompat.checkSelfPermission(	Html40515.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
			{
				callback.invoke(origin, true, false);
				return;
			}
			
			// The callback and origin are stored before any request, so the dialog listeners and
			// onRequestPermissionsResult can answer later. A second prompt that arrives before the
			// first is answered overwrites it.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;
						
			// When no rationale is needed, the permission is requested directly. Otherwise the
			// explanation dialog below comes first.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Html40515.this, Manifest.permission.ACCESS_FINE_LOCATION) && 
				!ActivityCompat.shouldShowRequestPermissionRationale(Html40515.this, Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				ActivityCompat.requestPermissions(Html40515.this, locationPermissions, 1);
				return;
			}
			
			String message = getString(R.string.location_permission_request);
			
		    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() 
	    	{
	    		@Override
	    		public void onClick(DialogInterface dialog, int button)
	    		{
	    			switch (button)
	    			{
	    				// Cancel denies the origin at once. OK starts the permission request, and
	    				// onRequestPermissionsResult gives the answer.
	    				case Dialog.BUTTON_NEGATIVE:
	    					pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
	    					break;
	    				case Dialog.BUTTON_POSITIVE:
	    					ActivityCompat.requestPermissions(Html40515.this, locationPermissions, 1);
	    					return;
	    			}
	    		}
	    	};
		    
		    // Dismissing the dialog without pressing a button counts as a denial.
		    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
				}
			};
		    
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40515.this);
			builder.setMessage(message).setPositiveButton(android.R.string.ok, 
				clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();		
		}
	}

	/**
	 * When true, handleUrl sends non-web links to other apps, and sms links skip their own branch.
	 */
	private boolean externalLinks = false;
	private boolean geolocationEnabled = false;
	private boolean pageLoading = false;
	/**
	 * Set in onResume and cleared in onPause. It gates the retry dialog.
	 */
	private boolean resumed;
	private boolean zoomEnabled = true;	
	/**
	 * Both location permissions are requested together with request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static final String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	/**
	 * The last non-blank page that started loading. Retry and the refresh item reload it.
	 */
	private String pageUrl;
	private String pendingGeoOrigin = null;
	private static ParentChecker parentHelper = new ParentChecker();
	
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, which is why every use checks it first.
	 */
	MenuItem refreshItem;
	
	/**
	 * -1 means the theme has not been resolved yet. onCreate resolves it once.
	 */
	int themeId = -1;
	private int pendingCode = -1;
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html40515_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";		
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");		
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Calls a public no-argument WebView method by its name through reflection. A missing WebView
	 * returns early. Lookup, access and invocation failures are ignored.
	 */
	private void invokeWebViewMethod( String methodName )
	{
        if( webView == null )
           return;

        final Class<WebView> webViewClass = WebView.class;
        Method method;
		try
		{
			method = webViewClass.getMethod( methodName );
	        method.invoke( webView );         
		}
		catch (NoSuchMethodException e)
		{
		}
		catch (IllegalAccessException e)
		{
		}
		catch (InvocationTargetException e)
		{
		}
    }	

    /**
     * Swaps the refresh icon for a progress spinner. onCreateOptionsMenu calls it again when a
     * page started loading before the menu existed.
     */
    protected final void startRefreshAnimation()
    {
    	if (refreshItem != null)
    		refreshItem.setActionView(new android.widget.ProgressBar(Html40515.this));
    }
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (themeId == -1)
			themeId = ThemeResolver.resolve(this);		
		
		setToolbarTitle(R.string.Html40515_activity_title);
		
		// The cookie sync manager must be created here, before onPageFinished, onPause and
		// onResume call getInstance.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        
        if (geolocationEnabled)
        {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        
        webView.setWebViewClient(new UrlWebViewClient());
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        //  Enable database
        webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name under the app's data folder.
        final String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        //  Enable DOM storage
        webView.getSettings().setDomStorageEnabled(true);

        //  Enable cookies
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // Mixed content and third-party cookie settings are applied only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

		//  Enable plugins
        int sdk = android.os.Build.VERSION.SDK_INT;
        if(sdk > android.os.Build.VERSION_CODES.ECLAIR_MR1)
    	{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    	}
        
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false); // Remove the default zoom controls
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        webView.setDownloadListener(new DownloadListener()
        {
            // Hands the download URL and its MIME type to a viewer app. If no app accepts it, the
            // URL goes to IntentUtils.openUrl instead.
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
            	Intent i = new Intent(Intent.ACTION_VIEW);
            	i.setDataAndType(Uri.parse(url), mimetype);
            	try
            	{
            		startActivity(i);
            	}
            	catch (ActivityNotFoundException e)
            	{
            		final Context context = webView.getContext();
            		IntentUtils.openUrl(context, url);
            	}
            }
        });
		// Initial content is chosen in this order: the navigation extra, then the saved state,
		// then the default URL string resource.
		String initialContent = "";
		
		Intent intent = getIntent();
		if (intent != null)
		{
			initialContent = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
		}
		if (initialContent != null && !initialContent.equals(""))
		{
			String url = "file:///android_asset/Html40515" + initialContent;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Html40515_webview_content));
		}

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);		
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Stores the refresh item so the page callbacks can show and clear the spinner.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			startRefreshAnimation();
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back steps through WebView history first. When there is no history, the activity handles
		// it.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (webView != null && webView.canGoBack())
			{
				webView.goBack();
				return true;
			}
		}
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
		// Reloads pageUrl through loadUrl rather than reload, because after an error the current
		// entry is about:blank. When no page has started yet, it falls back to reload.
		case R.id.refresh:
		{
			if (webView != null)
			{
				if (pageUrl != null)
				{
					webView.loadUrl(pageUrl);
				}
				else
				{
					webView.reload();
				}
			}
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();

        // Pauses the WebView, stops cookie syncing and marks the activity as not resumed, which
        // suppresses the retry dialog.
        invokeWebViewMethod( "onPause" );

		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		// Location is granted only when there is at least one result and every result is granted.
		// An empty array counts as a denial. The pending fields are cleared once answered. Without
		// a pending callback, the result goes to the superclass.
		case 1:
			if (pendingGeoCallback != null && pendingGeoOrigin != null)
			{
				boolean granted = false;
				if (grantResults.length > 0)
				{
					granted = true;
					for (int result : grantResults)
					{
						if (result != PackageManager.PERMISSION_GRANTED)
						{
							granted = false;
							break;
						}					
					}
				}

				pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
			}
			else
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
    	// Mirrors onPause: resumes the WebView, restarts cookie syncing and allows the retry
    	// dialog again.
    	invokeWebViewMethod("onResume");
    	
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (webView != null)
		{
			// onCreate restores this state only when no navigation extra is given.
			webView.saveState(outState);
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void setContentView()
	{
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);		
	}	
}
