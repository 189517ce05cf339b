/*
 * Hosts a WebView that shows a bundled HTML page, or a configured start page, and decides per link
 * whether the page loads in place or is handed to another app by its URI scheme. The inner
 * WebViewClient tracks load progress in the shared loading and currentUrl fields, drives the
 * refresh spinner, and swaps a failed page for about:blank with a retry dialog. The inner
 * WebChromeClient answers geolocation prompts, parking the WebView callback in pendingGeoCallback
 * until onRequestPermissionsResult delivers the runtime permission outcome. onResume and onPause
 * toggle resumed, cookie syncing and the WebView's own pause state.
 */
package com.ElraRia;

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

public class Html40479 extends AndromoActivity
{
// Calls a WebView method by name through reflection, ignoring failures
private void invokeWebViewMethod(String name)
{
	// webView is null after onRenderProcessGone destroys it, so forwarding is skipped then.
	// getMethod finds a public no-argument method by name, and lookup or invocation errors are
	// swallowed so lifecycle callbacks never throw from here.
	if (webView != null)
	{
		try
		{
			WebView.class.getMethod(name).invoke(webView);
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

@Override
protected boolean isDetailActivity()
{
	return false;
}

/**
 * Static, so one checker is shared by every instance of this activity.
 */
static private ParentChecker activityHelper = new ParentChecker();

@Override
protected boolean isParentReachable()
{
	return activityHelper.isReachable(this, "material");
}

@Override
public String[] getParentClassNamesArray()
{
	return getResources().getStringArray(R.array.activity_000_classes);
}

	/**
	 * The value -1 means the theme is not resolved yet; onCreate resolves it only in that case.
	 */
	int themeStyle = -1;
	/**
	 * Package-private so both inner clients can reach it; it becomes null after the render process
	 * dies.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	MenuItem refreshMenuItem;
	/**
	 * True between onPageStarted and onPageFinished; lets onCreateOptionsMenu restore the spinner
	 * when the menu is built mid-load.
	 */
	private boolean loading = false;
	/**
	 * Last non-blank URL that started loading; used to filter errors, and by Retry and Refresh.
	 */
	private String currentUrl;
	/**
	 * When false, the WebView setting stays off and every site prompt is answered with a denial.
	 */
	private boolean geolocationEnabled = false;
    /**
     * Both location permissions are requested together under request code 1.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION",
    		"android.permission.ACCESS_COARSE_LOCATION"};
	/**
	 * Drives four zoom and viewport settings in onCreate.
	 */
	private boolean zoomControlsEnabled = true;
    /**
     * Set true in onResume and false in onPause.
     */
    private boolean resumed; // Don't show retry dialog if activity is inactive
	
	/**
	 * Held across the asynchronous permission request and cleared once the result is delivered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

final class HtmlWebViewClient extends WebViewClient
{
	/**
	 * Last URL loaded or handed to another app, replayed when navigation reaches about:blank.
	 */
	String lastUrl = "";

	@Override
	public void onLoadResource(WebView view, String url)
	{
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url)
	{
		return super.shouldInterceptRequest(view, url);
	}

	@Override
	public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
	{
		// Returning true reports the crash as handled, so the app process is not killed. The
		// destroyed view must be dropped, because a dead renderer cannot be reused.
		if (webView != null)
		{
			webView.destroy();
			webView = null;
		}
		return true;
	}


	@SuppressWarnings("deprecation")
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// A null or empty URL is blocked by returning true and is recorded as lastUrl.
		if ((url != null) && (!url.equals("")))
			return handleUrlOverride(view, Uri.parse(url));
		else
		{
			lastUrl = url;
			return true;
		}
	}

	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
	{
		// Overload for API 24 and later; the URL arrives already parsed, so there is no empty
		// check.
		return handleUrlOverride(view, request.getUrl());
	}

	/**
	 * Returns true when the WebView must not load the URI, either because another app took it or
	 * it was blocked, and false to let the WebView load it. Checks run in order: app URIs, tel,
	 * sms, mailto, geo, market, vnd.youtube, the external handler, then the asset and about:blank
	 * cases. For example, "mailto:x@y" starts ACTION_VIEW and returns true.
	 */
	private boolean handleUrlOverride(WebView view, Uri uri)
	{
		String scheme = uri.getScheme();
		String url = uri.toString();

		// App URIs are always consumed; a failed open only shows a toast.
		if (UriUtils.isAppUri(uri))
		{
			if (!IntentUtils.openUri(Html40479.this, uri))
			{
				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString
					(uri)), Toast.LENGTH_SHORT).show();
			}
			lastUrl = uri.toString();
			return true;
		}

		// Handle Phone Dialing
		if ("tel".equals(scheme))
		{
			// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
			startActivityForUri(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri),
					5432), R.string.dialer_not_available);
			return true;
		}

		// Handle SMS link
		if (!useExternalHandler)
		{
			// Reached only while the external handler is off; with it on, sms links fall through
			// to the block below.
			if ("sms".equals(scheme) || "smsto".equals(scheme))
			{
				Uri smsUri = IntentFactory.buildUri(uri, 5432);
				openExternalUri(smsUri, scheme);
				return true;
			}
		}

		// Handle Email
		if ("mailto".equals(scheme))
		{
			startActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri,
					5418), R.string.no_email_clients_configured);
			return true;
		}

		// Handle Map
		if ("geo".equals(scheme))
		{
			startActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri,
					5418), R.string.no_app_found_to_open_map_location);
			return true;
		}

		// Handle Market
		if ("market".equals(scheme))
		{
			startActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri,
					5432), R.string.no_app_found_to_open_market_link);
			return true;
		}

		// Handle YouTube
		if ("vnd.youtube".equals(scheme))
		{
			startActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri,
					5383), R.string.no_app_found_to_open_url);
			return true;
		}

		// With the external handler on, web URIs load in place and every other URI is converted
		// and opened outside; in both open outcomes the link is consumed.
		if (useExternalHandler)
		{
			Uri redirectUri = null;
			String redirectUrl = null;
			try
			{
				if (UriUtils.isWebUri(uri))
				{
					lastUrl = url;
					return false;
				}

				redirectUri = IntentFactory.toExternalUri(uri);
				redirectUrl = redirectUri.toString();
				try
				{
					IntentUtils.openUrl(view.getContext(), redirectUrl);
				}
				catch (ActivityNotFoundException e)
				{
					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
				}
				lastUrl = redirectUrl;
				return true;
			}
			catch (Exception e)
			{
				// Report the URI that could not be opened
				if (UriUtils.isWebUri(uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
						UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				}
				else if (redirectUri != null)
				{
					// redirectUri is set only when toExternalUri returned, so the toast names the
					// converted URI.
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
						UriUtils.toDisplayString(redirectUri)), Toast.LENGTH_SHORT).show();
					lastUrl = redirectUrl;
					return true;
				}
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
						UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				// Web URIs and URIs that failed conversion record the original URL.
				lastUrl = url;
				return true;
			}
		}

		// The asset webkit folder URL is left to the WebView without updating lastUrl.
		if ("file:///android_asset/webkit/".equals(url)) return false;

		// A blank page replaces the last link, so the last URL is replayed instead. If lastUrl is
		// "tel:555", the scheme matches and the dialer is reopened; a web URL is simply reloaded.
		if ("about:blank".equalsIgnoreCase(url))
		{
			// Go back to the last URL instead of the blank page
			Uri lastUri = Uri.parse(lastUrl);
			boolean protocolHandled = false;
			if (lastUri != null)
			{
				scheme = lastUri.getScheme();
				if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) ||
					"geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) ||
					"sms".equals(scheme) || "smsto".equals(scheme))
					protocolHandled = true;
			}

			// The recursive call's result is ignored, and this branch always consumes the blank
			// page.
			if (protocolHandled)
				handleUrlOverride(view, lastUri);
			else
				view.loadUrl(lastUrl);
			return true;
		}
		else
		{
			// Ordinary URLs are recorded and the WebView loads them itself.
			lastUrl = url;
			return false;
		}
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		// Clears the spinner and flushes cookies to storage once the page is done.
		loading = false;
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		CookieSyncManager.getInstance().sync();

		// Clearing history on the blank error page makes canGoBack false, so onKeyDown passes Back
		// to the activity.
		if (url.equals("about:blank"))
			view.clearHistory();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		// Set currentUrl only if we're not transitioning to "about:blank"
		if (!url.equals("about:blank"))
			currentUrl = url;
		// Spinner shows only if the menu exists; otherwise onCreateOptionsMenu shows it later
		// through loading.
		loading = true;
		showLoadingIndicator();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		// Both error overloads funnel into showRetryDialog, which ignores failures of anything but
		// currentUrl.
		showRetryDialog(view, failingUrl);
	}

	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError e)
	{
		e.getErrorCode();

		// The request may be for a subresource, which the URL check in showRetryDialog filters
		// out.
		final String failingUrl = request.getUrl().toString();
		showRetryDialog(view, failingUrl);
	}

	private void showRetryDialog(final WebView view, final String failingUrl)
	{
		// Only handle errors of the current URL
		if (currentUrl != null && currentUrl.equals(failingUrl))
		{
			// Show blank page if previous failed to load
			// This also allows history tracking to be reset due to loading a second
			// page over a previous one (the blank page)
			view.loadUrl("about:blank");

			// Only show dialog if the activity is running and not finishing
			if (resumed && !isFinishing())
			{
				android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Html40479.this);
				dialog.setTitle("No Internet connection");
				dialog.setMessage("Please check your connection and try again.");
				dialog.setPositiveButton("Retry",
					new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							// currentUrl still names the failed page because onPageStarted ignores
							// the about:blank load, so Retry repeats the failed request.
							if (currentUrl != null)
								view.loadUrl(currentUrl);
						}
					}
				);
				dialog.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							// Cancel leaves the blank page showing.
							dialog.dismiss();
						}
					}
				);
				dialog.create().show();
			}
		}
	}

	private boolean openExternalUri(Uri uri, String scheme)
	{
		// Recorded before trying, so an about:blank replay can retry the same link.
		lastUrl = uri.toString();
		try
		{
			Intent intent = IntentUtils.createIntent(uri, scheme);
			startActivity(intent);
			return true;
		}
		catch (Exception e)
		{
			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
				Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	// Open a non-HTTP URI, show optional error message
	private boolean startActivityForUri(String action, Uri uri, int errorId)
	{
		// lastUrl is set even if the start fails. An errorId of 0 suppresses the toast, and the
		// broad catch includes ActivityNotFoundException.
		lastUrl = uri.toString();
		try
		{
			Intent intent = new Intent(action, uri);
			startActivity(intent);
			return true;
		}
		catch (Exception e)
		{
			if (errorId != 0)
				Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
			return false;
		}
	}
}

	final class HtmlChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
			                               long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimate; for example, an estimated 5 MB yields a 10 MB quota.
			long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (!geolocationEnabled)
			{
				// Denies without asking the WebView to remember the answer.
				callback.invoke(origin, false, false);
				return;
			}

			if (android.support.v4.content.ContextCompat.checkSelfPermission(
				Html40479.this,
				"android.permission.ACCESS_FINE_LOCATION")
				== PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(
				Html40479.this,
				"android.permission.ACCESS_COARSE_LOCATION")
				== PackageManager.PERMISSION_GRANTED)
			{
				// Both permissions are already granted, so the site is allowed; retain is false,
				// so the WebView asks again next time.
				callback.invoke(origin, true, false);
			}
			else
			{
				// Save callback to be used later due to permission check
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;

				// When no rationale is needed for either permission, the request goes out at once;
				// otherwise a dialog explains it first. Request code 1 must match the check in
				// onRequestPermissionsResult.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(
						    Html40479.this,
						    "android.permission.ACCESS_FINE_LOCATION")
						    && !ActivityCompat.shouldShowRequestPermissionRationale(
						    Html40479.this,
						    "android.permission.ACCESS_COARSE_LOCATION"))
					ActivityCompat.requestPermissions(
						Html40479.this,
						locationPermissions, 1);
				else
				{
					String message = getString(R.string.location_permission_request);
					android.content.DialogInterface.OnClickListener onClickListener = new android.content.DialogInterface.OnClickListener()
					{
						public final void onClick(android.content.DialogInterface dialog, int which)
						{
							switch (which)
							{
								case android.content.DialogInterface.BUTTON_POSITIVE:
									// The answer arrives later in onRequestPermissionsResult,
									// which invokes the parked callback.
									ActivityCompat.requestPermissions
										(
											Html40479.this,
											locationPermissions, 1);
									break;
								case android.content.DialogInterface.BUTTON_NEGATIVE:
									// Declining denies the site at once.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
							}
						}
					};

					android.support.v7.app.AlertDialog.Builder alertDialogBuilder =
						new android.support.v7.app.AlertDialog.Builder(Html40479.this);
					alertDialogBuilder
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, onClickListener)
						.setNegativeButton(android.R.string.cancel, onClickListener);

					android.content.DialogInterface.OnCancelListener onCancelListener = new android.content.DialogInterface.OnCancelListener()
					{
						public void onCancel(android.content.DialogInterface dialog)
						{
							// Dismissing the dialog also denies, so the site always gets an
							// answer.
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};

					alertDialogBuilder.setOnCancelListener(onCancelListener);
					alertDialogBuilder.create().show();
				}
			}
		}
	}

	public void onBackPressed()
	{
		// The Back key is first consumed by onKeyDown while the WebView has history.
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html40479_activity_title);
	}

	/**
	 * When true, handleUrlOverride sends non-web URIs through toExternalUri and skips its own SMS
	 * handling.
	 */
	private boolean useExternalHandler = false;

	private int savedCode = -1;

	@Override
	protected void setContentView()
	{
		// The layout must provide webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		// Resolve the theme if not yet known
		if (themeStyle == -1)
			themeStyle = ThemeResolver.resolve(this);

		setToolbarTitle(R.string.Html40479_activity_title);

		// CookieSyncManager.getInstance throws if createInstance was never called, and
		// onPageFinished, onResume and onPause all depend on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		// Both clients are attached before any loadUrl, so the first navigation already passes
		// through them.
		webView.setWebChromeClient(new HtmlChromeClient());

		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);

		// Lollipop and later block mixed content and third-party cookies by default; this relaxes
		// both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomControlsEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
		webView.getSettings().setUseWideViewPort(zoomControlsEnabled);
		webView.setDownloadListener(new DownloadListener()
		{
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
				                           String mimetype, long contentLength)
			{
				// A download is offered to any app that views this URL and MIME type; if none
				// exists, the URL is opened with IntentUtils instead.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException e)
				{
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		// Get file name from intent extra bundle
		String pageName = "";
		Intent intent = getIntent();
		if (intent != null)
			pageName = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");

		// A page named in the intent wins, then saved WebView state, then the configured default
		// content.
		if ((pageName != null) && (!pageName.equals("")))
		{
			String url = "file:///android_asset/Html40479" + pageName;
			webView.loadUrl(url);
		}
		else
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Html40479_webview_content));

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);

		// If a page is already loading, its spinner was skipped because the item was null, so it
		// is shown now.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (loading)
			showLoadingIndicator();

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	protected final void showLoadingIndicator()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(new android.widget.ProgressBar(Html40479.this));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history before the activity handles it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
					// After an error the view shows about:blank, so currentUrl is reloaded instead
					// of reload(), which would repeat the blank page.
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
	public void onPause()
	{
		super.onPause();
		// Pauses the WebView and cookie sync; clearing resumed suppresses retry dialogs while the
		// activity is hidden.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Results for other requests, or with no prompt waiting, go to the base class.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Location counts as granted only if every result is granted; an empty array, as from an
		// interrupted request, counts as denied.
		boolean grantedLocation = true;
		if (grantResults.length > 0)
		{
			for (int result : grantResults)
			{
				if (result != PackageManager.PERMISSION_GRANTED)
				{
					grantedLocation = false;
					break;
				}
			}
		}
		else
			grantedLocation = false;

		// The callback is answered once and then cleared, so a later result cannot reuse it.
		pendingGeoCallback.invoke(pendingGeoOrigin, grantedLocation, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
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
		// Saves the back and forward list, which onCreate restores when no page is named in the
		// intent.
		if (webView != null)
			webView.saveState(outState);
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
}
