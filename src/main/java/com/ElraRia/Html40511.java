/*
 * Shows one web page in an activity built around a WebView. The page comes from a bundled asset
 * named by the launching intent, from the saved instance state, or from a default string resource.
 * A WebViewClient subclass tracks the current and last URLs and shows a spinner on the refresh
 * menu item while a page loads. It sends phone, SMS, mail, map, store, video and app links to
 * external intents. When the current page fails to load, it blanks the view and offers a retry
 * dialog. A WebChromeClient subclass answers geolocation prompts, and onRequestPermissionsResult
 * completes its stored callback, while the lifecycle methods pause and resume the WebView and
 * cookie syncing and save its history.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.lang.reflect.Method;

public class Html40511 extends AndromoActivity 
{	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Holds -1 until onCreate resolves the theme once through ThemeResolver.
     */
    int themeId = -1;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	super.onCreate(savedInstanceState);
	  	if (themeId == -1) {
	  		themeId = ThemeResolver.resolve(this);
	  		
	  	}	  		
		setToolbarTitle(R.string.Html40511_activity_title);
		// The CookieSyncManager instance is created here because onPause, onResume and
		// onPageFinished call CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		this.webView = (WebView) Html40511.this.findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new HtmlChromeClient());
		// The same flag also decides in onGeolocationPermissionsShowPrompt whether a page's
		// location request is granted or refused outright.
		if (geolocationEnabled)
			this.webView.getSettings().setGeolocationEnabled(true);
		this.webView.setWebViewClient(new HtmlWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);  
		// Web databases are kept under the app's private data directory, named by its package.
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);		
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
    // Mixed-content mode and third-party cookies can only be set from Lollipop on, so both calls
    // are guarded.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// One zoomEnabled flag drives zoom support, built-in controls, overview mode and wide
		// viewport together, while the on-screen zoom buttons stay hidden so only pinch zoom is
		// offered.
		this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(zoomEnabled);

    this.webView.setDownloadListener(new DownloadListener() {

      // Hands a download to any app that views its URL and MIME type; if none exists,
      // IntentUtils.openUrl is tried with the URL alone.
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          Html40511.this.startActivity(i);
        } catch (ActivityNotFoundException activityNotFoundException) {
          IntentUtils.openUrl(webView.getContext(), url);
        }
      }
    });

    // Start order: an intent extra wins, then saved state, then the default page, so a recreated
    // activity that still carries the extra reloads the page instead of restoring its history.
    String url = "";
    Intent intent = getIntent();
    if (intent != null) {
      url = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
    }
    if (url != null && url.equals("") == false) {
      url = Html40511.BASE_PATH + url;
      webView.loadUrl(url);
    }
    else if (savedInstanceState != null)
      this.webView.restoreState(savedInstanceState);
    else
      this.webView.loadUrl(this.getString(R.string.Html40511_webview_content));

    LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	MenuItem refreshItem;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);	
		// Kept so the web client can swap the icon for a spinner; if a page was already loading
		// before the menu existed, the spinner is shown at once.
		refreshItem = menu.findItem(R.id.refresh);		
		if (pageLoading)
			refreshMenuItem();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);		
	}
		
	@Override
	public void onDestroy() {		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; the default handling runs only when there is no
		// history or the WebView was destroyed after a renderer crash.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack()))
		{	this.webView.goBack();
			return (true);
		}
		return (super.onKeyDown(keyCode, event));
	}
	
	@Override
  	public void onBackPressed() {
  		super.onBackPressed();    
   }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
	    if (itemId == R.id.refresh) {
	    	if (webView != null) {
	    		// currentUrl is reloaded rather than calling reload(), because after an error the
	    		// view shows about:blank and reload() would only reload that blank page.
	    		if (currentUrl != null)
	    			webView.loadUrl(currentUrl);
	    		else
	    			webView.reload();
	    	}
	        return true;
	    } 
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		callWebViewMethod("onPause");		
		CookieSyncManager.getInstance().stopSync();
		// showRetryDialog reads this flag so no dialog is opened while the activity is not in the
		// foreground.
		resumed = false;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		// Code 1 is the request code used by the location permission requests in HtmlChromeClient.
		case 1:
			if ((geoCallback != null) && (geoOrigin != null)) {
				// The result is true only if the array is non-empty and every entry is granted:
				// {GRANTED, DENIED} gives false, and an empty array, as after a cancelled request,
				// also gives false.
				boolean allAllowed = false;
				if (grantResults.length > 0) {
					for (int grantResult : grantResults) {
						if (grantResult == PackageManager.PERMISSION_GRANTED)
							allAllowed = true;
						else {
							allAllowed = false;
							break;
						}
					}
				}
				// The last argument false means the decision is not retained, so the page is asked
				// again next time; the fields are then cleared so the callback is not invoked
				// twice.
				geoCallback.invoke(geoOrigin, allAllowed, false);
				geoCallback = null;
				geoOrigin = null;
			}
			else
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	
	@Override 
	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved back/forward list is what restoreState uses in onCreate when no page extra is
		// given.
		if (webView != null)
			webView.saveState(outState);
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
  protected boolean isToolbarEnabled() {
	  return true;
  }
  
  @Override
  protected void setContentView() {
	  setContentView(R.layout.webview_main);
  }
  
  	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/////////////
	// Class members
	
	// Internal members
	protected final void refreshMenuItem() {
		// Does nothing before the menu is created; the spinner stays until onPageFinished clears
		// the action view.
		if (refreshItem != null)
			refreshItem.setActionView(new android.widget.ProgressBar(Html40511.this));
	}	
	
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Html40511_activity_title));
	}
	
	protected String getActivityTypeForAnalytics() {
		return ("HTML Archive");
	}
	
	/**
	 * The last URL a page load started with, never about:blank, so refresh and retry can return to
	 * the real page.
	 */
	private String currentUrl;
	private boolean resumed;

	/////////////
	// Navigation Helper
	
	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}
	
	@Override
	protected boolean isParentReachable() {
		return (activityHelper.isReachable(this, "material"));
	}
		
	//////////////
	//	Webkit handling
	
	private class HtmlWebViewClient extends WebViewClient
	{
		/**
		 * The last URL that the override logic loaded or handed off; navigating to about:blank
		 * replays it.
		 */
		String lastUrl = "";
		
		public void onLoadResource(WebView view, String url)
		{
		}
		
		public void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
			if (refreshItem != null)
				refreshItem.setActionView(null);
			// Cookies are flushed after each page so they persist between sessions.
			CookieSyncManager.getInstance().sync();
			// When the blank page set by showRetryDialog finishes, the back/forward list is
			// dropped so Back does not return to the blank page.
			if (url.equals("about:blank")) {
				view.clearHistory();							
			}
		}			

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Skipping about:blank keeps currentUrl pointing at the failed page for the retry
			// dialog.
			if (!url.equals("about:blank"))
				currentUrl = url;
			pageLoading = true;
			refreshMenuItem();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Both error callbacks forward to showRetryDialog, which ignores failures of any
				// URL other than currentUrl, such as a missing image.
				showRetryDialog(view, failingUrl);				
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {			
			int errorCode = error.getErrorCode();
			showRetryDialog(view, request.getUrl().toString());
		}

		@TargetApi(Build.VERSION_CODES.O)
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// After the renderer dies, the WebView is destroyed and the field nulled, which the
			// other methods check. Returning true tells the system the crash was handled so the
			// app is not killed.
			if (webView != null)
			{	webView.destroy();				
				webView = null;
			}
			return (true);
		}
		
		public WebResourceResponse shouldInterceptRequest (WebView view, String url) { 
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)	{
			// Both overloads end in handleUrlOverride; true means the WebView does not load the
			// URL itself.
			return (handleUrlOverride(view, request.getUrl()));
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked and recorded as lastUrl.
			if ((url == null) || (url.equals("")))
			{	lastUrl = url;
				return (true);
			}
			else
			{	Uri theUri = Uri.parse(url);
				return (handleUrlOverride(view, theUri));
			}
		}
		
		/**
		 * Returns true only if the activity started; any exception, including a missing handler,
		 * is caught. An errorMessage of 0 suppresses the toast.
		 */
		private boolean launchIntentWithToast(String action, Uri uri, int errorMessage) {
			boolean result = false;
			lastUrl = uri.toString();
			try {
				Intent theIntent = new Intent(action, uri);
				startActivity(theIntent);
				result = true;
			}
			catch (Exception e) {
				if (errorMessage != 0)
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				result = false;
			}
			return (result);
		}
		
		private boolean launchUriIntent(Uri uri, String scheme) {
			boolean result = false;
			lastUrl = uri.toString();
			try {
				// IntentUtils.createIntent builds the intent from the URI and its scheme; any
				// failure shows the generic no-app toast and returns false.
				Intent theIntent = IntentUtils.createIntent(uri, scheme);
				startActivity(theIntent);
				result = true;
			}
			catch (Exception e) {
				result = false;
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return (result);
		}
				
		/**
		 * The checks run in order: app URIs, then fixed schemes, then custom-scheme mode, then the
		 * webkit asset path, then about:blank replay, and last ordinary URLs, which return false
		 * so the WebView loads them.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();
			
			if (UriUtils.isAppUri(uri)) {
				if (IntentUtils.openUri(Html40511.this, uri) == false)
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return (true);
			}
			else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in without placing the call.
				launchIntentWithToast(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return (true);
			}
			else if ((customSchemeMode == false) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
				launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return (true);
			}
			else if ("mailto".equals(scheme)) {
				launchIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return (true);
			}
			else if ("geo".equals(scheme)) {
				launchIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return (true);
			}
			else if ("market".equals(scheme)) {
				launchIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return (true);
			}
			else if ("vnd.youtube".equals(scheme)) {
				launchIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return (true);
			}
			else if (customSchemeMode)
			{	Uri convertedUri = null;
				String url = null;
				// In custom-scheme mode, web URIs still load in the WebView; any other URI is
				// converted to an external URI and opened outside the app.
				try	{	if (UriUtils.isWebUri(uri))
					{	lastUrl = uriString;
						return (false);
					}
					convertedUri = IntentFactory.toExternalUri(uri);
					url = convertedUri.toString();					
					try	{	IntentUtils.openUrl(view.getContext(), url);						
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return (true);
				}
				catch (Exception e) {
					// If conversion produced a URI before the failure, the load stays blocked with
					// lastUrl set to it; otherwise a toast shows and the code below records the
					// original string.
					if (UriUtils.isWebUri(uri))
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					else if (convertedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(convertedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return (true);
					}
					else
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();					
				}
				lastUrl = uriString;
				return (true);
			}
			else if ("file:///android_asset/webkit/".equals(uriString))
				return (false);
			else if ("about:blank".equalsIgnoreCase(uriString)) {
				// Re-run the last URL, either through an intent or in the web view
				Uri rechecked = Uri.parse(lastUrl);
				boolean handledByIntent = false;
				if (rechecked != null) {
					String recheckedScheme = rechecked.getScheme();
					handledByIntent = ("andromo".equals(recheckedScheme) || 
							   "tel".equals(recheckedScheme) ||
							   "mailto".equals(recheckedScheme) ||
							   "geo".equals(recheckedScheme) ||
							   "market".equals(recheckedScheme) ||
							   "vnd.youtube".equals(recheckedScheme) ||
							   "sms".equals(recheckedScheme) ||
							   "smsto".equals(recheckedScheme));
				}
				if (handledByIntent)
					handleUrlOverride(view, rechecked);
				else
					view.loadUrl(lastUrl);
				return (true);
			}
			// Ordinary URLs are recorded so that a later about:blank navigation can replay them.
			lastUrl = uriString;			
			return (false);
		}		
				
		private void showRetryDialog(final WebView view, String failingUrl) {
			// Only a failure of the current main page counts; the view is blanked to hide the
			// WebView error page, and the dialog opens only while resumed and not finishing.
			if ((currentUrl != null) && (currentUrl.equals(failingUrl)))
			{
				view.loadUrl("about:blank");
				if ((resumed) && (!isFinishing())) {
					AlertDialog.Builder builder;				
					builder = new AlertDialog.Builder(Html40511.this);
					builder.setTitle("No Internet connection"); 
					builder.setMessage("Please check your connection and try again."); 
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {  
						public void onClick(DialogInterface dialog, int which) { 
							// currentUrl still holds the failed page, because onPageStarted does
							// not store about:blank.
							if (currentUrl != null)
								view.loadUrl(currentUrl);
						}
					});     
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {          
						public void onClick(DialogInterface dialog, int which) { 
							dialog.dismiss(); 
						}
					});
					builder.create().show();
				} 
			} 
		}
	}
	
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to show the
	 * spinner on a late menu.
	 */
	private boolean pageLoading = false;
	
	private class HtmlChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The new quota is twice the page's estimate, ignoring the current quota: an estimate
			// of 5 MB asks for 10 MB.
			long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}
		
		@SuppressLint("NewApi")
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Location is granted at once only if both fine and coarse permissions are already
				// held, again without retaining the decision.
				if ((ContextCompat.checkSelfPermission(Html40511.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && 
	        		(ContextCompat.checkSelfPermission(Html40511.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
					callback.invoke(origin, true, false);
				else {
					// Stored for onRequestPermissionsResult or for the rationale dialog's buttons,
					// which complete the callback later.
					geoCallback = callback;
					geoOrigin = origin;
					// When the system advises an explanation, a dialog comes first: OK requests
					// the permissions with code 1, while Cancel or dismissing the dialog denies
					// the page.
					if ((ActivityCompat.shouldShowRequestPermissionRationale(Html40511.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) || 
						(ActivityCompat.shouldShowRequestPermissionRationale(Html40511.this, android.Manifest.permission.ACCESS_COARSE_LOCATION))) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html40511.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Html40511.this);
						alertBuilder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
						alertBuilder.create().show();
					}
					else {
						// With no explanation advised, the permissions are requested directly and
						// the result arrives in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Html40511.this, locationPermissions, 1);
					}
				}
			}
			else
				callback.invoke(origin, false, false);
			
		}
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection; it does nothing while
	 * webView is null, and a missing or failing method is ignored silently.
	 */
	private void callWebViewMethod(String methodName) {
		if (Html40511.this.webView != null) {
			try	{
				Method method = WebView.class.getMethod(methodName);
				method.invoke(Html40511.this.webView);
			}
			catch (NoSuchMethodException e)	{ /* No such method, ignore */	}
	    catch (IllegalAccessException e) { /* Illegal Access, ignore */ }
	    catch (InvocationTargetException e) { /* Invocation Target Exception, ignore */ }
		}        
	}
  
  /**
   * Null after the render process is gone; callers check for null before use.
   */
  WebView webView;

  private int lastIndex = -1;
  /**
   * When true, SMS links and all non-web URIs go through the conversion branch of
   * handleUrlOverride instead of the fixed scheme handlers.
   */
  private boolean customSchemeMode = false;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * Fine and coarse location are requested together under request code 1.
   */
  private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;
    /**
     * Prefix for the asset page named by the intent extra; it has no trailing slash, so the extra
     * supplies one.
     */
    private static final String BASE_PATH = "file:///android_asset/" + "Html40511";
}
