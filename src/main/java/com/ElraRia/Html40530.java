/*
 * Shows HTML content in a WebView, sends links with non-web schemes to other apps, offers a retry
 * dialog when the current page fails to load, and answers the WebView's geolocation prompts
 * through Android runtime permissions. onCreate configures the WebView, installs AppWebViewClient
 * and AppWebChromeClient, and picks the first page to load. The view client records lastPageUrl,
 * which both the retry dialog and the refresh menu item reload. pageLoading and refreshItem let
 * the loading spinner appear whether the menu is built before or after a load starts.
 * pendingGeoCallback and pendingGeoOrigin carry a geolocation prompt across the asynchronous
 * permission request, which uses request code 1, to onRequestPermissionsResult.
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

public class Html40530 extends AndromoActivity {

	/**
	 * Fine and coarse location are requested together under code 1, and onRequestPermissionsResult
	 * allows location only if every result comes back granted.
	 */
	private final static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	private final static AndromoActivity.ParentChecker parentNavigationChecker = new AndromoActivity.ParentChecker();

	/**
	 * Assigned in onCreate and set to null once the render process is gone, which is why other
	 * methods check it for null.
	 */
	WebView webView;
	MenuItem refreshItem;
	/**
	 * URL of the last page load that started, skipping about:blank; errors for other URLs are
	 * ignored, and retry and refresh reload this URL.
	 */
	private String lastPageUrl;
	/**
	 * True between onResume and onPause; the retry dialog is only shown while it is true.
	 */
	private boolean resumed;

	/**
	 * -1 means not yet resolved; onCreate resolves it once.
	 */
	int themeId = -1;

	private int lastRequestCode = -1;

	/**
	 * When true, handleUrlScheme passes non-web URIs to external apps, and sms links go down that
	 * path instead of the sms branch.
	 */
	private boolean openExternallyEnabled = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
	 * show the spinner.
	 */
	private boolean pageLoading = false;

	/**
	 * When false, the WebView setting stays off and every geolocation prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Kept while a runtime permission request is outstanding, then cleared once the result has
	 * been given to the callback.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Calls a no-argument WebView method by name via reflection
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				// getMethod finds public methods only; any lookup or invocation failure is
				// swallowed, so the call silently does nothing.
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
				// No such method
			} catch (IllegalAccessException e) {
				// Illegal Access
			} catch (InvocationTargetException e) {
				// Invocation Target Exception
			}
		}
	}

	final class AppWebViewClient extends WebViewClient {

		/**
		 * Last URL this client handled or let through; an about:blank navigation uses it to go
		 * back to the real target.
		 */
		String lastUrl = "";

		/**
		 * Shown only for the page currently expected; the view is blanked even when the activity
		 * is paused or finishing and no dialog appears.
		 */
		private void showRetryDialog(final WebView view, String url) {
			// Ignore any that we aren't waiting for
			if (lastPageUrl == null || !lastPageUrl.equals(url)) {
				return;
			}

			// Replace the failed page with a blank one
			view.loadUrl("about:blank");

			// Ignore non-resumed activities
			if (!resumed) {
				return;
			}

			// Ignore finished activities
			if (isFinishing()) {
				return;
			}

			// Display a message with options to retry/cancel
			AlertDialog.Builder builder = new AlertDialog.Builder(Html40530.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int id) {
					// lastPageUrl is read when the button is clicked, so it may point at a newer
					// page that started after the error.
					if (lastPageUrl != null)
						view.loadUrl(lastPageUrl);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			builder.create().show();
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
			// Ignore
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;

			if (refreshItem != null) {
				// Clearing the action view brings back the normal refresh icon in place of the
				// progress bar.
				refreshItem.setActionView(null);
			}

			// Writes the cookies to storage after every finished page.
			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank")) {
				// clearHistory drops the whole back/forward list, so Back cannot return through
				// the blank page left by a failed load.
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so retry and refresh still target the page that failed.
			if (!url.equals("about:blank")) {
				lastPageUrl = url;
			}

			pageLoading = true;
			// Only takes effect if the menu already exists; otherwise onCreateOptionsMenu checks
			// pageLoading.
			showRefreshAction();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showRetryDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();

			// This callback also fires for subresources; showRetryDialog drops any whose URL is
			// not lastPageUrl.
			showRetryDialog(view, request.getUrl().toString());
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The destroyed view is never used again, and returning true tells the framework the
			// app handled the crash, so later calls depend on the null checks.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			return true;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			// Both overloads go through handleUrlScheme; true means the WebView must not load the
			// URL itself.
			return handleUrlScheme(view, uri);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading anything.
			if ((url == null) || url.equals("")) {
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrlScheme(view, uri);
		}

		/**
		 * Branches are tried in order: app URIs, tel, sms/smsto (outside external mode), mailto,
		 * geo, market, vnd.youtube, external mode, the asset URL, about:blank, and finally a plain
		 * load. False, meaning the WebView loads the URL, is returned only for web URIs in
		 * external mode, the asset URL and the final case.
		 */
		private boolean handleUrlScheme(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// App URIs are opened inside the app; a failure shows a toast with the URI's display
			// form.
			if (UriUtils.isAppUri(uri)) {
				// Do internal navigation control
				if (!IntentUtils.openUri(Html40530.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT)
							.show();
				}

				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				String phoneNumber = UriUtils.getPhoneNumber(uri);
				// The number is pulled out and rebuilt into a URI; ACTION_DIAL opens the dialer
				// with it and does not place the call.
				Uri telUri = IntentFactory.buildUri(phoneNumber, 5432);

				launchIntentOrToast(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);

				return true;
			}

			if (!openExternallyEnabled && (("sms".equals(scheme) || "smsto".equals(scheme)))) {
				Uri smsUri = IntentFactory.buildUri(uri, 5432);

				launchIntentForUri(smsUri, scheme);

				return true;
			}

			if ("mailto".equals(scheme)) {
				Uri mailtoUri = IntentFactory.buildUri(uri, 5418);

				launchIntentOrToast(Intent.ACTION_VIEW, mailtoUri, R.string.no_email_clients_configured);

				return true;
			}

			if ("geo".equals(scheme)) {
				Uri geoUri = IntentFactory.buildUri(uri, 5418);

				launchIntentOrToast(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);

				return true;
			}

			if ("market".equals(scheme)) {
				Uri marketUri = IntentFactory.buildUri(uri, 5432);

				launchIntentOrToast(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);

				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				Uri youtubeUri = IntentFactory.buildUri(uri, 5383);

				launchIntentOrToast(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);

				return true;
			}

			// Check for always open externally
			if (openExternallyEnabled) {
				// Declared outside the try so that, after an exception, the code below can tell
				// whether conversion got as far as finalUri.
				Uri finalUri = null;
				String finalUrl = null;

				try {
					// Web URIs are still left to the WebView in external mode, before any
					// conversion is attempted.
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}

					finalUri = IntentFactory.toExternalUri(uri);
					finalUrl = finalUri.toString();

					try {
						// A missing handler only shows a toast; the link still counts as handled
						// and is recorded in lastUrl.
						IntentUtils.openUrl(view.getContext(), finalUrl);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = finalUrl;
					return true;
				} catch (Exception e) {
					// Ignore
				}

				// Failed to handle URI for some reason
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT)
							.show();

					lastUrl = url;
					return true;
				}

				// Report the normalized URI if normalization succeeded
				if (finalUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(finalUri)),
							Toast.LENGTH_SHORT).show();

					lastUrl = finalUrl;
					return true;
				}

				// Reached when conversion failed before finalUri was set and the URI is not a web
				// URI.
				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = url;
				return true;
			}

			if ("file:///android_asset/webkit/".equals(url)) {
				// Let the WebView load this URL itself
				return false;
			}

			if ("about:blank".equalsIgnoreCase(url)) {
				// Re-handle the last URL after a blank page
				Uri lastUri = Uri.parse(lastUrl);

				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					// The schemes handled by the branches above, plus "andromo"; those URIs are
					// sent through handleUrlScheme again instead of being loaded.
					boolean schemeHandled = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
							|| "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);

					if (schemeHandled) {
						// Hand the last URL to the scheme handling again
						handleUrlScheme(view, lastUri);
						return true;
					}
				}

				// Any other last URL is loaded again in place of the blank page.
				view.loadUrl(lastUrl);
				return true;
			}

			// Recorded so that a later about:blank navigation can come back here.
			lastUrl = url;
			// Allow WebView to navigate to the new URL
			return false;
		}

		private boolean launchIntentOrToast(String action, Uri uri, int failureMessageResId) {
			// lastUrl is set before the launch is tried, so even a failed launch is remembered;
			// any exception is caught, and a resource id of 0 suppresses the toast.
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (failureMessageResId != 0) {
					Toast.makeText(getApplicationContext(), failureMessageResId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		private boolean launchIntentForUri(Uri uri, String scheme) {
			// Unlike launchIntentOrToast, the intent comes from IntentUtils.createIntent with the
			// scheme, and a failure always shows the generic toast.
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
	}

	final class AppWebChromeClient extends WebChromeClient {
		final public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimate: an estimate of 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				// Geolocation is disabled, deny the request
				callback.invoke(origin, false, false);
				return;
			}

			if (ContextCompat.checkSelfPermission(Html40530.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Html40530.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// The last argument, false, means the origin's choice is not retained, so later
				// requests ask again.
				callback.invoke(origin, true, false);
				return;
			}

			// Stored so onRequestPermissionsResult can answer the prompt once the asynchronous
			// request completes.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// Prompt the user to allow location for this app
			final boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html40530.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Html40530.this, Manifest.permission.ACCESS_COARSE_LOCATION);

			if (!showRationale) {
				// No explanation is needed, so the system dialog is requested straight away with
				// code 1.
				ActivityCompat.requestPermissions(Html40530.this, locationPermissions, 1);
				return;
			}

			// Show a nicer rationale
			String message = getString(R.string.location_permission_request);

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK hands off to the system permission request; Cancel denies the site at
					// once.
					switch (which) {
					case AlertDialog.BUTTON_POSITIVE:
						ActivityCompat.requestPermissions(Html40530.this, locationPermissions, 1);
						break;

					case AlertDialog.BUTTON_NEGATIVE:
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						break;
					}
				}
			};

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Dismissing the dialog without a button denies the site, the same as Cancel.
					pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(Html40530.this);
			builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	protected final void showRefreshAction() {
		if (refreshItem != null) {
			// The progress bar replaces the refresh icon until onPageFinished clears the action
			// view.
			refreshItem.setActionView(new android.widget.ProgressBar(Html40530.this));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Html40530_activity_title);

		// Must run before any CookieSyncManager.getInstance call in the page and lifecycle
		// callbacks.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		// Both clients are installed before any loadUrl below, so the first load already goes
		// through them.
		webView.setWebChromeClient(new AppWebChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new AppWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		CookieManager.setAcceptFileSchemeCookies(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop on, mixed content runs in compatibility mode and third-party cookies
			// are accepted for this view.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled controls five settings at once; the on-screen zoom buttons stay hidden while
		// pinch zoom follows the flag.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			// Tries a viewer for the URL and MIME type first and, if no activity matches, opens
			// the URL through IntentUtils instead.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException anfe) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String url = "";
		Intent intent = getIntent();
		if (intent != null) url = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
		if (url != null && !url.equals("")) {
			url = "file:///android_asset/Html40530"+url;
			webView.loadUrl(url);
		} else
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html40530_webview_content));
			}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

    @Override
    protected void setContentView() {
        // onCreate looks up webView1 and contentAdLayout, so this layout must provide both.
        setContentView(R.layout.webview_main);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Kept so page callbacks can swap in the spinner; if a load is already running, the
        // spinner is shown now.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
        	showRefreshAction();
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first and only falls back to the default once
        // there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Reloading lastPageUrl instead of calling reload() means that, after an
					// error, the failed page is fetched again rather than the blank page.
					if (lastPageUrl != null) {
						webView.loadUrl(lastPageUrl);
					} else {
						webView.reload();
					}
				}

				// Fully consume refresh action
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the content ad into the same container that onCreate uses.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stop/pause WebView
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused, and clearing resumed keeps error dialogs from
		// appearing.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resume WebView
		invokeWebViewMethod("onResume");
		// Resumes cookie syncing; setting resumed lets error dialogs appear again.
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// The saved state is only restored in onCreate when no navigation extra is supplied.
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers code 1 while a geolocation prompt is pending; any other result goes to the
        // superclass.
        if ((requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)) {
			// Requires at least one result and all of them granted: an empty array denies, and
			// [GRANTED, DENIED] gives false.
			boolean allowed = grantResults.length > 0;

			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allowed = false;
				}
			}

			// The answer is not retained, and clearing the fields stops a later result from
			// answering the same prompt twice.
			pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			// Pass on
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html40530_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates the decision to the shared checker, passing "material" as it stands.
        return parentNavigationChecker.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

}
