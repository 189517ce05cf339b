/*
 * Hosts a WebView that shows a page from the app's assets or a string resource, shows loading
 * progress on a toolbar refresh item, and sends links with non-web schemes to other apps. onCreate
 * sets up the view and chooses the first page: a navigation-page extra from the launching intent
 * first, then saved state, then the default resource URL. PageViewClient.handleUrlLoading decides
 * for each URL scheme whether the WebView loads the link or an intent opens it. It records lastUrl
 * so a later about:blank load can retry that link. ChromeViewClient holds a geolocation callback
 * in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it for
 * request code 1.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Html40527 extends AndromoActivity {
	/**
	 * Static, so every instance shares it; isParentReachable asks it with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	/**
	 * Last URL whose load started, never about:blank. Refresh reloads it, and showConnectionError
	 * compares each failing URL against it.
	 */
	private String currentUrl;
	WebView webView;
	/**
	 * Null until the options menu is inflated, so showLoading and onPageFinished check it before
	 * use.
	 */
	MenuItem refreshItem;
	/**
	 * Both permissions are requested together with request code 1, which
	 * onRequestPermissionsResult matches on.
	 */
	private static String[] locationPermissions = new String[] {
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * -1 means the theme is not resolved yet; onCreate resolves it only in that case.
	 */
	int themeId = -1;
	private int requestCode = -1;
	/**
	 * When false, sms and smsto links go to launchIntentForUri and the generic scheme branch of
	 * handleUrlLoading is skipped. When true, those links reach the generic branch instead.
	 */
	private boolean schemeHandlingEnabled = false;
	/**
	 * True between onResume and onPause; showConnectionError shows its dialog only while this is
	 * true.
	 */
	private boolean resumed;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
	 * spinner if the menu is built while a page is loading.
	 */
	private boolean pageLoading = false;
	/**
	 * Controls both the WebView geolocation setting and the prompt handler; when false, every
	 * origin is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Held while a system permission request or the rationale dialog is open, then answered and
	 * cleared in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Calls a no-argument WebView method by reflection, ignoring failures
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only a public method that takes no parameters. A failed lookup
				// or call leaves the WebView unchanged and reports nothing.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException noMethodException) {
			}
			catch (IllegalAccessException illegalException) {
			}
			catch (InvocationTargetException invocationException) {
			}
		}
	}

	protected final void showLoading() {
		if (refreshItem != null) {
			// Puts a ProgressBar in place of the refresh icon; onPageFinished restores the icon by
			// setting the action view to null.
			refreshItem.setActionView(new android.widget.ProgressBar(Html40527.this));
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html40527_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		String navigationPage = "";
		Intent intent;
		super.onCreate(savedInstanceState);
		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Html40527_activity_title);
		// The sync manager must exist before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);
		webView = ((WebView)findViewById(R.id.webView1));
		webView.setWebChromeClient(new ChromeViewClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, under the app's private data
		// directory.
		String databaseDir = "/data/data/" +
			Html40527.this.getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databaseDir);
		webView.getSettings().setDomStorageEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.setAcceptFileSchemeCookies(true);
		// Mixed-content mode and third-party cookies are set only on Lollipop and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(
				WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance()
				.setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(
				WebSettings.PluginState.ON);
		}

		// zoomEnabled drives all four of these settings. Turning off the display controls hides
		// the on-screen zoom buttons while built-in pinch zoom still follows zoomEnabled.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to any viewer for its URL and MIME type. If no activity accepts
		// it, IntentUtils.openUrl is tried with the URL alone.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent downloadLauncher = new Intent(
					Intent.ACTION_VIEW);
				downloadLauncher.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(downloadLauncher);
				}
				catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra(
				"com.ElraRia.NAVIGATION_PAGE");
		}
		if ((navigationPage != null) && ( ! navigationPage.equals(""))) {
			webView.loadUrl("file:///android_asset/Html40527" +
				navigationPage);
		}
		else if (savedInstanceState != null) {
			// Brings back the history that onSaveInstanceState wrote, but only when no navigation
			// page was requested.
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Html40527_webview_content));
		}
		AdLoader.loadAd(this, (LinearLayout)findViewById(
			R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// If the menu is built in the middle of a load, the spinner is shown at once instead of
		// waiting for the next onPageStarted.
		if (pageLoading) {
			showLoading();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(
			R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key steps through WebView history first and reaches the activity only when
		// there is nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) &&
				webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
			case R.id.refresh:
				if (webView != null) {
					// currentUrl is preferred over reload() because the view may be showing the
					// about:blank page put up after an error, while currentUrl still holds the
					// real page.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					}
					else {
						webView.reload();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if ((requestCode == 1) && (pendingGeoCallback != null) &&
				(pendingGeoOrigin != null)) {
			boolean approved = false;
			// An empty result array counts as a denial, and so does any single denied permission.
			// The false argument asks the WebView not to retain the decision.
			if (grantResults.length > 0) {
				approved = true;
				for (int permissionResult : grantResults) {
					if (permissionResult != PackageManager.
							PERMISSION_GRANTED) {
						approved = false;
						break;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, approved, false);
			// Clearing both fields stops a later result from answering the same callback twice.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
		}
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
			// saveState writes the WebView history into the bundle that onCreate later passes to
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
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	final class ChromeViewClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url,
			String databaseIdentifier, long currentQuota,
			long estimatedSize, long totalUsedQuota,
			WebStorage.QuotaUpdater quotaUpdater) {
			// Asks for twice the estimated size; for example, an estimate of 5 MB requests a 10 MB
			// quota.
			long requestedSize = estimatedSize * 2;
			quotaUpdater.updateQuota(requestedSize);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Allows the origin at once only when both fine and coarse location are already
				// granted; otherwise the callback is held until permission is resolved.
				if ((ContextCompat.
						checkSelfPermission(Html40527.this,
						Manifest.permission.ACCESS_FINE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED) &&
						(ContextCompat.
						checkSelfPermission(Html40527.this,
						Manifest.permission.ACCESS_COARSE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				}
				else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// When a rationale is due, a dialog comes first. OK requests both permissions,
					// while Cancel or dismissing the dialog denies the origin.
					if (ActivityCompat.
							shouldShowRequestPermissionRationale(
							Html40527.this, Manifest.permission.
							ACCESS_FINE_LOCATION) ||
							ActivityCompat.
							shouldShowRequestPermissionRationale(
							Html40527.this, Manifest.permission.
							ACCESS_COARSE_LOCATION)) {
						String message = getString(
							R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener =
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface
											dialog,
											int which) {
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Html40527.this, locationPermissions, 1);
												break;
											case DialogInterface.BUTTON_NEGATIVE:
												pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
												break;
										}
									}
								};
						DialogInterface.OnCancelListener cancelListener =
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(
											DialogInterface
											dialog) {
										pendingGeoCallback.invoke(
											pendingGeoOrigin, false,
											false);
									}
								};
						new AlertDialog.Builder(Html40527.this).setMessage(
							message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, 
							clickListener).setOnCancelListener(cancelListener).create().
							show();
					}
					else {
						// With no rationale needed, permissions are requested directly and the
						// answer arrives in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(
							Html40527.this, locationPermissions,
							1);
					}
				}
			}
			else {
				// Geolocation is off, so the origin is denied and the decision is not retained.
				callback.invoke(origin, false, false);
			}
		}
	}

	final class PageViewClient extends WebViewClient {
		/**
		 * Most recent link that was handled or allowed to load; starts empty. The about:blank
		 * branch of handleUrlLoading retries it.
		 */
		String lastUrl = "";

		/**
		 * Returns true when the app dealt with the URL and the WebView must not load it, false to
		 * let the WebView load it. The checks run in this order: app URIs, tel, sms, mailto, geo,
		 * market, vnd.youtube, the generic scheme branch, the asset webkit link, about:blank, then
		 * plain loading.
		 */
		private boolean handleUrlLoading(WebView view, Uri urlUri) {
			String scheme = urlUri.getScheme();
			String link = urlUri.toString();

			// An app URI is opened through IntentUtils, and a failure shows a toast with its
			// display form. lastUrl is recorded either way.
			if (UriUtils.isAppUri(urlUri)) {
				if (! IntentUtils.openUri(Html40527.this,
						urlUri)) {
					Toast.makeText(
						getApplicationContext(),
						getString(R.string.failed_to_open_url,
						UriUtils.toDisplayString(urlUri)),
						Toast.LENGTH_SHORT).show();
				}
				lastUrl = urlUri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				launchIntentWithFallback(Intent.ACTION_DIAL,
					IntentFactory.buildUri(UriUtils.getPhoneNumber(urlUri), 5432),
					R.string.dialer_not_available);
				return true;
			}
			if ((! schemeHandlingEnabled) &&
					("sms".equals(scheme) || "smsto".equals(
					scheme))) {
				launchIntentForUri(IntentFactory.buildUri(urlUri, 5432),
					scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW,
					IntentFactory.buildUri(urlUri, 5418),
					R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW,
					IntentFactory.buildUri(urlUri, 5418),
					R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW,
					IntentFactory.buildUri(urlUri, 5432),
					R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW,
					IntentFactory.buildUri(urlUri, 5383),
					R.string.no_app_found_to_open_url);
				return true;
			}
			// With scheme handling on, web URIs load in the WebView. Any other scheme is converted
			// by toExternalUri and opened outside the app.
			if (schemeHandlingEnabled) {
				Uri newUri = null;
				String newLink = null;
				try {
					if (UriUtils.isWebUri(urlUri)) {
						lastUrl = link;
						return false;
					}
					newUri = IntentFactory.toExternalUri(urlUri);
					newLink = newUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), newLink);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(
								getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = newLink;
					return true;
				}
				catch (Exception e) {
					// Falls through to the failure messages below
				}
				// The exception left newUri set only if the conversion succeeded. The toast shows
				// the original web URI, the converted URI, or the raw URI, in that order.
				if (UriUtils.isWebUri(urlUri)) {
					Toast.makeText(
						getApplicationContext(),
						getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(urlUri))),
						Toast.LENGTH_SHORT).show();
				}
				else if (newUri != null) {
					Toast.makeText(
						getApplicationContext(),
						getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)),
						Toast.LENGTH_SHORT).show();
					lastUrl = newLink;
					return true;
				}
				else {
					Toast.makeText(
						getApplicationContext(),
						getString(R.string.failed_to_open_url, UriUtils.toDisplayString(urlUri)),
						Toast.LENGTH_SHORT).show();
				}
				lastUrl = link;
				return true;
			}
			// This asset link loads in the WebView without updating lastUrl.
			if ("file:///android_asset/webkit/".equals(link)) {
				return false;
			}
			// about:blank is what showConnectionError loads. If lastUrl was "tel:123", it goes
			// back through handleUrlLoading and opens the dialer again; a web lastUrl is reloaded
			// in the view.
			if ("about:blank".equalsIgnoreCase(link)) {
				// Retry the last link, handing app schemes back to their handlers
				Uri previousUri = Uri.parse(lastUrl);
				boolean appScheme = false;
				if (previousUri != null) {
					String previousScheme = previousUri.getScheme();
					if ("andromo".equals(previousScheme) || "tel".equals(previousScheme)
							|| "mailto".equals(previousScheme) || "geo".equals(previousScheme)
							|| "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
							|| "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
						appScheme = true;
					}
				}
				if (appScheme) {
					handleUrlLoading(view, previousUri);
				}
				else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Any other URL is recorded and left to the WebView to load.
			lastUrl = link;
			return false;
		}

		private boolean launchIntentForUri(Uri contentUri,
				String scheme) {
			// lastUrl is set before the launch, so the link is remembered even when the launch
			// fails.
			lastUrl = contentUri.toString();
			try {
				Intent intentForUri = IntentUtils.createIntent(contentUri,
					scheme);
				startActivity(intentForUri);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(
						getApplicationContext(),
						R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
				// The callers in handleUrlLoading return true whatever this returns, so the
				// WebView never loads these links itself.
				return false;
			}
		}

		private boolean launchIntentWithFallback(String intentAction,
				Uri contentUri, int fallbackStringKey) {
			lastUrl = contentUri.toString();
			try {
				Intent targetIntent = new Intent(intentAction,
					contentUri);
				startActivity(targetIntent);
				return true;
			}
			catch (Exception err) {
				// A key of 0 means a failure shows no toast.
				if (fallbackStringKey != 0) {
					Toast.makeText(
							getApplicationContext(),
							fallbackStringKey,
							Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private void showConnectionError(final WebView webView, String failingUrl) {
			// Only a failure of the main page, the one matching currentUrl, is acted on, so failed
			// subresources are ignored. The error page is replaced by about:blank, and the dialog
			// appears only while the activity is resumed and not finishing.
			if ((currentUrl != null) &&
					currentUrl.equals(failingUrl)) {
				webView.loadUrl("about:blank");
				if (resumed && ( ! isFinishing())) {
					AlertDialog.Builder alertBuilder =
						new AlertDialog.Builder(Html40527.this);
					alertBuilder.setTitle("No Internet connection");
					alertBuilder.setMessage("Please check your connection and try again.");
					alertBuilder.setPositiveButton("Retry",
						new DialogInterface.OnClickListener() {
							public void onClick(
								DialogInterface dialog,
								int which) {
								// currentUrl still holds the failed page because onPageStarted
								// skips about:blank.
								if (Html40527.this.currentUrl != null) {
									webView.loadUrl(
										Html40527.this.currentUrl);
								}
							}
					});
					alertBuilder.setNegativeButton(
						"Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
					});
					alertBuilder.create().show();
				}
			}
		}

		@Override
		public void onLoadResource(WebView webView, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Stops the spinner and pushes cookies to storage once each page finishes.
			pageLoading = false;
			if (refreshItem != null) {
				refreshItem.setActionView(null);
			}
			CookieSyncManager.getInstance().sync();
			// After the blank error page, the history is cleared, so canGoBack is false and the
			// back key leaves the activity.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url,
			Bitmap favicon) {
			if (! url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			showLoading();
		}

		@Override
		public void onReceivedError(WebView webView, int errorCode,
				String description, String failingUrl) {
			showConnectionError(webView, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView webView, WebResourceRequest request,
				WebResourceError error) {
			error.getErrorCode();
			// This overload and the older one both pass the failing URL to showConnectionError.
			String failingUrl = request.getUrl().toString();
			showConnectionError(webView, failingUrl);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// This webView is the activity field, since the parameter is named view. It is
			// destroyed and set to null, and the null checks in onKeyDown, refresh,
			// onSaveInstanceState and invokeWebViewMethod guard against that. Returning true tells
			// the framework the crash was handled.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true; // The app continues
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both shouldOverrideUrlLoading overloads make their decision in handleUrlLoading.
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri urlUri;

			// A null or empty URL is recorded in lastUrl and blocked from loading.
			if ((url == null) || url.equals("")) {
				lastUrl = url;
				return true;
			}
			urlUri = Uri.parse(url);

			return handleUrlLoading(view, urlUri);
		}
	}
}
