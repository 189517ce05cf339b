/*
 * Shows one web page in a WebView, loading a bundled asset page named by an intent extra, else a
 * saved state, else a default URL from resources. A nested WebViewClient tracks the current and
 * last URLs and sends non-web schemes such as tel, mailto, geo and market to other apps through
 * intents. It also turns load failures of the current page into a blank page plus a retry dialog.
 * A nested WebChromeClient answers geolocation prompts, keeping the callback and origin in fields
 * until the permission result reaches onRequestPermissionsResult. Lifecycle methods pause and
 * resume the WebView and cookie syncing.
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

public class Html40502 extends AndromoActivity {

	/**
	 * Set in onCreate and set to null when the render process dies, so later uses check it for
	 * null.
	 */
	WebView webView;
	/**
	 * URL of the last page that started loading, skipping about:blank; refresh and the retry
	 * dialog reload it, and error handling compares failing URLs with it.
	 */
	private String currentUrl;
	@SuppressWarnings("unused")
	private int lastErrorCode = -1;
	/**
	 * True between onResume and onPause; the error dialog is not shown while it is false.
	 */
	private boolean resumed;

	/**
	 * When true, handleSpecialUrl keeps web URIs in the WebView and hands every other unmatched
	 * URI to an outside app.
	 */
	private boolean externalAppsEnabled = false; 
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it because the
	 * menu can be built after a load has already begun.
	 */
	private boolean pageLoading = false;

	/**
	 * While false, every geolocation prompt is denied at once and the WebView setting is left
	 * unchanged.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds the five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Kept from a geolocation prompt until the permission result or the rationale dialog answers
	 * it, and then cleared in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	MenuItem refreshMenuItem;

	/**
	 * Swaps the refresh icon for a spinner; onPageFinished restores it by clearing the action
	 * view. Before the menu exists this does nothing, and onCreateOptionsMenu catches up using
	 * pageLoading.
	 */
	protected final void startRefreshing() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(new android.widget.ProgressBar(Html40502.this));
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it by reflection. A missing
	 * method or a failing call is ignored, and a null webView makes this a no-op.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null)
		try {
			WebView.class.getMethod(methodName)
					.invoke(webView);
		}
		catch (NoSuchMethodException nme) {
		}
		catch (IllegalAccessException iae) {
		}
		catch (InvocationTargetException ite) {
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html40502_activity_title);
	}

/** Called when activity is created */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// themeResId starts at -1, so the theme is resolved only if no value has been set yet.
		if (themeResId == -1) {
			themeResId = ThemeResolver.resolve(this);
		}

/** Setup title bar */
		super.setToolbarTitle(R.string.Html40502_activity_title);

/** Setup WebKit */
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Points the WebView's database storage at the app's own databases folder, built from the
		// package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed-content mode and third-party cookie acceptance need Lollipop APIs, so they are set
		// only from that level.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Hides the on-screen zoom buttons while pinch zoom stays available whenever zoomEnabled
		// is true.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Hands a download to an app that can view the URL with its MIME type. If no app claims
		// it, the URL is opened through IntentUtils.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}});

		String assetUrl = null;
		Intent intent = getIntent();
		if (intent != null) {
			assetUrl = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
		}
if (assetUrl != null && !assetUrl.equals("")) {
 assetUrl = "file:///android_asset/Html40502" + assetUrl;
 webView.loadUrl(assetUrl); 
} else if (savedInstanceState != null) {
 webView.restoreState(savedInstanceState); 
} else {
 webView.loadUrl(getString(R.string.Html40502_webview_content)); 
}

		// The same ad load is repeated in onDelayedAdLoad.
		final LinearLayout adContainer = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer, AdConfig.AdPlacement.CONTENT);

	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive" ;
	}

@Override
	public String[] getParentClassNamesArray() {
		final String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNamesArray;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);

		// Kept so startRefreshing and onPageFinished can change the item's action view later.
		refreshMenuItem = menu.findItem(R.id.refresh);

		if (pageLoading)
			startRefreshing();

		return super.onCreateOptionsMenu(menu);
	}

@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Reloads currentUrl rather than the shown page, so after an error has swapped
					// in about:blank the failed page is tried again. reload() is used only when no
					// page has started yet.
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adContainer = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/** Called when activity is stopped */
	@Override
	public void onStop() {
		super.onStop();
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	final private class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// The last argument of invoke is false in every call, so no decision is remembered for
			// the origin and each prompt asks again.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// Both permissions already granted means the origin is allowed without asking.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40502.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Html40502.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before any dialog or request, because the answer arrives later in a listener
			// or in onRequestPermissionsResult.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// If either permission needs a rationale, a dialog explains it first. OK requests both
			// permissions, while Cancel or dismissing the dialog denies the origin.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html40502.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Html40502.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String rationale = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html40502.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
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
				new android.support.v7.app.AlertDialog.Builder(Html40502.this)
						.setMessage(rationale)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener)
						.create().show();
				return;
			}

			// No rationale is needed, so the permissions are requested directly.
			ActivityCompat.requestPermissions(Html40502.this, locationPermissions, 1);
		}
	}

	int themeResId = -1;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Handles only request code 1 while a prompt is pending; anything else goes to the
		// superclass. An empty grantResults, as from an interrupted request, counts as denied.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allGranted = true;
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			} else {
				allGranted = false;
			}

			// Answers the WebView once, then clears both fields so a later result cannot reuse the
			// callback.
			pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);			pendingGeoCallback = null;
			pendingGeoOrigin = null;

			return;
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	final private class PageWebViewClient extends WebViewClient {

		/**
		 * Last URL seen by URL routing, including URIs handed to other apps; the about:blank
		 * branch replays or reloads it.
		 */
		String lastUrl = "";

		/**
		 * Acts only when the failure is for currentUrl, so errors for sub-resources with other
		 * URLs are ignored. The page is replaced with about:blank, which onPageStarted does not
		 * record, so Retry reloads the failed URL. The dialog is skipped when the activity is
		 * paused or finishing.
		 */
		private void showErrorRetryDialog(final WebView view, String failingUrl) {
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");

				if (!resumed || isFinishing())
					return;

				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40502.this);

				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");

				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}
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

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			String failingUrl = request.getUrl().toString();

			showErrorRetryDialog(view, failingUrl);
		}

		/**
		 * Older callback form; it takes the same path as the request-based overload.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
		                            String failingUrl) {
			showErrorRetryDialog(view, failingUrl);
		}

		/**
		 * Returning true tells the system the app handled the lost renderer, so the activity keeps
		 * running. The dead WebView is destroyed and nulled, and later uses check for null.
		 */
		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		/**
		 * Records lastUrl before trying. Any exception shows a toast and returns false, though
		 * callers here ignore the result.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Same pattern with an explicit action; a zero message id suppresses the toast on failure.
		 */
		private boolean startIntentOrToast(String action, Uri data, int errorMessageResId) {
			lastUrl = data.toString();
         try {
             Intent intent = new Intent(action, data);
            startActivity(intent);
				return true;
         }

         catch (Exception e) {
            if (errorMessageResId != 0)
					Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
         }

			return false;
		}

		/**
		 * Returns the shouldOverrideUrlLoading answer: true keeps the WebView from loading the
		 * URI. Checks run in order: app URIs, fixed schemes, the external-apps branch, the webkit
		 * asset URL, about:blank, and finally a normal in-WebView load.
		 */
		private boolean handleSpecialUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriStr = uri.toString();

			if (UriUtils.isAppUri(uri)) {
				if (!IntentUtils.openUri(Html40502.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();				}

				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				String phNum = UriUtils.getPhoneNumber(uri);
				startIntentOrToast(Intent.ACTION_DIAL, IntentFactory.buildUri(phNum, 5432), R.string.dialer_not_available);
				return true;
			}

			// These schemes are caught here only while external apps are off; otherwise they fall
			// to the external-apps branch below.
			if (!externalAppsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Web URIs return false so the WebView loads them. Any failure other than
			// ActivityNotFoundException sets normalize, and the finally block then picks the text
			// for the toast, records lastUrl and returns true.
			if (externalAppsEnabled) {
				String browserUri = null;
				boolean normalize = false;
				Uri includeUri = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = uriStr;
						return false;
					}
					includeUri = IntentFactory.toExternalUri(uri);
					browserUri = includeUri.toString();

					try {
						IntentUtils.openUrl(view.getContext(), browserUri);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					catch(Exception e)	{
						normalize = true;
					}
				}
				catch(Exception e)	{
					normalize = true;
				}
				finally {
					if (normalize) {
						if (UriUtils.isWebUri(uri)) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
							lastUrl = uriStr;
						}
						else {
							if (includeUri != null) {
								Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(includeUri)), Toast.LENGTH_SHORT).show();
								lastUrl = browserUri;
							}
							else {
								Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
								lastUrl = uriStr;
							}
						}

						return true;
					}
				}
				lastUrl = browserUri;
				return true;
			}

			// This asset folder URL is left for the WebView to load.
			if ("file:///android_asset/webkit/".equals(uriStr))
				return false;

			// A jump to about:blank replays lastUrl. If lastUrl had an external-app scheme, e.g.
			// "tel:123", it is routed again to the dialer; otherwise lastUrl is loaded in the
			// WebView. It returns true, so the blank page itself is not loaded here.
			if ("about:blank".equalsIgnoreCase(uriStr)) {
				Uri specialUri = null;
				boolean externalAppUrl = false;
				specialUri = Uri.parse(lastUrl);
					if (specialUri != null) {
						String lastScheme = specialUri.getScheme();
						externalAppUrl = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)||
								"sms".equals(lastScheme) || "smsto".equals(lastScheme);
					}
				if (externalAppUrl) {
					handleSpecialUrl(view, specialUri);
				}
				else {
					view.loadUrl(lastUrl);
				}

				return true;
			}

			lastUrl = uriStr;
			return false;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			final Uri uri = request.getUrl();
			return handleSpecialUrl(view, uri);
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String uriString) {
			// A null or empty URL is recorded in lastUrl and blocked.
			if (uriString != null && !uriString.equals("")) {
				final Uri uri = Uri.parse(uriString);
				return handleSpecialUrl(view, uri);
			}
			lastUrl = uriString;
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {

		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// Ends the refresh spinner and flushes cookies. After about:blank, history is cleared
			// so the back key cannot return to the blank page.
			pageLoading = false;

			if (refreshMenuItem != null)
				refreshMenuItem.setActionView(null);

			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank"))
				view.clearHistory();

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
			// about:blank is skipped so currentUrl keeps the page that failed or was last loaded.
			if (!url.equals("about:blank"))
				currentUrl = url;

			pageLoading = true;
			startRefreshing();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	/**
	 * Forwards the pause to the WebView, stops cookie syncing and clears resumed so error dialogs
	 * are held back.
	 */
	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history and leaves the activity only when there is
		// nothing to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	/**
	 * This saved state is what onCreate restores when no asset extra is given.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (webView != null) {
			webView.saveState(savedInstanceState);
		}
	}

}
