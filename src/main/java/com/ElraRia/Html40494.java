/*
 * Hosts a WebView page and decides, link by link, whether the WebView loads a URL itself or hands
 * it to another app. HtmlWebViewClient routes each navigation through handleUrlOverride. App URIs
 * and tel, sms, mailto, geo, market and vnd.youtube links become native intents, and with
 * useExternalHandler set, other non-web links go to external apps too. The client records
 * lastLoadedUrl and reloadUrl; on a load error it shows about:blank and offers a retry that
 * reloads reloadUrl. HtmlChromeClient holds a geolocation prompt's callback and origin until
 * onRequestPermissionsResult answers it, while the lifecycle methods pause and resume the WebView
 * and cookie syncing and save and restore its state.
 */
package com.ElraRia;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Html40494 extends AndromoActivity {

	/**
	 * -1 means the theme is not yet resolved; onCreate asks ThemeResolver only while the value is
	 * still -1.
	 */
	int themeResId = -1;
	/**
	 * Set from the layout in onCreate and set to null in onRenderProcessGone, which is why the
	 * back key, refresh, state saving and the reflection helper all check it for null first.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every spinner update checks it before use.
	 */
	MenuItem refreshItem;

	/**
	 * Holds the last URL, other than about:blank, whose load started; the refresh item, the retry
	 * dialog and the error filter in showRetryDialog all use it.
	 */
	private String reloadUrl;
	/**
	 * True between onResume and onPause; the retry dialog is shown only while it is true.
	 */
	private boolean resumed;
	private int unusedCode = -1;
	/**
	 * When true, sms and smsto links skip their native branch and every non-web link goes through
	 * the external-URI branch of handleUrlOverride.
	 */
	private boolean useExternalHandler = false;
	/**
	 * Lets onCreateOptionsMenu show the spinner when a load began before the menu existed.
	 */
	private boolean pageLoading = false;
	/**
	 * When false, onCreate leaves WebView geolocation off and HtmlChromeClient denies every prompt
	 * at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the callback and origin while a permission request or rationale dialog is outstanding;
	 * onRequestPermissionsResult answers them and then clears both.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Requested together under request code 1, which onRequestPermissionsResult matches to find
	 * geolocation results.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	
	// ********************************************************************************* 
	final class HtmlWebViewClient extends WebViewClient {
		
		// *****************************************************************************
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Passes every request through unchanged.
			return super.shouldInterceptRequest(view, url);
		}
		
		// *****************************************************************************
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
			// Request-based variant used on newer platforms; it shares the routing of the string
			// overload but skips that overload's null and empty check.
			return handleUrlOverride(view, request.getUrl());
		}
		
		// *****************************************************************************
		private boolean launchIntentForUri(Uri uri, String scheme) {
			// Records the URI first so an about:blank navigation can later recognise its scheme
			// and replay it. Returns true when an activity starts; any exception gives a toast and
			// false.
			lastLoadedUrl = uri.toString();
			try {
				final Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		// *****************************************************************************
		private boolean launchIntentWithFallback(String action, Uri data, int fallbackStringId) {
			// Like launchIntentForUri but builds a plain Intent from the action and data; a
			// fallbackStringId of 0 suppresses the toast on failure.
			lastLoadedUrl = data.toString();
			try {
				final Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				if (fallbackStringId != 0)
					Toast.makeText(getApplicationContext(), fallbackStringId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		// *****************************************************************************
		private boolean handleUrlOverride(final WebView view, Uri uri) {
			// Returns true when the link is consumed, so the WebView does not load it, and false
			// to let it load. Branch order matters: app URIs come first, then the fixed schemes,
			// then the external handler, then the two special URLs, then the default.
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			// App URIs are always consumed, and a failed open only shows a toast naming the URI.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentUtils.openUri(Html40494.this, uri)) 
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastLoadedUrl = uri.toString();
				return true;
			}

			// Handle common HREF options (always use native handlers)
			if ("tel".equals(scheme)) {
				// The phone number is pulled out of the tel link and rebuilt into a dial URI. The
				// result of the launch is ignored, so the link counts as handled even when no
				// dialer exists.
				final String phoneNumber = UriUtils.getPhoneNumber(uri);
				final Uri intentUri = IntentFactory.buildUri(phoneNumber, 5432);
				launchIntentWithFallback(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
				return true;
			}
			else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Reached only with the external handler off; with it on, sms links fall through
				// to the external branch below.
				launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				final Uri intentUri = IntentFactory.buildUri(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				final Uri intentUri = IntentFactory.buildUri(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				final Uri intentUri = IntentFactory.buildUri(uri, 5432);
				launchIntentWithFallback(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				final Uri intentUri = IntentFactory.buildUri(uri, 5383);
				launchIntentWithFallback(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
				return true;
			}
			else if (useExternalHandler) {
				Uri externalUri = null;
				String externalUrl = null;
				try {
					// Web URIs still load inside the WebView. Any other link is converted with
					// toExternalUri and opened; a missing activity gives a toast, but the link
					// still counts as consumed.
					if (UriUtils.isWebUri(uri)) {
						lastLoadedUrl = url;
						return false;
					}
					externalUri = IntentFactory.toExternalUri(uri);
					externalUrl = externalUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), externalUrl);
					} catch (android.content.ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = externalUrl;
					return true;
				} catch (Exception e) {
					// The toast text depends on how far the branch got: the web-URI display form,
					// the converted URI if conversion succeeded, or else the original URI. The
					// link is consumed in every case.
					if (UriUtils.isWebUri(uri))
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					else if (externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
						lastLoadedUrl = externalUrl;
						return true;
					}
					else
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastLoadedUrl = url;
					return true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(url)) {
				// This exact asset URL loads in the WebView without updating lastLoadedUrl.
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url)) {
				// Instead of showing a blank page, this replays lastLoadedUrl: a scheme from the
				// list goes back through handleUrlOverride, and anything else loads in the
				// WebView. For example, if lastLoadedUrl is "mailto:x@y", the mail intent fires
				// again.
				boolean isAppHandled = false;
				uri = Uri.parse(lastLoadedUrl);
				if (uri != null) {
					String lastScheme = uri.getScheme();
					if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						isAppHandled = true;
					}
				}
				if (isAppHandled)
						handleUrlOverride(view, uri);
					else
						view.loadUrl(lastLoadedUrl);
					return true;
			}

			// Default: record the URL and let the WebView load it.
			lastLoadedUrl = url;
			return false;
		}
		
		/**
		 * Last URL routed by handleUrlOverride, or the converted URL for external links; it starts
		 * as an empty string.
		 */
		String lastLoadedUrl = "";
		// *****************************************************************************
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			// A null or empty URL is consumed, so nothing loads, and that value is stored as
			// lastLoadedUrl.
			if (url == null || url.equals("")) {
				lastLoadedUrl = url;
				return true;
			}
			return handleUrlOverride(view, Uri.parse(url));
		}

		// *****************************************************************************
		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading flag, removes the spinner and flushes cookies. After about:blank
			// the history is cleared, so the back key no longer steps through pages that came
			// before it.
			pageLoading = false;
			if (refreshItem != null)
				refreshItem.setActionView(null);
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		// *****************************************************************************
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so refresh and retry still target the page that failed.
			if (!url.equals("about:blank"))
				reloadUrl = url;
			pageLoading = true;
			updateRefreshItem();
		}

		// *****************************************************************************
		private void showRetryDialog(final WebView view, final String url) {
			// Only an error for the page whose load started last counts; errors from resources
			// with other URLs are ignored. The blank page then replaces the error page.
			if (reloadUrl == null || !reloadUrl.equals(url))
				return;
			view.loadUrl("about:blank");

			// The blank page is still loaded, but the dialog is skipped when the activity is
			// paused or finishing.
			if (!resumed || isFinishing())
				return;

			final android.support.v7.app.AlertDialog.Builder box = new android.support.v7.app.AlertDialog.Builder(Html40494.this);
			box.setTitle("No Internet connection");
			box.setMessage("Please check your connection and try again.");
			box.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// reloadUrl still holds the failed page here, because loading about:blank
					// never overwrites it.
					if (reloadUrl != null)
						view.loadUrl(reloadUrl);
				}
			});
			box.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			box.create().show();
		}
		
		// *****************************************************************************
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older error callback; it takes the same retry path as the request-based one.
			showRetryDialog(view, failingUrl);
			return;
		}

		// *****************************************************************************
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Every error code leads to the same retry path.
			error.getErrorCode();
			showRetryDialog(view, request.getUrl().toString());
			return;
		}

		// *****************************************************************************
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroys the activity's WebView and drops the reference. Returning true reports the
			// crash as handled, and the later null checks keep other methods away from the
			// destroyed view.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		// *****************************************************************************
		@Override
		public void onLoadResource (WebView view, String url) { }

	}

	// *********************************************************************************
	final class HtmlChromeClient extends WebChromeClient {
		/**
		 * Created once in onCreate.
		 */
		private HtmlChromeClient() {
			super();
		}

		// *****************************************************************************
		// Grants twice the estimated size whenever the database quota is exceeded
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// For example, an estimated size of 5 MB raises the quota to 10 MB; the current and
			// total used quotas play no part.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		// *****************************************************************************
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// The third argument of invoke is false, so no decision is retained and the next
			// prompt from the same origin asks again.
			if (!geolocationEnabled)
				callback.invoke(origin, false, false); // Geolocation is disabled by app/project setting - just fail
			else {
				// Both fine and coarse location must already be granted to approve without asking.
				if (ContextCompat.checkSelfPermission(Html40494.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html40494.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// We already have permission for Location - just approve it
					callback.invoke(origin, true, false);
				}
				else {
					// Stored because the answer arrives later, in onRequestPermissionsResult or
					// from the dialog below.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// When neither permission needs a rationale, the system dialog opens at once
					// and its result comes back under request code 1.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html40494.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Html40494.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Don't need rationale - we just ask for permission...
						ActivityCompat.requestPermissions(Html40494.this, locationPermissions, 1);
					}
					else {
						// Offer an explanation before asking...
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel denies right away, while OK opens the system request,
								// which is answered later in onRequestPermissionsResult.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html40494.this, locationPermissions, 1);
										break;
								}
							}
						};
						// Dismissing the dialog with back or a touch outside counts as a denial,
						// so the page is not left waiting.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40494.this);
						builder.setMessage(message)
								.setPositiveButton(android.R.string.ok, buttonListener)
								.setNegativeButton(android.R.string.cancel, buttonListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
				}
			}
		}
	}

	// *****************************************************************************
	@Override
	public void onBackPressed() {
		// Going back through WebView history happens in onKeyDown, before this runs.
		super.onBackPressed();
	}

	// *****************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (themeResId == -1)
			themeResId = ThemeResolver.resolve(this);

		setToolbarTitle(R.string.Html40494_activity_title);

		// Created before any later getInstance call in onPageFinished, onResume and onPause.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new HtmlChromeClient());
		
		// Geolocation is switched on only when the flag allows it; otherwise the setting keeps its
		// default.
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored under the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed-content mode and third-party cookies exist only from Lollipop onward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// The on-screen zoom buttons stay hidden even when pinch zoom is enabled.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Each download first tries an ACTION_VIEW intent with the URL and MIME type; if no
		// activity handles it, IntentUtils opens the URL instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			    // Intercept all download requests to open in appropriate viewer...
				try {
					// First see if we have an app to handle this type of request
					Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
					myIntent.setDataAndType(Uri.parse(url), mimetype);
					startActivity(myIntent);
				} catch (android.content.ActivityNotFoundException e) {
					// If not, fall back to opening the URL directly
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});
		String pageName = "";
		Intent intent = getIntent();
		if (intent != null)
			pageName = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
		if ((pageName != null) && !pageName.equals("")) {
			String strUrl = "file:///android_asset/" + "Html40494" + pageName;
			webView.loadUrl(strUrl);
		}
		else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Html40494_webview_content));

		// Loads an ad into the content ad layout.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	// *****************************************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		// A load may have started before the menu existed, when updateRefreshItem could do
		// nothing, so the spinner is shown now.
		if (pageLoading)
			updateRefreshItem();

		return super.onCreateOptionsMenu(menu);
	}

	// *****************************************************************************
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html40494_activity_title);
	}

	// *****************************************************************************
	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed type label reported to analytics.
		return "HTML Archive";
	}

	// *****************************************************************************
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// *****************************************************************************
	@Override
	public String[] getParentClassNamesArray() {
		// Class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// *****************************************************************************
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// *****************************************************************************
	private static ParentChecker parentChecker = new ParentChecker();
	@Override
	protected boolean isParentReachable() {
		// One static checker is shared by all instances and is asked with the "material" key.
		return parentChecker.isReachable(this, "material");
	}
	
	// *****************************************************************************
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// *****************************************************************************
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad again after the base class handles the delayed load.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	// *****************************************************************************
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// *****************************************************************************
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle drilling-back in WebView history before exiting...
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			// Only when the WebView has no history left does the back key reach the activity.
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// *****************************************************************************
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// reloadUrl is used in preference to reload() because, after an error, the current
				// page is about:blank and reload() would only reload that.
				if (reloadUrl != null)
					webView.loadUrl(reloadUrl);
				else
					webView.reload();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// *****************************************************************************
	@Override
	public void onPause() {
		super.onPause();
		// Pausing the WebView, stopping cookie sync and clearing resumed mirror onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	// *****************************************************************************
	protected final void updateRefreshItem() {
		// The spinner stays until onPageFinished removes it.
		if (refreshItem != null)
			refreshItem.setActionView(new android.widget.ProgressBar(Html40494.this));	}
	
	
	// *****************************************************************************
	//  Handle response to permission request
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 1 with a pending geolocation prompt is handled here; all other results go to
		// the base class.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null)
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		else {
			// Every result must be granted. For example, if fine is granted and coarse is denied,
			// the origin is denied; an empty result, as when the request is interrupted, also
			// denies it.
			if (grantResults.length > 0) {
				boolean isGranted = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED)
						isGranted = false;
				}
				pendingGeoCallback.invoke(pendingGeoOrigin, isGranted, false);
			}
			else
				pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
			
			// Cleared so a later result with code 1 and no pending prompt goes to the base class.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
	}
	
	// *****************************************************************************
	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause: resumes the WebView and cookie syncing and allows retry dialogs again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	// *****************************************************************************
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved state is restored in onCreate when no navigation extra is present.
		if (webView != null)
			webView.saveState(outState);
	}

	// *****************************************************************************
	@Override
	public void onStart() {
		super.onStart();
	}

	// *****************************************************************************
	@Override
	public void onStop() {
		super.onStop();
	}

	// *****************************************************************************
	@Override
	protected void setContentView() {
		// The layout must supply webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	// *****************************************************************************
	private void invokeWebViewMethod(String methodName) {
		if (webView == null)
			return;
		try {
			// Looks up a public no-argument WebView method by name; a missing method, an access
			// failure or an exception thrown inside it is silently ignored, so the call then does
			// nothing.
			java.lang.reflect.Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException ignore) {
		} catch (java.lang.IllegalAccessException ignore) {
		} catch (java.lang.reflect.InvocationTargetException ignore) {
		}
	}
}
