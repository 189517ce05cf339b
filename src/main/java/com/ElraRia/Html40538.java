/*
 * Hosts a WebView screen that shows bundled HTML pages or a configured start address, with a
 * toolbar refresh action and an ad area. onCreate configures the WebView, attaches the PageClient
 * and ChromeClient inner classes, then loads a page path passed in the launching intent, saved
 * WebView state, or the default address. PageClient records the last started page in reloadUrl and
 * sets the loading flag, which the refresh item and the connection-error dialog read, and it
 * routes non-web schemes to other apps. ChromeClient answers page location requests, parking the
 * callback in geoCallback and geoOrigin until onRequestPermissionsResult delivers the answer.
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

public class Html40538 extends AndromoActivity {
	/**
	 * Both location permissions are requested together with request code 1;
	 * onRequestPermissionsResult treats the prompt as allowed only when every entry in the result
	 * is granted.
	 */
	private static String sLocationPermissions[] = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * True between onResume and onPause; the connection-error dialog is built only while this
	 * holds, so none is shown for a paused activity.
	 */
	private boolean resumed;

	/**
	 * Swaps the refresh item's icon for a spinning progress bar while a page loads, and
	 * onPageFinished clears the action view again. It does nothing before the options menu exists,
	 * which is why onCreateOptionsMenu reapplies it when loading is already set.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			refreshItem.setActionView(new android.widget.ProgressBar(Html40538.this));
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html40538_activity_title);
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

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent under the given key
	 * can be reached from this activity.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	WebView webView;
	MenuItem refreshItem;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private int lastError = -1;
	/**
	 * Last non-blank address whose load started; the refresh item reloads it and
	 * showConnectionError compares failing addresses against it.
	 */
	private String reloadUrl;
	/**
	 * While false, sms and smsto links go straight to launchExternal and other non-web links fall
	 * through to the default handling in handleUrl. When true, handleUrl converts any remaining
	 * non-web URI and opens it in another app.
	 */
	private boolean externalSchemes = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
	 * load still shows the spinner.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting and ChromeClient's prompt handling; while false,
	 * every page request for location is refused at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives pinch zoom, zoom support, overview mode and wide viewport together; the on-screen
	 * zoom buttons stay hidden either way.
	 */
	private boolean zoomEnabled = true;

	int themeId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is resolved only while it still holds the -1 marker.
		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Html40538_activity_title);

		// The cookie sync manager must exist before onPause, onResume and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored under the app's private data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		android.webkit.CookieManager.getInstance().setAcceptCookie(true);
		android.webkit.CookieManager.getInstance();
		android.webkit.CookieManager.setAcceptFileSchemeCookies(true);
		// From Lollipop on, http content inside https pages is allowed in compatibility mode and
		// third-party cookies are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// The WebView does not save downloads itself; the link is offered to whatever app handles
		// its URI and MIME type, and if none exists the address is opened through IntentUtils
		// instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent actionViewIntent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				actionViewIntent.setDataAndType(uri, mimetype);
				try {
					startActivity(actionViewIntent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		Intent intent = getIntent();
		String inputPage = "";
		if (intent != null) {
			inputPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
		}
		String url;
		if (inputPage == null || inputPage.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				url = getString(R.string.Html40538_webview_content);
				webView.loadUrl(url);
			}
		} else {
			url = "file:///android_asset/Html40538" + inputPage;
			webView.loadUrl(url);
		}

		// The content ad is requested here and again from onDelayedAdLoad, into the same layout.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}
	
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Kept so PageClient can swap its action view while pages load.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			updateRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first; only when there is no earlier page does
		// the activity handle the key itself.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh reloads the last started address rather than the current one, so after an error
		// has swapped in about:blank, the failed page is requested again. reload() is used only
		// before any page has started.
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				if (reloadUrl != null) {
					webView.loadUrl(reloadUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Calls a no-argument WebView method looked up by name through reflection; if the method is
	 * missing, inaccessible or throws, the call is silently skipped.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) {
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing along with the activity; onResume undoes
		// both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 1 with a pending location callback and origin is handled here; every
		// other result goes to the superclass.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// An empty result array counts as denied, and otherwise a single denied entry is enough to
		// refuse; for example, results of granted then denied leave allowed false.
		boolean allowed = false;
		if (grantResults.length > 0) {
			allowed = true;
			for (int grant : grantResults) {
				if (grant != PackageManager.PERMISSION_GRANTED) {
					allowed = false;
					break;
				}
			}
		}
		// The answer is not retained for the origin (third argument false), and the pending pair
		// is cleared so a later result cannot reuse it.
		geoCallback.invoke(geoOrigin, allowed, false);
		geoCallback = null;
		geoOrigin = null;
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
			// Saves the back and forward history so onCreate can restore it when no page extra is
			// given.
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

	/**
	 * Decides which navigations stay in the WebView, reports the start and end of loads to the
	 * menu, and replaces failed pages with a retry dialog.
	 */
	private final class PageClient extends WebViewClient {
		/**
		 * Last address handled or handed off; handleUrl uses it to recover when asked to load
		 * about:blank.
		 */
		String currentUrl = "";

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty address is swallowed, because returning true stops the load, and it
			// is recorded as the current address.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			}
			currentUrl = url;
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView webView, String s) {
		}

		@Override
		public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
			// about:blank is skipped so the address from before an error placeholder stays the
			// reload target.
			if (!url.equals("about:blank")) {
				reloadUrl = url;
			}
			loading = true;
			updateRefreshItem();
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			loading = false;
			if (refreshItem != null) {
				refreshItem.setActionView(null);
			}

			CookieSyncManager.getInstance().sync();

			// Clearing history after the blank placeholder keeps Back from returning to it.
			if (url.equals("about:blank")) {
				webView.clearHistory();
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			Uri uri = request.getUrl();
			String url = uri.toString();
			// Both error overloads pass only the failing address to showConnectionError, which
			// decides what happens next.
			showConnectionError(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// When the renderer dies, the WebView is destroyed and the field set to null, and
			// returning true tells the platform the app has handled it. The activity's back,
			// refresh, lifecycle and save paths all check the field for null.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void showConnectionError(final WebView view, String url) {
			// Only a failure of the address recorded in onPageStarted counts, so failures at any
			// other address leave the page alone. The page is swapped for about:blank to hide the
			// platform error page.
			if (reloadUrl != null && reloadUrl.equals(url)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(Html40538.this);
					b.setTitle("No Internet connection");
					b.setMessage("Please check your connection and try again.");
					b.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// reloadUrl is read when the button is clicked, not when the dialog
							// was built.
							if (reloadUrl != null) {
								view.loadUrl(reloadUrl);
							}
						}
					});
					b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					android.support.v7.app.AlertDialog dialog = b.create();
					dialog.show();
				}
			}
		}

		/**
		 * Returns true when the URI was consumed here or sent to another app, and false when the
		 * WebView should load it itself. Checks run in order: app links, tel, sms and smsto,
		 * mailto, geo, market, vnd.youtube, the external-scheme branch, the asset root,
		 * about:blank, then every other address loads normally.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			boolean isAppUri = UriUtils.isAppUri(uri);
			String url = uri.toString();

			// Handle andromo links
			if (isAppUri) {
				// If no activity accepts the app link, a short toast names it; the link is still
				// recorded and the load still cancelled.
				if (!IntentUtils.openUri(Html40538.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT
					).show();
				}
				currentUrl = uri.toString();
				return true;
			}

			// Open the Android dialer, if a tel uri is requested
			if ("tel".equals(scheme)) {
				// Only the phone number is taken from the tel link before the dial URI is built.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R
						.string.dialer_not_available);
				return true;
			}

			boolean isSmsScheme = ("sms".equals(scheme) || "smsto".equals(scheme));

			// Open the Messaging app, if an sms or smsto scheme is requested
			if (!externalSchemes && isSmsScheme) {
				launchExternal(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}

			// Open an email client, if a mailto uri is requested
			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R
						.string.no_email_clients_configured);
				return true;
			}

			// Open a map app, if a geo uri is requested
			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R
						.string.no_app_found_to_open_map_location);
				return true;
			}

			// Open the Market app, if a market uri is requested
			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R
						.string.no_app_found_to_open_market_link);
				return true;
			}

			// Open the YouTube app, if a vnd.youtube uri is requested
			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R
						.string.no_app_found_to_open_url);
				return true;
			}

			// In this branch only web addresses are loaded in place; anything else is converted
			// and handed to another app, with a toast if none takes it. Any exception from the
			// conversion drops to the toast branches below.
			if (externalSchemes) {
				Uri intentUri = null;
				String intentUrl = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						// Web addresses are loaded by the WebView
						currentUrl = url;
						return false;
					}

					intentUri = IntentFactory.toExternalUri(uri);
					intentUrl = intentUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), intentUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}

					// The url was handed to another app
					currentUrl = intentUrl;
					return true;
				} catch (Exception ignored) {
				}

				// Could not handle URI
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString
									(uri))),
							Toast.LENGTH_SHORT
					).show();
				} else if (intentUri != null) {
					// Conversion succeeded but opening failed, so the converted address is
					// reported and recorded.
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)),
							Toast.LENGTH_SHORT
					).show();
					currentUrl = intentUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT
					).show();
				}

				currentUrl = url;
				return true;
			}

			// Let the WebView load the webkit asset root itself
			String ANDROID_ASSET_ROOT = "file:///android_asset/webkit/";
			if (ANDROID_ASSET_ROOT.equals(url)) {
				return false;
			}

			// A blank page request is treated as recovery: if the previous address used one of the
			// listed schemes it is dispatched again through handleUrl, and otherwise the previous
			// address is reloaded.
			if ("about:blank".equalsIgnoreCase(url)) {
				// Re-handle or reload the previous url
				boolean handleUri = false;
				Uri prevUri = Uri.parse(currentUrl);
				if (prevUri != null) {
					String prevUriScheme = prevUri.getScheme();
					boolean prevIsAndromo = ("andromo".equals(prevUriScheme));
					boolean prevIsTel = ("tel".equals(prevUriScheme));
					boolean prevIsMailto = ("mailto".equals(prevUriScheme));
					boolean prevIsGeo = ("geo".equals(prevUriScheme));
					boolean prevIsMarket = ("market".equals(prevUriScheme));
					boolean prevIsYoutube = ("vnd.youtube".equals(prevUriScheme));
					boolean prevIsSms = ("sms".equals(prevUriScheme));
					boolean prevIsSmsto = ("smsto".equals(prevUriScheme));

					handleUri = (prevIsAndromo || prevIsTel || prevIsMailto || prevIsGeo || prevIsMarket || prevIsYoutube || prevIsSms || prevIsSmsto);
				}
				if (handleUri) {
					handleUrl(view, prevUri);
				} else {
					view.loadUrl(currentUrl);
				}
				return true;
			}

			// Every other address, such as an http page or a bundled asset, is recorded and loaded
			// by the WebView.
			currentUrl = url;
			return false;
		}

		/**
		 * Records the URI before launching so an about:blank recovery can find it, and returns
		 * false with a toast when no activity can be started.
		 */
		private boolean launchExternal(Uri uri, String scheme) {
			currentUrl = uri.toString();

			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(
						getApplicationContext(),
						R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT
				).show();
			}

			return false;
		}

		/**
		 * Same pattern for a plain action intent; an errorMsg of 0 suppresses the toast.
		 */
		private boolean launchIntent(String actionType, Uri uri, int errorMsg) {
			currentUrl = uri.toString();

			try {
				Intent intent = new Intent(actionType, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMsg != 0) {
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}
	}

	/**
	 * Grows web database quotas on demand and mediates page requests for location.
	 */
	private final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each overflow grants twice the estimated size; an estimate of 5 MB raises the quota
			// to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// If both location permissions are already held, the page is allowed at once and
			// nothing is stored.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40538.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& android.support.v4.content.ContextCompat.checkSelfPermission(Html40538.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// Stored so onRequestPermissionsResult or the dialog buttons can answer this prompt
			// later; a newer prompt overwrites an older pending one.
			geoCallback = callback;
			geoOrigin = origin;

			// When the system suggests explaining the request, a dialog asks first: OK requests
			// the permissions, while Cancel or dismissing refuses the origin.
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html40538.this, Manifest.permission.ACCESS_FINE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(Html40538.this, Manifest.permission.ACCESS_COARSE_LOCATION);
			if (shouldShowRationale) {
				String message;
				message = getString(R.string.location_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html40538.this, sLocationPermissions, 1);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								geoCallback.invoke(geoOrigin, false, false);
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						geoCallback.invoke(geoOrigin, false, false);
					}
				};

				new android.support.v7.app.AlertDialog.Builder(Html40538.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();

			} else {
				ActivityCompat.requestPermissions(Html40538.this, sLocationPermissions, 1);
			}
		}
	}
}
