/*
 * Shows one HTML page inside a WebView and decides, for every navigation, whether the WebView
 * loads it or another app handles it. The start page comes from a navigation-page intent extra
 * appended to an asset prefix, from saved instance state, or from a string resource.
 * HtmlWebViewClient dispatches URLs by scheme, records lastUrl and currentUrl, swaps failed
 * main-page loads for about:blank with a retry dialog, and drives a spinner on the refresh menu
 * item through pageLoading. HtmlChromeClient gates geolocation on runtime permissions, parking the
 * WebView's callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult
 * answers request code 1. Pause and resume forward to the WebView by reflection and stop or start
 * cookie syncing.
 */
package com.ElraRia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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

public class Html40504 extends AndromoActivity {
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult grants only when every returned result is granted.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable is its only
	 * user here.
	 */
	private static ParentChecker reachabilityChecker = new ParentChecker();

	int themeResId = -1;
	/**
	 * Last URL that started loading, other than about:blank; refresh, the retry button and the
	 * main-page error test all read it.
	 */
	private String currentUrl;
	/**
	 * True only between onResume and onPause; the error dialog is shown only while this holds.
	 */
	private boolean resumed;
	private int pendingCode = -1;
	/**
	 * When true, non-web links are converted and opened outside the app, and sms links skip
	 * launchIntent and fall into that same branch.
	 */
	private boolean openLinksExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu inflated mid-load can still
	 * show the spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * Drives both the WebView geolocation setting in onCreate and whether prompts are denied at
	 * once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag feeds five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Holds the WebView's pending answer while a permission request or rationale dialog is open;
	 * cleared once onRequestPermissionsResult invokes it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	final class HtmlWebViewClient extends WebViewClient {
		/**
		 * Starts empty and is updated by each handled URL, so an about:blank load can reopen the
		 * previous address.
		 */
		String lastUrl = "";
		
		/**
		 * lastUrl is recorded before the launch, so even a failed attempt counts as visited; any
		 * exception shows errorResource unless it is 0, and the result is true only when the
		 * activity started.
		 */
		private boolean launchAction(String action, Uri location, int errorResource) {
			lastUrl = location.toString();
			
			try {
				Intent intent = new Intent(action, location);
				startActivity(intent);
				return true;				
			} catch (Exception ex) {
				if (errorResource != 0) {
					Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();				
				}				
			}
			
			return false;			
		}

		/**
		 * Same pattern as launchAction, but the intent comes from IntentUtils.createIntent with
		 * the scheme, and any failure shows the generic no-app toast.
		 */
		private boolean launchIntent(Uri uri, String scheme) {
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
		 * Returns true when the WebView must not load the location itself, false to let it load.
		 * Branches are tried in order and the first match wins, so a tel link always dials even in
		 * external mode; a mailto link opens a view intent and returns true, while an https link
		 * with openLinksExternally false reaches the end and returns false.
		 */
		private boolean handleUrl(WebView view, Uri location) {
			final String scheme = location.getScheme();
			final String locationString = location.toString();
			
			// App links always open outside the WebView, whatever openLinksExternally says.
			if (UriUtils.isAppUri(location)) {
				if (!IntentUtils.openUri(Html40504.this, location)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(location)), Toast.LENGTH_SHORT).show();										
				}
				lastUrl = location.toString();
				return true;				
			} else if ("tel".equals(scheme)) {
				// The launch result is ignored and true is returned regardless, so the WebView
				// never tries to load a tel URI itself.
				launchAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(location), 5432), R.string.dialer_not_available);
				return true;
			} else if (openLinksExternally == false && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntent(IntentFactory.buildUri(location, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(location, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(location, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(location, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(location, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (openLinksExternally) {
				// These three track how far conversion got, so the fallback toast below can name
				// the most specific address available.
				Uri externalUri = null;
				String externalUrl = null;
				boolean resolved = false;
				
				try {					
					// Web URIs still load inside the WebView even when links open externally.
					if (UriUtils.isWebUri(location)) {
						lastUrl = locationString;
						return false;
					}
					
					externalUri = IntentFactory.toExternalUri(location);					
					externalUrl = externalUri.toString();
					resolved = true;
				} catch (Exception ex) {
					// Falls through to the error toast below
				}				
					
				// An ActivityNotFoundException only toasts and still counts as handled; any other
				// exception skips the return and reaches the fallback toasts.
				if (resolved) {
					try {
						try {
							IntentUtils.openUrl(view.getContext(), externalUrl);					
						} catch (ActivityNotFoundException ex) {									
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastUrl = externalUrl;
						return true;
					} catch (Exception ex) {
						// Falls through to the error toast below
					}
				}

				// The toast text is the formatted web address, else the converted URI if
				// conversion produced one, else the original location.
				if (UriUtils.isWebUri(location)) {					
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(location))), Toast.LENGTH_SHORT).show();
					lastUrl = locationString;				
				} else if (externalUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
					lastUrl = externalUrl;						
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(location)), Toast.LENGTH_SHORT).show();
					lastUrl = locationString;
				}
				
				return true;
			} else if ("file:///android_asset/webkit/".equals(locationString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(locationString)) {
				// Reopen the previous URL instead of the blank page
				Uri returnUri = Uri.parse(lastUrl);
				
				// Only schemes that handleUrl sends to other apps are re-dispatched through
				// handleUrl; anything else, including a web address, is loaded back into the
				// WebView. For example, a lastUrl of a tel link reopens the dialer, while an https
				// lastUrl is reloaded.
				boolean returnUriValid = false;
				if (returnUri != null) {
					String returnUriScheme = returnUri.getScheme();					
					returnUriValid = "andromo".equals(returnUriScheme) || 
										"tel".equals(returnUriScheme) || "mailto".equals(returnUriScheme) ||
										"geo".equals(returnUriScheme) || "market".equals(returnUriScheme) || 
										"vnd.youtube".equals(returnUriScheme) ||
										"sms".equals(returnUriScheme) || "smsto".equals(returnUriScheme);
				}

				if (returnUriValid) {
					handleUrl(view, returnUri);
				} else {
					view.loadUrl(lastUrl);
				}

				return true;
			}

			// Default case: remember the address and let the WebView load it.
			lastUrl = locationString;
			return false;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// This overload gets a parsed Uri; the string overload below parses before calling the
			// same handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed so nothing loads, and lastUrl takes that value.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}

			Uri location = Uri.parse(url);
			return handleUrl(view, location);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onLoadResource(WebView view, java.lang.String url) {
		}
		
		@Override
		public void onPageStarted(WebView view, java.lang.String url, android.graphics.Bitmap favicon) {
			// Skipping about:blank keeps currentUrl on the real page after showErrorDialog swaps
			// in the blank page, so retry and refresh target the failed URL.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			
			// Set before updateRefreshItem so a menu created later also knows a load is running.
			pageLoading = true;
			updateRefreshItem();
		}
		
		@Override
		public void onPageFinished(WebView view, java.lang.String url) {
			pageLoading = false;
			if (refreshItem != null) {
				// Removes the ProgressBar that updateRefreshItem put in place of the refresh icon.
				refreshItem.setActionView(null);
			}
			
			CookieSyncManager.getInstance().sync();
			
			// After the blank error page finishes, history is cleared so onKeyDown finds nothing
			// to go back to and Back falls to the default handling.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		private void showErrorDialog(final WebView view, java.lang.String url) {
			// Only failures of the main page, whose URL equals currentUrl, replace the content;
			// errors for other resources are ignored.
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				
				// The dialog is skipped when the activity is paused or finishing, since it needs a
				// live, visible activity to attach to.
				if (resumed == true && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40504.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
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

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error overloads funnel into showErrorDialog with the failing URL as a string.
			showErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showErrorDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// After the renderer dies the WebView is destroyed and the field nulled; returning
			// true tells the system the app handled it so the app process keeps running. Later
			// code null-checks webView for this reason.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			return true;
		}
	}

	final class HtmlChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(
				String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Each overflow grants twice the estimated need; an estimate of 5 MB yields a 10
				// MB quota.
				quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// With geolocation off, every origin is denied immediately and nothing is retained.
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40504.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Html40504.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Grants the origin for this request only; the last argument asks the WebView
					// not to remember the decision.
					callback.invoke(origin, true, false);
				} else {
					// Stored before asking so the permission result or the dialog can answer the
					// WebView later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// Without a need for rationale the request goes out directly; otherwise a
					// dialog explains first, OK re-requests, and Cancel or dismissing denies the
					// origin.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html40504.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Html40504.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Html40504.this, locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html40504.this, locationPermissions, 1);
										break;
									case Dialog.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Html40504.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, clickListener)
								.setNegativeButton(android.R.string.cancel, clickListener)
								.setOnCancelListener(cancelListener)
								.create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Code 1 matches the chrome client's request. Empty results, as from an interrupted request,
	 * deny; otherwise every entry must be granted, so results of granted and denied give false.
	 * The pending fields are cleared after invoking so a later result cannot answer twice; with
	 * nothing pending the result passes to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean granted = false;

					if (grantResults.length > 0) {
						granted = true;

						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								granted = false;
								break;
							}
						}
					}

					pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
				} else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Calls a public no-argument WebView method by name via reflection; if the method is missing
	 * or the call fails it is silently skipped, and nothing runs once webView is null.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				java.lang.reflect.Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// No such method
			} catch (IllegalAccessException e) {
				// Illegal access
			} catch (InvocationTargetException e) {
				// Invocation failed
			}
		}
	}
	
	/** Called when the activity is first created. */
	@SuppressLint({ "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme is resolved only while it still holds the -1 placeholder.
		if (themeResId == -1) {
			themeResId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Html40504_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database path is built from the package name under the app's private data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
				
		// Downloads first try an app that views the URL with its MIME type; if none exists the URL
		// goes to IntentUtils.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {											
				// Launch app
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}									
		});
		
		String getNavigationPage = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			getNavigationPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");		
		}
		
		if (getNavigationPage != null && !getNavigationPage.equals("")) {
			String url = "file:///android_asset/Html40504" + getNavigationPage;
			webView.loadUrl(url);		
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {

			webView.loadUrl(getString(R.string.Html40504_webview_content));

		}

		// The content ad is loaded here and again by onDelayedAdLoad.
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, mainLayout, AdConfig.AdPlacement.CONTENT);

	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, mainLayout, AdConfig.AdPlacement.CONTENT);	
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
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Pairs with restoreState in onCreate; skipped once the renderer loss has destroyed
			// the WebView.
			webView.saveState(outState);
		}
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back walks the WebView history first and only falls through to the default when there is
	    // no history or no WebView.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html40504_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);	
		// If a load began before the menu existed, the spinner is applied now.
		if (pageLoading) {
			updateRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:				
			if (webView != null) {
				// Loading currentUrl rather than reloading means that after an error the failed
				// page is retried instead of the blank page.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	protected final void updateRefreshItem() {
		if (refreshItem != null) {				
			// Replaces the refresh icon with an indeterminate ProgressBar until onPageFinished
			// removes it.
			refreshItem.setActionView(new android.widget.ProgressBar(Html40504.this));
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		
		return resources.getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected void setContentView() {
		
		setContentView(R.layout.webview_main);
		
	}
	
	@Override
	protected boolean isDetailActivity() {
		
		return false;
		
	}
	
	@Override
	public void onBackPressed() {		
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Clearing resumed below keeps error dialogs from opening while paused; cookie syncing
		// stops until onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Mirrors onPause: the WebView resumes, cookie syncing restarts, and error dialogs are
		// allowed again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		
		resumed = true;
	}
}
