/*
 * Hosts a WebView that shows bundled HTML pages or a start page taken from a string resource, and
 * sends links with other schemes to other apps. onCreate sets up the WebView, cookies, downloads
 * and the content ad, then chooses what to load. ArchiveWebViewClient records the last started
 * page in lastPageUrl and the loading state in pageLoading; these drive the refresh spinner, the
 * refresh action and the offline dialog. ArchiveChromeClient grants storage quota and handles
 * geolocation prompts, keeping the pending callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it. Pause and resume are passed to the WebView, and cookie
 * syncing is started and stopped with them.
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
import android.webkit.WebSettings.PluginState;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html40539 extends AndromoActivity
{
	/**
	 * -1 means no theme has been resolved yet, so onCreate resolves it only once per instance.
	 */
	int themeId = -1;

	/**
	 * Swaps the refresh menu item for a spinner. It does nothing before the menu exists, so
	 * onCreateOptionsMenu calls it again when a load is already running, and onPageFinished
	 * removes the spinner.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.setActionView(new android.widget.ProgressBar(Html40539.this));
		}
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html40539_activity_title);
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
		// Uses the shared static navHelper with the "material" key rather than any state of this
		// instance.
		return navHelper.isReachable(this, "material");
	}

	
	@Override
	protected boolean isToolbarEnabled()
	{
	    return true;
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		if (themeId == -1)
		{
			themeId = ThemeResolver.resolve(this);		
		}
		setToolbarTitle(R.string.Html40539_activity_title);

		// The CookieSyncManager instance must be created here, before onResume, onPause and
		// onPageFinished call getInstance on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());
		
		// The same flag also decides in ArchiveChromeClient whether geolocation prompts are
		// granted or refused at once.
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path comes from the package name; for a package p it is "/data/data/p/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);

		// These two settings are applied only from Lollipop on, the level where both APIs exist.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(PluginState.ON);
		}
		// zoomEnabled switches pinch zoom, zoom support, overview mode and wide viewport together,
		// while the on-screen zoom buttons stay hidden in every case.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download is handed to any app that can view the URL with its MIME type. If no app
		// matches, IntentUtils.openUrl is given just the URL.
		webView.setDownloadListener(new DownloadListener()
		{
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent download = new Intent(Intent.ACTION_VIEW);
				download.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(download);
				}
				catch (ActivityNotFoundException activityNotFound)
				{
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});
		
        // What to load is chosen in order: a non-empty navigation extra, then the saved WebView
        // state, then the default resource URL.
        String navigationPage = "";
		Intent intent = this.getIntent();
		
		if (intent != null)
		{
			// getStringExtra returns null when the extra is absent, which is why the check below
			// tests for null as well as for an empty string.
			navigationPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals(""))
		{
			String urlString = "file:///android_asset/Html40539" + navigationPage;
			webView.loadUrl(urlString);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Html40539_webview_content));
		}
		
		// The content ad is loaded here and again in onDelayedAdLoad.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		// The item is kept in a field so the page callbacks can set or clear its action view
		// later.
		refreshItem = menu.findItem(R.id.refresh);
		
		// A page may have started loading before the menu was built, so the spinner is applied now
		// in that case.
		if (pageLoading)
		{
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first steps through WebView history. The default handling runs only when there is
	    // no history, or when webView is null after the render process was lost.
	    if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);        
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null)
			{
				// lastPageUrl is used instead of reload because after a load error the view shows
				// about:blank, which onPageStarted never stores. A plain reload would only reload
				// the blank page.
				if (lastPageUrl != null)
				{
					webView.loadUrl(lastPageUrl);
				}
				else
				{
					webView.reload();
				}
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	
	@Override
	public void onPause()
	{
		super.onPause();
		// The WebView's onPause is called by name through reflection. Any failure is swallowed by
		// invokeWebViewMethod.
		invokeWebViewMethod("onPause");
		
		CookieSyncManager.getInstance().stopSync();
		// With resumed false, showOfflineDialog still blanks the view but shows no dialog while
		// the activity is paused.
		resumed = false;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request code 1 is the one ArchiveChromeClient uses. This branch runs only when a
		// geolocation callback is still waiting.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null)
		{
			boolean permissionWasDenied = false;
			
			// An empty result array, as when the request is interrupted, counts as a denial, and
			// so does any single result that is not granted.
			if (grantResults.length > 0)
			{
				for (int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						permissionWasDenied = true;
						break;
					}
				}
			}
			else
			{
				permissionWasDenied = true;
			}
			
    		// The origin is allowed only if every result was granted, and the choice is not
    		// retained. The pending pair is then cleared so a later result cannot answer it twice.
    		geoCallback.invoke(geoOrigin, !permissionWasDenied, false);
    		geoCallback = null;
    		geoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	@Override
	public void onResume()
	{
		super.onResume();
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
			// The WebView's history goes into the bundle, and onCreate restores it when no
			// navigation extra is present.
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
		setContentView(R.layout.webview_main);
	}
	
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it. Each reflection exception
	 * is caught and ignored, so a missing method is simply skipped.
	 */
	private void invokeWebViewMethod(String name)
	{
		if (webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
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
	}
	
	
	
	/**
	 * onRenderProcessGone destroys this view and sets the field to null, so the code that uses it
	 * checks for null first.
	 */
	WebView webView;
	MenuItem refreshItem;
	/**
	 * The last page URL that started loading, excluding about:blank. Refresh and Retry both use
	 * it, and showOfflineDialog compares failing URLs against it.
	 */
	private String lastPageUrl;
	private boolean resumed;
	private int pendingIndex = -1;
	private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();
	/**
	 * When true, sms and smsto links skip their own branch, and every scheme not handled earlier
	 * goes through the fallback branch of handleUrl.
	 */
	private boolean useFallbackHandling = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * geoCallback and geoOrigin hold a geolocation request that is waiting for the runtime
	 * permission result.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
    private static String[] locationPermissions = new String[]
    		{
    			Manifest.permission.ACCESS_FINE_LOCATION,
    			Manifest.permission.ACCESS_COARSE_LOCATION
    		};

	final class ArchiveWebViewClient extends WebViewClient
	{
		/**
		 * Holds the last URL that handleUrl routed, including those opened in other apps. When the
		 * WebView later navigates to about:blank, this URL is replayed.
		 */
		String lastUrl = "";

		private void showOfflineDialog(final WebView view, String failingUrl)
		{
    		// Only a failure of the page recorded in lastPageUrl blanks the view; failures of
    		// other resources are ignored. The dialog appears only while the activity is resumed
    		// and not finishing, and Retry reloads lastPageUrl.
    		if (lastPageUrl != null && lastPageUrl.equals(failingUrl))
    		{
    			view.loadUrl("about:blank");
    			if (resumed && !isFinishing())
    			{
	    			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40539.this);
	    			builder.setTitle("No Internet connection");
	    			builder.setMessage("Please check your connection and try again.");
	    			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{                        
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							if (lastPageUrl != null)
							{
								view.loadUrl(lastPageUrl);
							}
						}
					});
	    			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{                        
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							dialogInterface.dismiss();
						}
					});
	    			builder.create().show();
    			}
    		}
		}
		
		
		private boolean openExternalIntent(Uri uri, String scheme)
		{
			// The URL is recorded before the launch, so a failed attempt is still remembered for
			// the about:blank replay.
			lastUrl = uri.toString();
			
			try
			{
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			
			return false;
		}
		
		
		/**
		 * Returns true when the WebView must not load the URL itself and false when it should. The
		 * order matters: app URIs come first, then each known scheme, then the fallback branch,
		 * then the internal URLs.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String fullUrl = uri.toString();
			
			if (UriUtils.isAppUri(uri))
			{
				boolean success = IntentUtils.openUri(Html40539.this, uri);
				if (!success)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				// The phone number is extracted from the URI and rebuilt before it is handed to
				// the dialer.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!useFallbackHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				openExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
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
			else if (useFallbackHandling)
			{
				Uri fallbackUri = null;
				try
				{
					if (UriUtils.isWebUri(uri))
					{
						lastUrl = fullUrl;
						return false;
					}
					else
					{
						fallbackUri = IntentFactory.toExternalUri(uri);
						fullUrl = fallbackUri.toString();
					}
					
					try
					{
						IntentUtils.openUrl(view.getContext(), fullUrl);
					}
					catch (ActivityNotFoundException activityNotFound)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = fullUrl;
					return true;
				}
				catch (Exception e)
				{
					// When the exception came from a web URI, the toast shows its display form and
					// the flow ends at the return below. When conversion had already produced a
					// URI, that URI is reported instead.
					if (UriUtils.isWebUri(uri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					}
					else if (fallbackUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
						lastUrl = fullUrl;
						return true;
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
				}

				lastUrl = fullUrl;
				return true;
			}
			else if ("file:///android_asset/webkit/".equals(fullUrl))
			{
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(fullUrl))
			{
				Uri lastUri = Uri.parse(lastUrl);
				boolean lastUrlHandled = false;
				if (lastUri != null)
				{
					scheme = lastUri.getScheme();
					if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme))
					{
						lastUrlHandled = true;
					}
				}
				
				if (lastUrlHandled)
				{
					handleUrl(view, lastUri);
				}
				else
				{
					view.loadUrl(lastUrl);
				}

				return true;
			}
			lastUrl = fullUrl;
			return false;
		}
		
		
		private boolean launchIntent(String action, Uri uri, int failureMessageId)
		{
			// Like openExternalIntent, the URI is recorded before the launch. A failureMessageId
			// of 0 suppresses the toast.
			lastUrl = uri.toString();
			
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				if (failureMessageId != 0)
				{
					Toast.makeText(getApplicationContext(), failureMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			
			return false;
		}


		@Override
		public void onLoadResource(WebView view, String url)
		{
		}
		
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
			
			if (refreshItem != null)
			{
				refreshItem.setActionView(null);
			}
			
			// Cookies are flushed once per finished page so the session survives a process
			// restart.
			CookieSyncManager.getInstance().sync();
			
			// Clearing history once the blank page finishes leaves canGoBack false, so Back then
			// goes to the activity instead of stepping into the failed page.
			if (url.equals("about:blank"))
			{
				view.clearHistory();
			}
		}
		
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is skipped so lastPageUrl keeps the real page for Refresh and Retry.
			if (!url.equals("about:blank"))
			{
				lastPageUrl = url;
			}
			
			pageLoading = true;
			
			startRefreshAnimation();
		}


		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			showOfflineDialog(view, failingUrl);
		}


		/**
		 * Forwards the newer error callback to the older one with the request URL, so both paths
		 * reach showOfflineDialog. The null description is never read there.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		      public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
    		// Redirect to the deprecated callback
    		onReceivedError(view, error.getErrorCode(), null, request.getUrl().toString());
    	}


		/**
		 * Returning true tells the system the lost renderer was handled, so the app process is not
		 * killed. The activity then runs with no WebView until it is recreated.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view,
				RenderProcessGoneDetail detail)
		{
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}
			return true;
		}


		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}


		/**
		 * Both overloads route through handleUrl. The string overload also treats a null or empty
		 * URL as handled and stores it in lastUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
	    {
	    	return handleUrl(view, request.getUrl());
	    }
		
		
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
	    	if (url == null || url.equals(""))
	    	{
	    		lastUrl = url;
	    		return true;
	    	}
	    	
	    	return handleUrl(view, Uri.parse(url));
	    }
	}
	
	
	final class ArchiveChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
		    // The quota is set to twice the estimated size; an estimate of 5 MB gives 10 MB.
		    quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
        	// When geolocation is off, every origin is refused at once. When both location
        	// permissions are already granted, the origin is allowed without retaining the choice.
        	// Otherwise the callback is stored, and permission is either requested directly or a
        	// rationale dialog comes first.
        	if (geolocationEnabled)
        	{
        		if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40539.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
        			android.support.v4.content.ContextCompat.checkSelfPermission(Html40539.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        		{
        			callback.invoke(origin, true, false);
        		}
        		else
        		{
        			geoCallback = callback;
        			geoOrigin = origin;
        			
        			if (!ActivityCompat.shouldShowRequestPermissionRationale(Html40539.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
        				!ActivityCompat.shouldShowRequestPermissionRationale(Html40539.this, Manifest.permission.ACCESS_COARSE_LOCATION))
        			{
        				// No explanation needed, we can request the permission.
        				ActivityCompat.requestPermissions(Html40539.this, locationPermissions, 1);
        			}
        			else
        			{
        				String rationale = getString(R.string.location_permission_request);
        				// OK requests permission with code 1, and the answer arrives in
        				// onRequestPermissionsResult. Cancel, or dismissing the dialog, refuses
        				// the stored origin at once.
        				DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener()
        				{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html40539.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
						    			geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
        				};
        				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        				{
							@Override
							public void onCancel(DialogInterface dialog)
							{
				    			geoCallback.invoke(geoOrigin, false, false);
							}
        				};
        				android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Html40539.this);
        				dialog.setMessage(rationale);
        				dialog.setPositiveButton(android.R.string.ok, rationaleListener);
        				dialog.setNegativeButton(android.R.string.cancel, rationaleListener);
        				dialog.setOnCancelListener(cancelListener);
        				dialog.create().show();
        			}
        		}
        	}
        	else
        	{
        		callback.invoke(origin, false, false);
        	}
        }	
	}
}
