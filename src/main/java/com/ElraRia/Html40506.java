/*
 * Hosts one WebView that shows either a bundled asset page or a configured start URL, and hands
 * taps on non-web links to other apps through intents. onCreate configures the view and installs
 * WebPageClient and WebChromeHandler. WebPageClient tracks the current page in pageUrl and the
 * last handled link in lastLoadedUrl. Load errors swap in about:blank and offer a retry dialog,
 * and a later about:blank navigation replays lastLoadedUrl. WebChromeHandler answers site location
 * requests, parking them in geolocationCallback and geolocationOrigin until
 * onRequestPermissionsResult settles them under request code 1.
 */
package com.ElraRia;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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

public class Html40506 extends AndromoActivity {
	WebView webView;

	/**
	 * Static, so every instance shares it; only isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	/**
	 * Last page started other than about:blank; refresh, retry and handleLoadError all key off it.
	 */
	private String pageUrl;
	/**
	 * True from onPageStarted until onPageFinished, so a menu created mid-load can show the
	 * spinner at once.
	 */
	private boolean loadingPage = false;
	/**
	 * Selects how handleUrl treats sms links and any link not matched by an earlier scheme check.
	 */
	private boolean externalLinks = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and every prompt answer in
	 * WebChromeHandler.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Non-null only while a runtime permission request for a site's location is pending; cleared
	 * once answered.
	 */
	private GeolocationPermissions.Callback geolocationCallback = null;
	private String geolocationOrigin = null;
	/**
	 * Requested together under request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
	};

	MenuItem refreshMenuItem;
	/**
	 * -1 means not yet resolved; onCreate resolves it only in that case.
	 */
	int themeResId = -1;
	private int requestCode = -1;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Swaps the refresh icon for a spinner; onPageFinished restores it by clearing the action
	 * view.
	 */
	protected final void updateRefreshItem() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new android.widget.ProgressBar(Html40506.this));
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name through reflection and invokes it; a
	 * missing method or a failed call is swallowed, and nothing happens once webView has been
	 * nulled.
	 */
	private void callWebViewMethod(String method) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(method);
				m.invoke(webView);
			} catch (NoSuchMethodException x) {
				// ignore
			} catch (IllegalAccessException x) {
				// ignore
			} catch (InvocationTargetException x) {
				// ignore
			}
		}
	}

	/**
	 * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
	 */
	private boolean resumed;

	@Override
	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		// Cookie syncing runs only while the activity is in the foreground, matching stopSync in
		// onPause.
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (webView != null) {
			// Stores the back/forward list; onCreate restores it only when no page name arrives in
			// the intent.
			webView.saveState(bundle);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Decides which navigations stay in the WebView and which go to other apps, and turns
	 * main-page load failures into a blank page plus a retry dialog.
	 */
	final class WebPageClient extends WebViewClient {

		/**
		 * Last URL handed to the WebView or to another app; the about:blank branch of handleUrl
		 * replays it.
		 */
		String lastLoadedUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is the error placeholder, so it is not recorded and refresh or retry
			// return to the real page.
			if (!url.equals("about:blank")) {
				pageUrl = url;
			}
			loadingPage = true;
			updateRefreshItem();
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void handleLoadError(final WebView view, String url) {
			if (pageUrl != null && pageUrl.equals(url)) {
				// Replaces the broken page; onPageFinished then clears history for about:blank so
				// back does not land on it.
				view.loadUrl("about:blank");
				// Skips the dialog when the activity is in the background or finishing.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40506.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int id) {
							if (pageUrl != null) {
								// Reads pageUrl at click time, so it retries whatever page most
								// recently started.
								view.loadUrl(pageUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int id) {
							dialogInterface.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			// Both error overloads funnel into handleLoadError with the failing URL.
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		/**
		 * Records the link, builds an intent for the scheme through IntentUtils and starts it; any
		 * exception shows a toast and yields false.
		 */
		private boolean openExternalUri(Uri uri, String scheme) {
			lastLoadedUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * A failMessageResId of 0 suppresses the toast when no app can take the intent.
		 */
		private boolean launchIntent(String action, Uri uri, int failMessageResId) {
			lastLoadedUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (failMessageResId != 0) {
					Toast.makeText(getApplicationContext(), failMessageResId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		/**
		 * Returns true when the URL was consumed and the WebView must not load it, false to let it
		 * load. Checks run in order: app URIs, tel, sms, mailto, geo, market, vnd.youtube, then
		 * the externalLinks branch, the asset root, about:blank, and finally ordinary loading.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isAppUri(uri)) {
				if (!IntentUtils.openUri(Html40506.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// Opens the dialer with the number filled in; ACTION_DIAL does not place the call.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// With externalLinks set, sms links skip this and go through the general external
			// branch below.
			if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalUri(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// In this mode web URIs still load in the WebView; any other URI is converted with
			// toExternalUri and opened outside.
			if (externalLinks) {
				Uri fallbackUri = null;
				String fallbackUrl = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastLoadedUrl = url;
						return false;
					}
					fallbackUri = IntentFactory.toExternalUri(uri);
					fallbackUrl = fallbackUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), fallbackUrl);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = fallbackUrl;
					return true;
				} catch (Exception ex) {
					// fall through to the failure message below
				}
				// Reached only when conversion or opening threw; a converted fallback is reported
				// under its own name, otherwise the original URI is shown.
				String blockedText;
				if (UriUtils.isWebUri(uri)) {
					blockedText = UriUtils.formatForDisplay(UriUtils.toDisplayString(uri));
				} else if (fallbackUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
					lastLoadedUrl = fallbackUrl;
					return true;
				} else {
					blockedText = UriUtils.toDisplayString(uri);
				}
				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, blockedText), Toast.LENGTH_SHORT).show();
				lastLoadedUrl = url;
				return true;
			}

			// The asset root is loaded as is, without updating lastLoadedUrl.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// Navigating to about:blank replays lastLoadedUrl: for example a last link of mailto:x
			// goes back through handleUrl and reopens the mail app, while an http link is reloaded
			// in the WebView.
			if ("about:blank".equalsIgnoreCase(url)) {
				String lastScheme = null;
				Uri lastUri = Uri.parse(lastLoadedUrl);
				if (lastUri != null) {
					lastScheme = lastUri.getScheme();
				}
				boolean valid = false;
				if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)){
					valid = true;
				}
				if (valid) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastLoadedUrl);
				}
				return true;
			}

			// Any other link is recorded and loaded normally.
			lastLoadedUrl = url;
			return false;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed so nothing loads.
			if (url == null || url.equals("")) {
				lastLoadedUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Ends the loading state, restores the refresh icon and flushes cookies to storage.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			loadingPage = false;
			if (refreshMenuItem != null) {
				refreshMenuItem.setActionView(null);
			}
			CookieSyncManager.getInstance().sync();
			// Clears the whole back/forward list, so back after an error leaves the activity
			// instead of showing the placeholder.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}
	}

	/**
	 * Grants storage quota and answers site location prompts against the app's runtime
	 * permissions.
	 */
	final class WebChromeHandler extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimate: an estimated 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Denied without being retained, so the site may ask again.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40506.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html40506.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Both permissions already held, so the origin is allowed at once without
				// retaining the decision.
				callback.invoke(origin, true, false);
			} else {
				// Parked for the dialog listeners or onRequestPermissionsResult to answer.
				geolocationCallback = callback;
				geolocationOrigin = origin;
				// When the system asks for an explanation, a dialog comes first: OK requests the
				// permissions, Cancel or dismissal denies the site.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Html40506.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html40506.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					final String message = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html40506.this, locationPermissions, 1);
									break;
								case Dialog.BUTTON_NEGATIVE:
									geolocationCallback.invoke(geolocationOrigin, false, false);
									break;
							}
						}
					};
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							geolocationCallback.invoke(geolocationOrigin, false, false);
						}
					};

					new android.support.v7.app.AlertDialog.Builder(Html40506.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
				} else {
					ActivityCompat.requestPermissions(Html40506.this, locationPermissions, 1);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resolved once per instance and kept afterwards.
		if (themeResId == -1) {
			themeResId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Html40506_activity_title);

		// Must run before onResume and onPause call CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebChromeHandler());

		// Geolocation is turned on in the WebView only when prompts will also be answered.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebPageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed content and third-party cookies are set only on API 21 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			//noinspection deprecation
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Hands a download to any app that can view its URL and MIME type, falling back to opening
		// the URL.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype, long contentLength) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch(final ActivityNotFoundException ex) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String pageName = "";

		final Intent intent = getIntent();
		if (intent != null) {
			pageName = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
		}

		// A page name from the intent is appended to the asset prefix and wins over saved state;
		// without one, saved state is restored, else the configured start URL loads.
		if (pageName != null && !pageName.equals("")) {
			String s = "file:///android_asset/Html40506" + pageName;
			webView.loadUrl(s);
		} else {
			if (savedInstanceState != null) {
				Bundle bundle = savedInstanceState;
				webView.restoreState(bundle);
			} else {
				webView.loadUrl(getString(R.string.Html40506_webview_content));
			}
		}

		// onDelayedAdLoad repeats this load into the same layout.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html40506_activity_title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		refreshMenuItem = menu.findItem(R.id.refresh);
		// The page may already be loading before the menu exists, so the spinner is applied here.
		if (loadingPage) {
			updateRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Loading pageUrl rather than calling reload returns from the about:blank error
			// placeholder to the real page.
			case R.id.refresh:
				if (webView != null) {
					if (pageUrl != null) {
						webView.loadUrl(pageUrl);
					} else {
						webView.reload();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and falls to the activity only when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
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

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Code 1 is the location request made by WebChromeHandler.
		switch (requestCode) {
			case 1:
				if (geolocationCallback != null && geolocationOrigin != null) {
					// An empty result array, as when the request is interrupted, counts as denied.
					boolean allGranted = grantResults.length > 0;
					for (int grantResult : grantResults)
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							allGranted = false;
							break;
						}
					geolocationCallback.invoke(geolocationOrigin, allGranted, false);
					geolocationCallback = null;
					geolocationOrigin = null;
					// The break sits inside the if; with no pending callback, control falls
					// through to the superclass.
					break;
				}
				// no pending geolocation request: handled by the superclass
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
