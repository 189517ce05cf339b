/*
 * Hosts a WebView that shows bundled HTML pages or a configured start URL, and sends non-web links
 * to other apps through intents. onCreate configures the WebView, cookies and a download listener,
 * then loads a page taken from an intent extra, the saved state or a string resource.
 * HtmlWebViewClient decides for each navigation whether the WebView loads it or an intent handles
 * it, records the last dispatched URL in lastUrl, and keeps currentUrl, loading and the refresh
 * item's spinner in step with page start and finish. HtmlChromeClient answers geolocation prompts,
 * parking the WebView callback in pendingGeoCallback and pendingGeoOrigin until a permission
 * result or a dialog button settles it.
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

public class Html40480 extends AndromoActivity {

	/**
	 * Shared by every instance of this activity; only isParentReachable consults it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 marks the theme as not yet resolved; onCreate resolves it once per instance.
	 */
	int themeId = -1;
	private int pendingFlags = -1;
	/**
	 * When true, handleUrlLoading keeps web URIs in the WebView and sends every other unmatched
	 * URI out through an external intent, and sms links skip their own branch.
	 */
	private boolean externalLinks = false;
	/**
	 * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * mid-load still shows the spinner.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and whether HtmlChromeClient ever
	 * grants a prompt.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Requested with request code 1, the code onRequestPermissionsResult matches on.
	 */
	private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
	/**
	 * The WebView's geolocation answer, held between a permission request and its outcome;
	 * onRequestPermissionsResult consumes it only when both it and pendingGeoOrigin are set.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	MenuItem refreshItem;
	WebView webView;
	/**
	 * Last non-blank URL whose load started; Refresh and the retry dialog reload it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; showRetryDialog opens its dialog only while this is set.
	 */
	private boolean resumed;

	// Calls a public no-argument WebView method by name, ignoring failures.
	private void invokeNoArgWebViewMethod(String methodName) {
		// A lookup or invocation failure is swallowed, so a missing method makes the call a no-op;
		// a null webView after a renderer crash is skipped.
		if (this.webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(this.webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
		}
	}

	/**
	 * Swaps the refresh action for an indeterminate progress bar; onPageFinished restores it by
	 * setting the action view to null. Before the menu exists refreshItem is null, and
	 * onCreateOptionsMenu catches up through the loading flag.
	 */
	protected final void startRefreshAnimation() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(new android.widget.ProgressBar(Html40480.this));
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Html40480_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resolved only if nothing set the theme earlier for this instance.
		if (this.themeId == -1) {
			this.themeId = ThemeResolver.resolve(this);
		}

		this.setToolbarTitle(R.string.Html40480_activity_title);
		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		this.webView = (WebView) this.findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new HtmlChromeClient());
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}

		this.webView.setWebViewClient(new HtmlWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance();
		CookieManager.setAcceptFileSchemeCookies(true);
		// Mixed-content mode and third-party cookies need API 21 or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// Downloads are handed to a VIEW intent carrying the URL and MIME type; if no activity
		// accepts it, IntentUtils.openUrl is tried with the same URL.
		this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent("android.intent.action.VIEW");
				i.setDataAndType(Uri.parse(url), mimetype);

				try {
					Html40480.this.startActivity(i);
				} catch (ActivityNotFoundException e2) {
					IntentUtils.openUrl(Html40480.this.webView.getContext(), url);
				}

			}
		});
		// Priority: the NAVIGATION_PAGE extra wins, then saved WebView state, then the URL in the
		// string resource.
		String pageToLoad = "";
		Intent i = this.getIntent();
		if (i != null) {
			pageToLoad = i.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
		}

		if (pageToLoad == null || pageToLoad.equals("")) {
			if (savedInstanceState != null) {
				this.webView.restoreState(savedInstanceState);
			} else {
				this.webView.loadUrl(this.getString(R.string.Html40480_webview_content));
			}
		} else {
			String pageUrl = "file:///android_asset/Html40480";
			pageUrl = pageUrl.concat(pageToLoad);
			this.webView.loadUrl(pageUrl);
		}

		AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so page callbacks can swap its action view; it stays null until the menu is
		// inflated.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.loading) {
			this.startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history before leaving the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh loads currentUrl instead of calling reload() because after an error the WebView
		// shows about:blank, which reload() would just repeat; reload() is used only before any
		// page has started.
		if (item.getItemId() != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		} else {
			// webView is null once onRenderProcessGone has destroyed it.
			if (this.webView != null) {
				if (this.currentUrl != null) {
					this.webView.loadUrl(this.currentUrl);
				} else {
					this.webView.reload();
				}
			}

			return true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		this.invokeNoArgWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// Stops showRetryDialog from opening dialogs while the activity is in the background.
		this.resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
			boolean granted = false;
			// An empty result array, as when the request is interrupted, is treated as a denial.
			if (grantResults.length > 0) {
				granted = true;

				// Location is granted only when every requested permission was granted.
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}

				// With results {GRANTED, DENIED} the loop stops at the second entry and the origin
				// is refused; the last argument false means the answer is not remembered. Clearing
				// the pending pair afterwards sends later code-1 results to super.
				this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
				this.pendingGeoCallback = null;
				this.pendingGeoOrigin = null;
			} else {
				this.pendingGeoCallback.invoke(this.pendingGeoOrigin, false, false);
				this.pendingGeoCallback = null;
				this.pendingGeoOrigin = null;
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		this.invokeNoArgWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.webView != null) {
			// Stores the back/forward list, which onCreate restores only when no page extra was
			// supplied.
			this.webView.saveState(outState);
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
		// The layout must provide webView1 and contentAdLayout, both looked up in onCreate.
		this.setContentView(R.layout.webview_main);
	}

	final class HtmlChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2L);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (Html40480.this.geolocationEnabled) {
				// Both permissions already held: the origin is allowed at once without prompting.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40480.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html40480.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored before asking so onRequestPermissionsResult or the dialog below can
					// answer the WebView later.
					Html40480.this.pendingGeoCallback = callback;
					Html40480.this.pendingGeoOrigin = origin;
					// With no rationale to show the system request goes out directly; otherwise a
					// dialog explains first, and OK issues the same request with code 1.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html40480.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Html40480.this, "android.permission.ACCESS_COARSE_LOCATION")) {
						ActivityCompat.requestPermissions(Html40480.this, Html40480.locationPermissions, 1);
					} else {
						String msg = Html40480.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// BUTTON_NEGATIVE denies. BUTTON_POSITIVE asks the system for the
									// permissions.
									case DialogInterface.BUTTON_NEGATIVE:
										Html40480.this.pendingGeoCallback.invoke(Html40480.this.pendingGeoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html40480.this, Html40480.locationPermissions, 1);
										return;
									default:
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Dismissing the dialog by Back or an outside tap counts as a
								// denial.
								Html40480.this.pendingGeoCallback.invoke(Html40480.this.pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html40480.this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					}
				}

			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	final class HtmlWebViewClient extends WebViewClient {
		/**
		 * The URL most recently dispatched by handleUrlLoading or a launch helper; a navigation to
		 * about:blank re-dispatches it. Starts empty.
		 */
		String lastUrl;

		private HtmlWebViewClient() {
			this.lastUrl = "";
		}

		private void showRetryDialog(final WebView view, String url) {
			// Only a failure of the main page, the one in currentUrl, reacts; errors for other
			// URLs such as subresources are ignored. The blank page is not recorded by
			// onPageStarted, so currentUrl still holds the failed URL for Retry.
			if (Html40480.this.currentUrl != null && Html40480.this.currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				// When paused or finishing, no dialog appears and the page stays blank until
				// Refresh.
				if (Html40480.this.resumed && !Html40480.this.isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40480.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							if (Html40480.this.currentUrl != null) {
								view.loadUrl(Html40480.this.currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}

			}
		}

		/**
		 * Records lastUrl before trying; any exception from building or starting the intent
		 * becomes a toast and a false result.
		 */
		private boolean launchIntentForUrl(Uri uri, String scheme) {
			this.lastUrl = uri.toString();

			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				Html40480.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(Html40480.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns the shouldOverrideUrlLoading answer: true means the WebView does not load the
		 * URI itself. Branches are tried in order, so app URIs and the fixed schemes are
		 * dispatched before the externalLinks check, and any URI reaching the last branch loads in
		 * place.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();
			boolean isAppUri = UriUtils.isAppUri(uri);
			if (isAppUri) {
				if (!IntentUtils.openUri(Html40480.this, uri)) {
					Toast.makeText(Html40480.this.getApplicationContext(), Html40480.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				this.lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Only the phone number is kept and rebuilt into a URI; DIAL opens the dialer
				// without placing a call.
				Uri telUri = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432);
				this.launchActionForUrl("android.intent.action.DIAL", telUri, R.string.dialer_not_available);
				return true;
			} else if (!Html40480.this.externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = IntentFactory.buildUri(uri, 5432);
				this.launchIntentForUrl(smsUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri mailUri = IntentFactory.buildUri(uri, 5418);
				this.launchActionForUrl("android.intent.action.VIEW", mailUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri geoUri = IntentFactory.buildUri(uri, 5418);
				this.launchActionForUrl("android.intent.action.VIEW", geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri marketUri = IntentFactory.buildUri(uri, 5432);
				this.launchActionForUrl("android.intent.action.VIEW", marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri youtubeUri = IntentFactory.buildUri(uri, 5383);
				this.launchActionForUrl("android.intent.action.VIEW", youtubeUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (Html40480.this.externalLinks) {
				Uri externalUri = null;
				String externalUrl = null;

				// Web URIs stay in the WebView; any other URI is converted and opened outside the
				// app.
				try {
					if (UriUtils.isWebUri(uri)) {
						this.lastUrl = uriString;
						return false;
					}

					externalUri = IntentFactory.toExternalUri(uri);
					externalUrl = externalUri.toString();

					try {
						IntentUtils.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(Html40480.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					this.lastUrl = externalUrl;
					return true;
				} catch (Exception e2) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(Html40480.this.getApplicationContext(), Html40480.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (externalUri != null) {
						Toast.makeText(Html40480.this.getApplicationContext(), Html40480.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
						this.lastUrl = externalUrl;
						return true;
					} else {
						Toast.makeText(Html40480.this.getApplicationContext(), Html40480.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}

					this.lastUrl = uriString;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				// Re-dispatch the last URL: intent-based schemes are handled again, others are reloaded.
				Uri lastUri = Uri.parse(this.lastUrl);
				boolean isAppScheme = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					isAppScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}

				if (isAppScheme) {
					this.handleUrlLoading(view, lastUri);
				} else {
					view.loadUrl(this.lastUrl);
				}

				return true;
			} else {
				this.lastUrl = uriString;
				return false;
			}
		}

		/**
		 * An errorResId of 0 suppresses the toast; every caller here passes a real message.
		 */
		private boolean launchActionForUrl(String action, Uri uri, int errorResId) {
			this.lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				Html40480.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorResId != 0) {
					Toast.makeText(Html40480.this.getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			Html40480.this.loading = false;
			if (Html40480.this.refreshItem != null) {
				Html40480.this.refreshItem.setActionView(null);
			}

			// Flushes cookies set during the load to storage.
			CookieSyncManager.getInstance().sync();
			// Clearing history on the blank error page makes canGoBack false, so Back then leaves
			// the activity instead of stepping into the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}

		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so currentUrl keeps the page that failed for Refresh
			// and Retry.
			if (!url.equals("about:blank")) {
				Html40480.this.currentUrl = url;
			}

			Html40480.this.loading = true;
			Html40480.this.startRefreshAnimation();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older callback; both error paths pass the failing URL to showRetryDialog, which
			// filters on currentUrl.
			this.showRetryDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// This variant also fires for subresources, whose URLs differ from currentUrl and so
			// are ignored.
			this.showRetryDialog(view, request.getUrl().toString());
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroys the crashed WebView and nulls the field, which the null checks in
			// onKeyDown, onOptionsItemSelected, onSaveInstanceState and invokeNoArgWebViewMethod
			// rely on. Returning true tells the system the app handled the loss, so the app
			// process is not killed.
			if (Html40480.this.webView != null) {
				Html40480.this.webView.destroy();
				Html40480.this.webView = null;
			}

			return true;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The API 24 path passes the request URI straight to the shared dispatcher.
			return this.handleUrlLoading(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed: returning true keeps the WebView from loading
			// anything.
			if (url != null && !url.equals("")) {
				return this.handleUrlLoading(view, Uri.parse(url));
			} else {
				this.lastUrl = url;
				return true;
			}
		}
	}

}
