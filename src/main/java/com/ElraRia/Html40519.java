/*
 * Shows an HTML page in a WebView inside a toolbar activity and sends links that the WebView
 * should not load to other apps. onCreate configures the WebView, attaches a chrome client that
 * answers storage-quota and geolocation prompts and a view client that routes URLs, and then loads
 * a bundled asset page, restored state or a default URL. The clients and the activity share
 * several fields. pageUrl and pageLoading drive the refresh item and the retry dialog, and resumed
 * gates that dialog. A geolocation prompt stores its callback, and the callback is completed later
 * by onRequestPermissionsResult or by the rationale dialog.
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

public class Html40519 extends AndromoActivity {

	public Html40519() {
	}

	/**
	 * Because the field is static, one checker instance is shared by every instance of this
	 * activity.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Swaps the refresh icon for a spinner while a page loads, and onPageFinished removes it
	 * again. The null check covers pages that start before the menu exists; onCreateOptionsMenu
	 * re-applies the spinner in that case.
	 */
	protected final void updateRefreshMenuItem() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new android.widget.ProgressBar(Html40519.this));
		}
	}

	// This will be -1 until we get a result
	int themeId = -1;
	/**
	 * This is set in onCreate and set back to null when the render process dies, so every later
	 * use checks it for null first.
	 */
	WebView webView;
	/**
	 * Holds the last started URL other than about:blank; the retry dialog and the refresh item
	 * reload this URL.
	 */
	private String pageUrl;
	private int pendingIndex = -1;

	/**
	 * When true, handleUrlOverride skips its built-in sms branch and passes every non-web URI to
	 * an external app.
	 */
	private boolean useExternalHandler = false;

	/**
	 * True between onPageStarted and onPageFinished, so a menu created during a load can show the
	 * spinner at once.
	 */
	private boolean pageLoading = false;

	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling; while it is
	 * false, every prompt is denied.
	 */
	private boolean geolocationEnabled = false;

	/**
	 * Drives the four zoom and viewport settings in onCreate that take this value.
	 */
	private boolean zoomEnabled = true;

	// For geo permission request
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	/**
	 * Kept together with pendingGeoCallback while the permission request or the rationale dialog
	 * is open.
	 */
	private String pendingGeoOrigin = null;
	/**
	 * The request code that onRequestPermissionsResult matches to recognise this activity's
	 * location request.
	 */
	private static final int PERMISSION_REQUEST_LOCATION = 1;
	/**
	 * Both permissions are requested together, and the result counts as allowed only if every one
	 * is granted.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	final class AppWebChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The current and total quotas are ignored, and the new quota is twice the estimate,
			// for example 5 MB estimated gives 10 MB.
			long maxSpace = 2 * estimatedSize;
			quotaUpdater.updateQuota(maxSpace);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				// The last argument is false, so the denial is not retained and the page may
				// prompt again.
				callback.invoke(origin, false, false);
				return;
			}

			boolean fine = android.support.v4.content.ContextCompat.checkSelfPermission(Html40519.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			// When both permissions are already held, access is granted at once, again without
			// retaining the answer.
			if (fine && android.support.v4.content.ContextCompat.checkSelfPermission(Html40519.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// These are stored before asking because the answer arrives later and asynchronously
			// in onRequestPermissionsResult.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// When no rationale has to be shown, the system permission request is made directly.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Html40519.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html40519.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				ActivityCompat.requestPermissions(Html40519.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
				return;
			}

			// Otherwise a dialog explains the request; OK goes on to the system request, while
			// Cancel or dismissing the dialog denies the origin.
			String rationale = getString(R.string.location_permission_request);
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Html40519.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							break;
						default:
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

			new android.support.v7.app.AlertDialog.Builder(Html40519.this)
					.setMessage(rationale)
					.setPositiveButton(android.R.string.ok, clickListener)
					.setNegativeButton(android.R.string.cancel, clickListener)
					.setOnCancelListener(cancelListener)
					.create()
					.show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the location request with a waiting callback is handled here; every other result
		// goes to the superclass.
		if (requestCode == PERMISSION_REQUEST_LOCATION && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allowed = false;
			// An empty result array, as from an interrupted request, counts as denied. For
			// example, fine granted but coarse denied also gives false.
			if (grantResults.length > 0) {
				allowed = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
			// The pending fields are cleared so that a later result with the same code falls
			// through to the superclass.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	final class AppWebViewClient extends WebViewClient {
		/**
		 * Holds the last URL that the routing logic saw, which is replayed when the WebView
		 * navigates to about:blank.
		 */
		String lastUrl = "";

		/**
		 * Returns true when the activity has dealt with the URL and the WebView must not load it,
		 * or false to let the WebView load it. The checks run in order: app URIs, then fixed
		 * schemes, then the external handler, then the asset base, then about:blank, then plain
		 * loading.
		 */
		private boolean handleUrlOverride(final WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// App URIs are consumed even when opening them fails, and a toast shows the failing
			// URI.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentUtils.openUri(Html40519.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// Detect and handle some common URL schemes
			if ("tel".equals(scheme)) {
				// The phone number is taken from the URI and rebuilt by IntentFactory. ACTION_DIAL
				// only opens the dialer, so it needs no call permission.
				Uri dialUri = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432);
				launchIntentWithFallback(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
				return true;
			} else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri mailUri = IntentFactory.buildUri(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri mapUri = IntentFactory.buildUri(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri marketUri = IntentFactory.buildUri(uri, 5432);
				launchIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri ytUri = IntentFactory.buildUri(uri, 5383);
				launchIntentWithFallback(Intent.ACTION_VIEW, ytUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalHandler) {
				Uri externalUri = null;
				try {
					if (!UriUtils.isWebUri(uri)) {
						externalUri = IntentFactory.toExternalUri(uri);
						url = externalUri.toString();
						try {
							IntentUtils.openUrl(view.getContext(), url);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = url;
						return true;
					} else {
						lastUrl = url;
						return false;
					}
				} catch (Exception ex) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean isSpecialScheme = false;
				if (lastUri != null) {
					// Schemes that are handled outside of the WebView
					String lastScheme = lastUri.getScheme();
					isSpecialScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (isSpecialScheme) {
					handleUrlOverride(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// An ordinary URL is recorded and loaded by the WebView.
				lastUrl = url;
				return false;
			}
		}

		/**
		 * lastUrl is recorded before the launch so that about:blank recovery sees it even if the
		 * launch fails. Any exception shows the toast unless the resource id is 0, and the callers
		 * return true regardless of the result.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageRes) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageRes != 0) {
					Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * The intent is built by IntentUtils from the URI and scheme, and a generic toast is shown
		 * when no activity can take it.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Reacts only when the failing URL is the main page in pageUrl, so failed sub-resources
		 * are ignored. The page is blanked so the WebView error page is hidden. The dialog is only
		 * shown while the activity is resumed and not finishing, and Retry reloads pageUrl.
		 */
		private void showRetryDialog(final WebView view, String failingUrl) {
			if (pageUrl != null && pageUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder =
							new android.support.v7.app.AlertDialog.Builder(Html40519.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (pageUrl != null) {
								view.loadUrl(pageUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					android.support.v7.app.AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading and is stored as lastUrl.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				return handleUrlOverride(view, uri);
			}
			lastUrl = url;
			return true;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// This newer overload passes the request's Uri into the same routing as the string
			// overload.
			return handleUrlOverride(view, request.getUrl());
		}

		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showRetryDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// The request URL is compared with pageUrl, so errors from sub-resources do not
			// trigger the dialog.
			String failingUrl = request.getUrl().toString();
			showRetryDialog(view, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The load is over, so the spinner gives way to the normal refresh icon.
			pageLoading = false;
			if (refreshMenuItem != null) {
				refreshMenuItem.setActionView(null);
			}
			// Writes the cookies to storage so they outlast the process.
			CookieSyncManager.getInstance().sync();
			// about:blank -> real page, clear about:blank from history using the api level supported method clearHistory()
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// If you return false, the system will default to terminating this app.
			if (webView != null) {
				// Returning true tells the system the crash is handled. The dead view is destroyed
				// and the field is nulled, so the null checks elsewhere skip it.
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so that, after showRetryDialog blanks the page, refresh and
			// Retry still target the real page.
			if (!url.equals("about:blank")) {
				pageUrl = url;
			}
			pageLoading = true;
			updateRefreshMenuItem();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it,
	 * ignoring lookup and call failures. It does nothing once webView is null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The WebView is paused and cookie sync stopped, and resumed turns false so no retry
		// dialog opens while in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is looked up only once per instance.
		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}
		setToolbarTitle(R.string.Html40519_activity_title);
		// The sync manager must exist before getInstance is used in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppWebChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new AppWebViewClient());
		// Allow JavaScript
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		// Enable database
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, for example
		// "/data/data/com.ElraRia/databases/".
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		// Enable DOM storage
		webView.getSettings().setDomStorageEnabled(true);
		// Accept cookies
		CookieManager
		.getInstance().setAcceptCookie(true);
		// Accept third-party and file scheme cookies as well
		CookieManager.getInstance();
		CookieManager.setAcceptFileSchemeCookies(true);
		// Mixed-content mode and third-party cookies use API 21 settings, so they are applied only
		// from that level up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// Plugins
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Built-in zoom works by gestures with the on-screen controls hidden, and the zoom and
		// viewport settings follow zoomEnabled.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Hand downloads over to an external app
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads are offered to any app that can view the URL with its MIME type. If
				// none can, the URL is opened through IntentUtils.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});
		// Load the URL
		String fileName = "";
		Intent intent = getIntent();
		if (intent != null) {
			fileName = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
		}
		if (fileName != null && !fileName.equals("")) {
			String url = "file:///android_asset/Html40519" + fileName;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html40519_webview_content));
		}
		// An ad is loaded into contentAdLayout here, and onDelayedAdLoad repeats the load.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	/**
	 * Set by onResume and onPause, and read by showRetryDialog before it shows a dialog.
	 */
	private boolean resumed;
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved WebView state is restored in onCreate only when the intent carries no
		// navigation extra.
		if (webView != null) {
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
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Stays null until the options menu is created, so updateRefreshMenuItem and onPageFinished
	 * check it first.
	 */
	MenuItem refreshMenuItem;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// A page that started loading before the menu existed gets its spinner here.
		if (pageLoading) {
			updateRefreshMenuItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Refresh reloads pageUrl rather than the current URL, so after the blank error page
			// the real page is tried again. reload() is used only when no page has started yet.
			case R.id.refresh:
				if (webView != null) {
					if (pageUrl != null) {
						webView.loadUrl(pageUrl);
					} else {
						webView.reload();
					}
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onBackPressed() {
		// We pick up on the back pressed (key down) event in onKeyDown
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html40519_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Analytics gets a fixed type label, while the title comes from the same string resource
		// as the toolbar.
		return "HTML Archive";
	}
}
