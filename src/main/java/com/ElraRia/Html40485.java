/*
 * Shows HTML content in a WebView and sends links that the WebView should not load to other apps
 * through intents. onCreate configures the WebView, attaches ChromeClient and
 * ContentWebViewClient, then loads a page from a navigation extra, from saved state, or from a
 * string resource. Each navigation goes through handleUrlScheme, which also records lastUrl so
 * that a later about:blank load can re-dispatch it. onPageStarted sets currentUrl, and the retry
 * dialog and the refresh item both read it. pageLoading and refreshItem keep the progress spinner
 * in step across page callbacks and menu creation. Geolocation prompts keep a pending callback and
 * origin in activity fields until onRequestPermissionsResult answers request code 1.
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
import android.webkit.CookieSyncManager;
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

public class Html40485 extends AndromoActivity {

	/**
	 * Answers WebView requests for more database space and for geolocation access for a page
	 * origin.
	 */
	final class ChromeClient extends WebChromeClient {
		/* (non-Javadoc)
		 * @see android.webkit.WebChromeClient#onExceededDatabaseQuota(java.lang.String, java.lang.String, long, long, long, android.webkit.WebStorage.QuotaUpdater)
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page asked for, ignoring the current quota: an estimate of
			// 1 MB grants 2 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
			// When geolocation is off, the else branch denies the origin at once without asking
			// the user.
			if (Html40485.this.geolocationEnabled) {
				// Grant right away if both location permissions are already held
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40485.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Html40485.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// The third argument is retain, so false means the grant is not remembered and
					// the next request asks again.
					callback.invoke(origin, true, false);
				} else {
					// The system answers a permission request later, in
					// onRequestPermissionsResult, so the callback and origin are kept here until
					// then. A second prompt before that answer replaces them.
					Html40485.this.geolocationCallback = callback;
					Html40485.this.geolocationOrigin = origin;
					// The explanation dialog appears only when the system reports that a rationale
					// should be shown for either permission. Otherwise the request is made
					// directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html40485.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html40485.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Prepare confirmation dialog message
						String message = Html40485.this.getString(R.string.location_permission_request);

						// Dialog button listener
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										Html40485.this.geolocationCallback.invoke(Html40485.this.geolocationOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 must match the check in
										// onRequestPermissionsResult, or the pending callback is
										// never answered.
										ActivityCompat.requestPermissions(Html40485.this, Html40485.locationPermissions, 1);
										break;
									default:
										break;
								}
							}
						};

						// Cancel listener
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog without a button counts as a denial, so
								// the page's geolocation request is still answered.
								Html40485.this.geolocationCallback.invoke(Html40485.this.geolocationOrigin, false, false);
							}
						};

						// Display confirmation dialog
						new android.support.v7.app.AlertDialog.Builder(Html40485.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					} else {
						// Request location permission
						ActivityCompat.requestPermissions(Html40485.this, Html40485.locationPermissions, 1);
					}
				}
			} else
				callback.invoke(origin, false, false);
		}
	}

	/**
	 * Decides for each navigation whether the WebView loads it or another app handles it, and
	 * turns main-page load errors into a retry dialog.
	 */
	final class ContentWebViewClient extends WebViewClient {
		/**
		 * The last URL that handleUrlScheme or one of its launch helpers dealt with. The
		 * about:blank branch reads it to re-dispatch a navigation.
		 */
		String lastUrl = "";

		/**
		 * Reacts only when the failed URL equals currentUrl, so errors for other URLs are ignored.
		 * It then loads about:blank over the error page. onPageStarted does not store about:blank
		 * in currentUrl, so Retry still targets the page that failed.
		 */
		private void showRetryDialog(final WebView view, String failedUrl) {
			if (Html40485.this.currentUrl != null && Html40485.this.currentUrl.equals(failedUrl)) {
				// Stop loading
				view.loadUrl("about:blank");

				// Shows the dialog only while the activity is between onResume and onPause and is
				// not finishing.
				if (Html40485.this.resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40485.this);
					builder.setTitle("No Internet connection");
					builder.setMessage(
							"Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (Html40485.this.currentUrl != null) {
								// Reads currentUrl when the button is clicked, not when the dialog
								// is built.
								view.loadUrl(Html40485.this.currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					android.support.v7.app.AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}

		/**
		 * Builds the intent through IntentUtils.createIntent. Any exception from building or
		 * starting it becomes a short toast and a false result. lastUrl is recorded before the
		 * attempt, so it is set even when the launch fails.
		 */
		private boolean launchIntent(Uri intentUri, String scheme) {
			lastUrl = intentUri.toString();

			String error;
			try {
				Intent intent = com.ElraRia.IntentUtils.createIntent(intentUri, scheme);
				startActivity(intent);

				// Return true to indicate we were able to handle this Uri
				return true;
			} catch (Exception e) {
				error = getString(R.string.no_app_found_to_open_url);
			}

			// If failed, show a warning message
			Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();

			// Return false to indicate we were not able to handle this Uri
			return false;
		}

		/**
		 * The result follows shouldOverrideUrlLoading: true stops the WebView from loading the
		 * URI, false lets it load. Branches are tried in order: app URIs, then the specific
		 * schemes, then the fallback opener, then the asset root and about:blank, and finally a
		 * plain WebView load.
		 */
		private boolean handleUrlScheme(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			if (com.ElraRia.UriUtils.isAppUri(uri)) {
				if (!com.ElraRia.IntentUtils.openUri(Html40485.this, uri)) {
					String error = getString(R.string.failed_to_open_url, com.ElraRia.UriUtils.toDisplayString(uri));
					Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
			} else if ("tel".equals(scheme)) {
				// Dialing uses ACTION_DIAL with the number taken from the URI, so the user still
				// confirms the call in the dialer.
				launchIntentWithError(Intent.ACTION_DIAL, com.ElraRia.IntentFactory.buildUri(com.ElraRia.UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
			} else if (!Html40485.this.useFallbackOpener && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntent(com.ElraRia.IntentFactory.buildUri(uri, 5432), scheme);
			} else if ("mailto".equals(scheme)) {
				launchIntentWithError(Intent.ACTION_VIEW, com.ElraRia.IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				launchIntentWithError(Intent.ACTION_VIEW, com.ElraRia.IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				launchIntentWithError(Intent.ACTION_VIEW, com.ElraRia.IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentWithError(Intent.ACTION_VIEW, com.ElraRia.IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
			} else if (Html40485.this.useFallbackOpener) {
				// Use fallback behavior if flag is set and we don't handle the scheme
				Uri otherUri = null;
				try {
					if (com.ElraRia.UriUtils.isWebUri(uri)) {
						// Let the WebView load this URI itself
						lastUrl = uriString;
						return false;
					}
					otherUri = com.ElraRia.IntentFactory.toExternalUri(uri);
					uriString = otherUri.toString();

					// Prepare and launch the intent to open the URL
					try {
						// A missing handler app is reported here and the method still returns
						// true. Other exceptions jump to the outer catch and the error toast
						// below.
						com.ElraRia.IntentUtils.openUrl(view.getContext(), uriString);
					} catch (ActivityNotFoundException e) {
						// Show error message if there is no app available to handle this URL
						String error = getString(R.string.no_app_found_to_open_url);
						Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
					}

					lastUrl = uriString;

					// Return true after initiating the intent. We don't know the result or whether the Intent was handled.
					return true;
				} catch (Exception e) {
					// Fall through and show an error message
				}

				String error;
				if (com.ElraRia.UriUtils.isWebUri(uri)) {
					error = getString(R.string.failed_to_open_url, com.ElraRia.UriUtils.formatForDisplay(com.ElraRia.UriUtils.toDisplayString(uri)));
				} else {
					// If conversion worked and a later step threw, the message names the converted
					// URI instead of the original.
					if (otherUri != null) {
						String name = com.ElraRia.UriUtils.toDisplayString(otherUri);
						error = getString(R.string.failed_to_open_url, name);
						Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
						return true;
					} else {
						error = getString(R.string.failed_to_open_url, com.ElraRia.UriUtils.toDisplayString(uri));
					}
				}
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
				lastUrl = uriString;
				return true;
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				// We don't know any intent to launch for this
				return false;
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				// Reached after showRetryDialog blanks the page. lastUrl is parsed again: a scheme
				// in the list goes back through handleUrlScheme, and anything else is reloaded in
				// the WebView. For example, lastUrl "mailto:x" launches an email app, while an
				// http URL is loaded again.
				boolean handled = false;

				// If we couldn't re-navigate to the currently loading URL, handle it as a URL scheme if possible
				uri = Uri.parse(lastUrl);
				if (uri != null) {
					scheme = uri.getScheme();
					handled = "andromo".equals(scheme) ||
							"tel".equals(scheme) ||
							"mailto".equals(scheme) ||
							"geo".equals(scheme) ||
							"market".equals(scheme) ||
							"vnd.youtube".equals(scheme) ||
							"sms".equals(scheme) ||
							"smsto".equals(scheme);
				}

				if (handled) {
					handleUrlScheme(view, uri);
				} else {
					view.loadUrl(lastUrl);
				}

				// The about:blank navigation itself is always consumed here.
				return true;
			} else {
				// Other URIs are recorded and loaded by the WebView.
				lastUrl = uriString;
				return false;
			}

			return true;
		}

		/**
		 * Starts a plain intent for the action and URI. An error id of 0 suppresses the toast when
		 * no activity can handle it.
		 */
		private boolean launchIntentWithError(String action, Uri intentUri, int error) {
			lastUrl = intentUri.toString();

			try {
				Intent intent = new Intent(action, intentUri);
				startActivity(intent);

				// Return true to indicate we were able to handle this Uri
				return true;
			} catch (Exception e) {
				// If failed, show a warning message
				if (error != 0) {
					Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
				}

				// Return false to indicate we were not able to handle this Uri
				return false;
			}
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onLoadResource(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading flag and removes the spinner that showRefreshAction put on the
			// refresh item.
			Html40485.this.pageLoading = false;
			if (Html40485.this.refreshItem != null) {
				Html40485.this.refreshItem.setActionView(null);
			}

			// Writes the session's cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();

			// Clearing history after the blank page leaves no earlier entry, so canGoBack is false
			// and the back key in onKeyDown goes to the activity.
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// currentUrl keeps the last real page so that retry and refresh never target the blank
			// page.
			if (!url.equals("about:blank"))
				Html40485.this.currentUrl = url;
			Html40485.this.pageLoading = true;
			showRefreshAction();
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failedUrl) {
			// Error callback for older platforms. It passes the failing URL to the same retry
			// logic as the newer overload.
			showRetryDialog(view, failedUrl);
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, android.webkit.WebResourceRequest, android.webkit.WebResourceError)
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
									WebResourceError error) {
			error.getErrorCode();
			// On newer platforms this callback can also fire for URLs other than the main page,
			// and the currentUrl comparison in showRetryDialog filters those out.
			showRetryDialog(view, request.getUrl().toString());
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onRenderProcessGone(android.webkit.WebView, android.webkit.RenderProcessGoneDetail)
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroys the dead WebView and drops the reference. Returning true reports the crash
			// as handled, so the app process keeps running. The other methods check webView for
			// null before using it.
			if (Html40485.this.webView != null) {
				Html40485.this.webView.destroy();
				Html40485.this.webView = null;
			}

			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, android.webkit.WebResourceRequest)
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Path for API 24 and later. The request's URI goes through the same scheme handling
			// as the string overload.
			return handleUrlScheme(view, request.getUrl());
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = false;
			// A null or empty URL is consumed without loading, and lastUrl is still updated.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				handled = handleUrlScheme(view, uri);
			} else {
				lastUrl = url;
				handled = true;
			}

			return handled;
		}
	}

	/*
     * (non-Javadoc)
     *
     * @see com.ElraRia.AndromoActivity#getActivityTitleForAnalytics()
     */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html40485_activity_title);
	}

	/* (non-Javadoc)
	 * @see com.ElraRia.AndromoActivity#getActivityTypeForAnalytics()
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed type label reported to analytics for this activity.
		return "HTML Archive";
	}

	/* (non-Javadoc)
 * @see com.ElraRia.AndromoActivity#getHandleCustomWindowColor()
 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.ElraRia.AndromoActivity#getParentClassNamesArray()
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/* (non-Javadoc)
	 * @see com.ElraRia.AndromoActivity#isDetailActivity()
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.ElraRia.AndromoActivity#isParentReachable()
	 */
	@Override
	protected boolean isParentReachable() {
		// Asks the shared static ParentChecker whether the parent can be reached, using the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}

	/* (non-Javadoc)
	 * @see com.ElraRia.AndromoActivity#isToolbarEnabled()
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Set only by onPageStarted for URLs other than about:blank. It is null until the first page
	 * starts.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause. showRetryDialog reads it before showing a dialog.
	 */
	private boolean resumed;
	/**
	 * -1 means not resolved yet. onCreate fills it once through ThemeResolver.
	 */
	int themeResId = -1;
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ElraRia.AndromoActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resolves the theme only if no value is set yet.
		if (this.themeResId == -1) {
			this.themeResId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Html40485_activity_title);

		// Must run before any CookieSyncManager.getInstance call in the page callbacks, onResume
		// or onPause, which would otherwise fail.
		CookieSyncManager.createInstance(this);

		this.webView = (WebView)findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new ChromeClient());

		// This setting and the check in ChromeClient both depend on the same flag.
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		
		this.webView.setWebViewClient(new ContentWebViewClient());

		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Keeps web databases under the app's own data directory.
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);

		android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		android.webkit.CookieManager.setAcceptFileSchemeCookies(true);

		// From Lollipop on, allows mixed HTTP/HTTPS content in compatibility mode and allows
		// third-party cookies for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}

		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// One flag controls all zoom settings. The on-screen zoom buttons are always hidden, so
		// pinch zoom works without them.
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

		// Downloads are offered to an app that can view the URL with the reported MIME type. If
		// none exists, the URL is opened through IntentUtils.openUrl.
		this.webView.setDownloadListener(new android.webkit.DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Fall back to opening the URL
					com.ElraRia.IntentUtils.openUrl(Html40485.this.webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		Intent navigateIntent = this.getIntent();
		if (navigateIntent != null) {
			navigationPage = navigateIntent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals("")) {
			this.webView.loadUrl("file:///android_asset/Html40485" + navigationPage);
		} else if (savedInstanceState != null) {
			this.webView.restoreState(savedInstanceState);
		} else {
			this.webView.loadUrl(getString(R.string.Html40485_webview_content));
		}

		// Loads the content-placement ad into the layout below the WebView.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Stores the item so page callbacks can swap in a spinner. If a page began loading before
		// the menu existed, the spinner is shown here.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.pageLoading) {
			showRefreshAction();
		}

		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see com.ElraRia.AndromoActivity#onDelayedAdLoad()
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Retries the content ad when the base class signals a delayed ad load.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	/*
     * (non-Javadoc)
     *
     * @see com.ElraRia.AndromoActivity#onDestroy()
     */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first. Only when there is no history, or no WebView,
		// does the key reach the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Loads currentUrl instead of calling reload, because after an error the WebView shows
		// about:blank. reload is used only when no page has started yet.
		if (item.getItemId() == R.id.refresh) {
			if (this.webView != null) {
				if (this.currentUrl != null) {
					this.webView.loadUrl(this.currentUrl);
				} else
					this.webView.reload();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/* (non-Javadoc)
	 * @see com.ElraRia.AndromoActivity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Pauses the WebView through reflection. A missing or failing method is ignored.
		invokeWebViewMethod("onPause");

		// Stops cookie syncing while the activity is in the background. onResume starts it again.
		CookieSyncManager.getInstance().stopSync();

		this.resumed = false;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Answers only request code 1 while a geolocation prompt is pending. Access is granted
		// only if the result array is not empty and every entry is granted, so [GRANTED, DENIED]
		// denies.
		if (requestCode == 1 && this.geolocationCallback != null && this.geolocationOrigin != null) {
			boolean granted = true;
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else
				granted = false;

			this.geolocationCallback.invoke(this.geolocationOrigin, granted, false);
			// Clearing the pending state stops a later result from answering the same callback
			// twice.
			this.geolocationCallback = null;
			this.geolocationOrigin = null;
		} else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


	/* (non-Javadoc)
	 * @see com.ElraRia.AndromoActivity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();

		this.resumed = true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.webView != null) {
			// Saves the WebView's state so onCreate can restore it when no navigation extra is
			// given.
			this.webView.saveState(outState);
		}
	}

	/*
     * (non-Javadoc)
     *
     * @see com.ElraRia.AndromoActivity#onStart()
     */
	@Override
	public void onStart() {
		super.onStart();
	}

	/*
     * (non-Javadoc)
     *
     * @see com.ElraRia.AndromoActivity#onStop()
     */
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Calls a no-argument WebView method by name, ignoring any failure.
	 *
	 * @param methodName
	 */
	private void invokeWebViewMethod(String methodName) {
		if (this.webView != null) {
			try {
				// getMethod finds only public methods that take no arguments.
				java.lang.reflect.Method method = WebView.class.getMethod(methodName);
				method.invoke(this.webView);
			} catch (NoSuchMethodException e) {
				// Ignore
			} catch (IllegalAccessException e) {
				// Ignore
			} catch (InvocationTargetException e) {
				// Ignore
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ElraRia.AndromoActivity#setContentView()
	 */
	@Override
	protected void setContentView() {
		// Inflates the layout that contains webView1 and contentAdLayout, the two views onCreate
		// looks up.
		setContentView(R.layout.webview_main);
	}

	/**
	 * Updates the refresh menu item while a page is loading.
	 */
	protected final void showRefreshAction() {
		// Replaces the refresh icon with a progress bar while loading. onPageFinished removes it.
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(new android.widget.ProgressBar(Html40485.this));
		}
	}

	/**
	 * Null until onCreateOptionsMenu runs, so every use checks it first.
	 */
	MenuItem refreshItem;
	WebView webView;

	private int pendingCode = -1;
	/**
	 * When true, sms links and otherwise unhandled schemes go to the fallback branch of
	 * handleUrlScheme.
	 */
	private boolean useFallbackOpener = false;
	private boolean pageLoading = false;

	private boolean geolocationEnabled = false;

	private boolean zoomEnabled = true;

	/**
	 * Both location permissions are requested together under request code 1.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Pending geolocation answer, together with geolocationOrigin. Both are set by ChromeClient
	 * and cleared once onRequestPermissionsResult has answered.
	 */
	private GeolocationPermissions.Callback geolocationCallback = null;
	private String geolocationOrigin = null;

	/**
	 * One checker shared by all instances. isParentReachable uses it.
	 */
	private static ParentChecker parentChecker = new com.ElraRia.AndromoActivity.ParentChecker();
}
