/*
 * Shows bundled HTML pages or a configured start page in a WebView, sends non-web links to other
 * apps, and handles load errors, geolocation prompts and saved state. onCreate configures the
 * WebView and installs two clients: ChromeClient answers geolocation and storage-quota requests,
 * and LinkWebViewClient tracks page loads and intercepts navigations. Shared fields tie them
 * together. reloadUrl names the last real page for refresh and retry, loading and refreshItem
 * drive the toolbar spinner, and pendingCallback/pendingOrigin carry a geolocation request across
 * the permission dialog until onRequestPermissionsResult answers it.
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

public class Html40509 extends AndromoActivity
{
	/**
	 * Both permissions are requested together, and the prompt handler grants access only when both
	 * are held.
	 */
	static private String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Static, so one checker is shared by every instance; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentChecker parentActivityChecker = new AndromoActivity.ParentChecker();
	/**
	 * Request code matched in onRequestPermissionsResult; results with any other code go to the
	 * superclass.
	 */
	private static final int LOCATION_PERMISSION_REQUEST = 1;
	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 means the theme is not resolved yet; onCreate resolves it only while it is still -1.
	 */
	int themeId = -1;
	/**
	 * Set by onPageStarted for every URL except about:blank. After a failed page is replaced by a
	 * blank one, it still names the failed page, which handleLoadError, Retry and refresh rely on.
	 */
	private String reloadUrl;
	private int pendingCode = -1;
	private boolean resumed;
	/**
	 * Starts false and is not assigned anywhere in this class. So sms/smsto links go to
	 * launchIntentForUri and the external-handling branch of handleUrlOverride is skipped.
	 */
	private boolean externalHandling = false;
	private boolean loading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and the prompt handler denies every
	 * origin at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a geolocation request while the permission dialog is open; a second prompt before the
	 * answer overwrites the first.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;
	
	final class ChromeClient extends WebChromeClient
	{
		/**
		 * Grants twice the page's estimate whatever is already used; for example, an estimatedSize
		 * of 5 MB gives a 10 MB quota.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Has three outcomes: deny when geolocation is disabled, grant when both location
		 * permissions are held, or defer to a runtime permission request. The last argument false
		 * means the WebView does not keep the answer, so it asks again next time.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (!geolocationEnabled)
				callback.invoke(origin, false, false);
			else if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40509.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& android.support.v4.content.ContextCompat.checkSelfPermission(Html40509.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				callback.invoke(origin, true, false);
			else
			{
				// Stored so the dialog listeners or onRequestPermissionsResult can answer the page
				// later.
				pendingCallback = callback;
				pendingOrigin = origin;
				// A rationale dialog is shown first if the system asks for one for either
				// permission; otherwise the system dialog opens directly.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Html40509.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Html40509.this, Manifest.permission.ACCESS_COARSE_LOCATION))
				{
					final String message = getString(R.string.location_permission_request);
					final DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// OK starts the system request, whose result arrives in
							// onRequestPermissionsResult; Cancel denies at once.
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html40509.this, locationPermissions, LOCATION_PERMISSION_REQUEST);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingCallback.invoke(pendingOrigin, false, false);
									break;
							}
						}
					};

					android.support.v7.app.AlertDialog rationaleDialog = new android.support.v7.app.AlertDialog.Builder(Html40509.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, rationaleListener)
							.setNegativeButton(android.R.string.cancel, rationaleListener)
							.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								// Dismissing the dialog with Back or an outside tap counts as a
								// denial, so the page still gets an answer.
								public void onCancel(DialogInterface dialog)
								{
									pendingCallback.invoke(pendingOrigin, false, false);
								}
							})
							.create();

					rationaleDialog.show();
				}
				else ActivityCompat.requestPermissions(Html40509.this, locationPermissions, LOCATION_PERMISSION_REQUEST);
			}
		}
	}

	final class LinkWebViewClient extends WebViewClient
	{
		/**
		 * The last URL the override logic acted on. It starts empty and is replayed when a page
		 * navigates to about:blank.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Ends the loading state and removes the spinner set by showLoadingIndicator.
			loading = false;
			if (refreshItem != null)
				refreshItem.setActionView(null);
			// Pushes the cookies gathered during the page load to persistent storage.
			CookieSyncManager.getInstance().sync();

			// about:blank is what handleLoadError loads over a failed page. Clearing history
			// leaves it as the only entry, so canGoBack is false and Back goes to the activity.
			if (url.equals("about:blank")) view.clearHistory();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Blank pages are skipped so reloadUrl keeps naming the real page.
			if (!url.equals("about:blank")) reloadUrl = url;

			loading = true;
			showLoadingIndicator();
		}

		@Deprecated
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Older error callback; it and the request-based variant both funnel into
			// handleLoadError.
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			// This variant also fires for subresources; handleLoadError acts only when the failing
			// URL equals reloadUrl, the page itself.
			handleLoadError(view, request.getUrl().toString());
		}

		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// After a renderer crash the WebView is unusable, so it is destroyed and nulled.
			// Returning true keeps the app process alive, and later null checks (Back key,
			// refresh, pause/resume, save state) then skip the view.
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is recorded and consumed by returning true, so the WebView loads
			// nothing.
			if (url == null || url.equals("")) lastUrl = url;
			else return handleUrlOverride(view, Uri.parse(url));
			return true;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
		{
			// Newer API variant; it passes the request's URI to the same routing.
			return handleUrlOverride(view, request.getUrl());
		}

		/**
		 * Only a failure of the main page (URL equal to reloadUrl) is handled; other resource
		 * errors are ignored.
		 */
		private void handleLoadError(WebView view, String url)
		{
			if (reloadUrl != null && reloadUrl.equals(url))
			{
				view.loadUrl("about:blank");
				// The dialog is shown only while the activity is resumed and not finishing, so no
				// window is opened from a paused or closing activity.
				if (resumed && !isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40509.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");

					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Reloads reloadUrl, which still names the failed page because
							// onPageStarted skipped the blank one.
							if (reloadUrl != null)
								view.loadUrl(reloadUrl);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});

					builder.create().show();
				}
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, final String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		private boolean handleUrlOverride(WebView view, Uri parsedUri)
		{
			Uri uri = parsedUri;
			final String oldScheme = uri.getScheme();
			final String oldUrl = uri.toString();

			if (UriUtils.isAppUri(uri))
			{
				// A toast reports the URI when IntentUtils.openUri returns false; the link is
				// consumed either way.
				if (!IntentUtils.openUri(Html40509.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(oldScheme))
			{
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call.
				startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!externalHandling && ("sms".equals(oldScheme) || "smsto".equals(oldScheme)))
			{
				// Reached only when externalHandling is false; IntentUtils builds the intent from
				// the URI and its scheme.
				launchIntentForUri(IntentFactory.buildUri(uri, 5432), oldScheme);
				return true;
			}
			else if ("mailto".equals(oldScheme))
			{
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(oldScheme))
			{
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(oldScheme))
			{
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(oldScheme))
			{
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (externalHandling)
			{
				String newUrl = null;
				Uri newUri = null;

				try
				{
					// Web URIs still load inside the WebView; only other schemes are converted and
					// opened outside.
					if (UriUtils.isWebUri(uri))
					{
						lastUrl = oldUrl;
						return false;
					}
					// If converting or opening throws anything other than
					// ActivityNotFoundException, control falls through to the toast chain below.
					newUri = IntentFactory.toExternalUri(uri);
					newUrl = newUri.toString();
					try
					{
						IntentUtils.openUrl(view.getContext(), newUrl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = newUrl;
					return true;
				}
				catch (Exception e) { }

				// Every path in this fallback returns true. It reports the original URI for web
				// links or failed conversions, and the converted URI when one was produced.
				if (UriUtils.isWebUri(uri)) Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				else if (newUri != null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
					lastUrl = newUrl;
					return true;
				}
				else Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = oldUrl;
				return true;
			}

			// This exact asset directory URL is let through to the WebView.
			if ("file:///android_asset/webkit/".equals(oldUrl))
				return false;
			else if ("about:blank".equalsIgnoreCase(oldUrl))
			{
				// Navigating to about:blank: replay the last URL instead
				uri = Uri.parse(lastUrl);
				// The scheme list mirrors the special branches above, plus "andromo". A matching
				// last URL is routed again through handleUrlOverride instead of being loaded as a
				// page.
				boolean isSpecialScheme = false;
				if (uri != null)
				{
					final String lastScheme = uri.getScheme();
					isSpecialScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (isSpecialScheme)
					handleUrlOverride(view, uri);
				else view.loadUrl(lastUrl);
				return true;
			}

			// An ordinary link is recorded and left for the WebView to load.
			lastUrl = oldUrl;
			return false;
		}

		/**
		 * lastUrl is set before launching, so it is updated even when no app handles the intent.
		 * Any exception shows the fallback message unless the resource id is 0; callers ignore the
		 * result.
		 */
		private boolean startIntentWithFallback(final String action, final Uri uri, final int fallbackErrorStringResult)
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
				if (fallbackErrorStringResult != 0)
					Toast.makeText(getApplicationContext(), fallbackErrorStringResult, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Works like startIntentWithFallback but builds the intent through IntentUtils and always
		 * shows the generic message on failure.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme)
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
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; lookup, access and
	 * invocation failures are ignored. onPause and onResume use it to forward their lifecycle
	 * events.
	 */
	private void invokeWebViewMethod(final String methodName)
	{
		if (webView != null)
		{
			try
			{
				final Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (final NoSuchMethodException unused)
			{
			}
			catch (final IllegalAccessException unused)
			{
			}
			catch (final InvocationTargetException unused)
			{
			}
		}
	}

	/**
	 * Replaces the refresh icon with a spinner; onPageFinished restores it by clearing the action
	 * view.
	 */
	protected final void showLoadingIndicator()
	{
		if (refreshItem != null)
			refreshItem.setActionView(new android.widget.ProgressBar(Html40509.this));
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html40509_activity_title);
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

	/**
	 * Parent class names come from an array resource.
	 */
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
		// The checker is asked with the "material" key.
		return parentActivityChecker.isReachable(this, "material");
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

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (themeId == -1)
			themeId = ThemeResolver.resolve(this);

		setToolbarTitle(R.string.Html40509_activity_title);
		// Must run before onPause, onResume and onPageFinished call CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new LinkWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored under this app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed-content mode and third-party cookies are set only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener()
		{
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				// A download is handed to an app that can view its MIME type; if none exists, the
				// URL is opened through IntentUtils instead.
				final Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				}
				catch (final ActivityNotFoundException e)
				{
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String initialContent = "";
		final Intent intent = getIntent();
		if (intent != null) initialContent = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");

		if (initialContent != null && !initialContent.equals(""))
		{
			initialContent = "file:///android_asset/Html40509" + initialContent;
			webView.loadUrl(initialContent);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Html40509_webview_content));
		}

		// The layout must contain contentAdLayout, where the content ad is placed.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// The menu can be created after a load has begun, so the spinner is shown here when
		// loading is still true.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			showLoadingIndicator();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// After the superclass's delayed-load step, the content ad is loaded again into the same
		// layout.
		AdLoader.loadAd(Html40509.this, (LinearLayout)Html40509.this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first steps through WebView history; only when there is none does the activity
		// handle it.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.refresh)
		{
			if (webView != null)
			{
				// Refresh prefers reloadUrl, so after an error it reloads the failed page instead
				// of the blank one.
				if (reloadUrl != null) webView.loadUrl(reloadUrl);
				else webView.reload();
			}
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// Cleared so that load errors while paused show no dialog.
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		if (requestCode == LOCATION_PERMISSION_REQUEST && pendingCallback != null && pendingOrigin != null)
		{
			// Granted only when at least one result came back and every one is granted; an empty
			// array, as from an interrupted request, means denied.
			boolean success = grantResults.length > 0;
			if (success)
			{
				for (final int permissionResult : grantResults)
				{
					if (permissionResult != PackageManager.PERMISSION_GRANTED)
					{
						success = false;
						break;
					}
				}
			}
			// Answers the waiting page, then clears the pending pair so a stale callback is not
			// reused.
			pendingCallback.invoke(pendingOrigin, success, false);
			pendingCallback = null;
			pendingOrigin = null;
		}
		else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		// Set after the WebView and cookie sync restart, which allows error dialogs again.
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// onCreate restores this state when it gets saved state and no navigation extra.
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

	@Override
	protected void setContentView()
	{
		// The layout supplies webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
