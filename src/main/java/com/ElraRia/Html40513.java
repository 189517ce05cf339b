/*
 * Shows bundled asset pages or a configured URL in a WebView and decides, link by link, whether
 * the WebView loads a URL or another app handles it. onCreate sets up the view and attaches
 * WebPageClient and ChromeClient. It then picks the first page from an intent extra, saved state
 * or a string resource, in that order. WebPageClient updates currentUrl and lastUrl as pages start
 * and links are handled, drives the refresh spinner through pageLoading, and replaces a failed
 * page with about:blank plus a retry dialog. ChromeClient and onRequestPermissionsResult share
 * pendingGeoCallback and pendingGeoOrigin to answer a page's location prompt once the runtime
 * permission request returns.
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

public class Html40513 extends AndromoActivity {
    /**************** STATIC VARIABLES ****************/
    private static String[] locationPermissions = {
    	Manifest.permission.ACCESS_FINE_LOCATION,
    	Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
    /**************** INSTANCE VARIABLES ****************/
    WebView webView;
	/**
	 * -1 marks the theme as not yet resolved; onCreate resolves it only while it still holds -1.
	 */
	int themeId = -1;
    private int pendingIndex = -1;
	/**
	 * Last non-blank URL reported by onPageStarted. Refresh and retry load it, and
	 * showOfflineDialog compares failing URLs against it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; showOfflineDialog shows no dialog while this is false.
	 */
	private boolean resumed;
	/**
	 * When false, sms and smsto links go through launchIntent and the external-handling branch of
	 * handleUrl is never reached.
	 */
	private boolean useNativeUrlHandling = false;
	/**
	 * True from onPageStarted until onPageFinished, so a menu built mid-load still gets the
	 * spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves geolocation off and ChromeClient denies every location prompt
	 * at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Set only while a location permission request is in flight and cleared once it has been
	 * answered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

    /**************** UI VARIABLES ****************/
	MenuItem refreshItem;
	
	private static AndromoActivity.ParentChecker activityChecker = new AndromoActivity.ParentChecker();

	/**
	 * Looks up a public no-argument WebView method by name and calls it. It does nothing when
	 * webView is null, for example after the render process is gone, and swallows lookup, access
	 * and invocation failures.
	 */
	private void invokeNoArgWebViewMethod(String methodName) {
		if (webView == null) {
			return;
		}

		try {
			java.lang.reflect.Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
			// Method not available on this platform/runtime.
		} catch (IllegalAccessException e) {
			// Ignore.
		} catch (InvocationTargetException e) {
			// Ignore.
		}
	}

	/**
	 * Swaps the refresh icon for an indeterminate ProgressBar; onPageFinished restores it by
	 * clearing the action view.
	 */
	protected final void refreshMenuItem() {
		if(refreshItem != null) refreshItem.setActionView(new android.widget.ProgressBar(Html40513.this));
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html40513_activity_title);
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
		return activityChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Only delegates; in-page back navigation is consumed earlier in onKeyDown whenever the
	 * WebView has history.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        // Theme
        if(themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        // Title
        setToolbarTitle(R.string.Html40513_activity_title);

        // Creating the CookieSyncManager here lets onPause, onResume and onPageFinished call
        // getInstance on it later.
        CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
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
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptFileSchemeCookies(true);
		// On Lollipop and later, also allows mixed content in compatibility mode and third-party
		// cookies for this view.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			cookieManager.setAcceptThirdPartyCookies(webView,true);
		}
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Offers each download to an app that views its MIME type. If none exists, the URL goes to
		// IntentUtils.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						IntentUtils.openUrl(webView.getContext(), url);
					}
            }
		});

		// Get intent
		String pageName = "";
		Intent intent = getIntent();
		if(intent != null) {
            // getStringExtra can return null here; the check below treats null like an empty name.
            pageName = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
		}
		
		// Load intent data
		if(pageName != null && !pageName.equals("")) {
			// Load intent data
			String url = "file:///android_asset/Html40513" + pageName;
			webView.loadUrl(url);
		} else if(savedInstanceState != null) {
			// Restore saved instance state
			webView.restoreState(savedInstanceState);
		} else {
			// Fallback
			webView.loadUrl(getString(R.string.Html40513_webview_content));
		}

	    // Ad
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so that the page callbacks can switch the spinner on and off later.
		refreshItem = menu.findItem(R.id.refresh);
		if(pageLoading) {
			refreshMenuItem();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
    public void onDelayedAdLoad() {
        // Call super
        super.onDelayedAdLoad();

		// Ad
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The null check covers the field being cleared in onRenderProcessGone.
		if((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if(itemId == R.id.refresh) {
			if(webView != null) {
				// Loading currentUrl instead of calling reload matters after an error: the view
				// then shows about:blank, and reload would only reload the blank page.
				if(currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
        // Called by name through reflection so the WebView pauses only where the platform offers
        // the method.
        invokeNoArgWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request code 1 is the one ChromeClient uses. Other codes, or results with no prompt
		// waiting, go to the superclass.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// An empty result array, as from a cancelled request, counts as denied because allGranted
		// then starts false.
		boolean allGranted = grantResults.length > 0;
		for (int grantResult : grantResults) {
			if (grantResult != PackageManager.PERMISSION_GRANTED) {
				allGranted = false;
				break;
			}
		}

		// The last argument false asks the WebView not to remember the decision, so the origin is
		// asked again next time.
		pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	@Override
	public void onResume() {
		super.onResume();
        invokeNoArgWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(webView != null) {
			// Pairs with the restoreState call in onCreate, which runs when no page extra is
			// present.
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

	/**************** EVENT HANDLERS ****************/

	final class WebPageClient extends WebViewClient {
		/**
		 * Last URL that handleUrl or its helpers acted on. An about:blank navigation re-handles or
		 * reloads it, and it starts empty.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if(refreshItem != null) refreshItem.setActionView(null);
			CookieSyncManager.getInstance().sync();
			// Once the blank page that showOfflineDialog inserts has loaded, the back history is
			// dropped.
			if(url.equals("about:blank")) {
				view.clearHistory();
			}
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// about:blank is skipped so that currentUrl keeps naming the failed page for retry and
        	// refresh.
        	if(!url.equals("about:blank")) {
        		currentUrl = url;
        	}
			pageLoading = true;
			refreshMenuItem();
        }

        @Override
		public final void onReceivedError(WebView view, int errorCode, String message, String url) {
			showOfflineDialog(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showOfflineDialog(view, request.getUrl().toString());
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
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
			final Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading and is recorded as lastUrl.
			if(url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			final Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}

		private void showOfflineDialog(final WebView view, String failedUrl) {
			// Only a failure of the current page itself triggers the blank page and dialog.
			if (currentUrl == null || !currentUrl.equals(failedUrl)) {
				return;
			}

			view.loadUrl("about:blank");
			// The blank page is loaded either way, but the dialog appears only for an activity
			// that is resumed and not finishing.
			if (!resumed || isFinishing()) {
				return;
			}

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40513.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// currentUrl still holds the failed URL here because onPageStarted skipped
					// about:blank.
					if (currentUrl != null) {
						view.loadUrl(currentUrl);
					}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}

		/**
		 * Returns true when the URL is consumed by another app or a reload, and false to let the
		 * WebView load it. Branches are tried in order: app URIs, tel, sms/smsto (native handling
		 * off), mailto, geo, market, vnd.youtube, native handling, the webkit asset URL,
		 * about:blank, then everything else.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();
			if(UriUtils.isAppUri(uri)) {
				boolean handled = IntentUtils.openUri(Html40513.this, uri);
				if(!handled) {
					// No app can handle URI. Show error message.
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if("tel".equals(scheme)) {
				// Opens the dialer with the extracted number instead of placing a call.
				startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if(!useNativeUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if("mailto".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if(useNativeUrlHandling) {
				Uri intentUri = null;
				String intentUrl = null;
				try {
					// In native mode, web URIs still load inside the WebView.
					if(UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}
					// Any other scheme is converted and opened outside. A missing app only shows a
					// toast, and the URL is still consumed.
					intentUri = IntentFactory.toExternalUri(uri);
					intentUrl = intentUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), intentUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = intentUrl;
					return true;
				} catch (Exception e) {
					if(UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if(intentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
						lastUrl = intentUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
			} else if("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if("about:blank".equalsIgnoreCase(url)) {
				// Re-handle the previous URL if it used a native scheme, otherwise reload it
				Uri lastUri = Uri.parse(lastUrl);
				boolean isSpecialScheme = false;
				if(lastUri != null) {
					String lastScheme = lastUri.getScheme();
					isSpecialScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if(isSpecialScheme) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				// Return
				return true;
			} else {
				// Every remaining URL is remembered and left to the WebView.
				lastUrl = url;
				return false;
			}
		}
		
		/**
		 * Records the URI before trying so that a later about:blank can re-handle it. Any start
		 * failure shows the toast unless the id is 0 and returns false; the callers in handleUrl
		 * still report true.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int failedMessageResId) {
			lastUrl = uri.toString();
			
			// Start action
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// No app to handle this URI. Show error message if special message id defined.
				if(failedMessageResId != 0) {
					Toast.makeText(getApplicationContext(), failedMessageResId, Toast.LENGTH_SHORT).show();
				}
				
				// Return
				return false;
			}
		}
		
		/**
		 * Works like startIntentWithFallback, but builds the intent through IntentUtils with the
		 * scheme as its type and always uses the generic toast.
		 */
		private boolean launchIntent(Uri uri, String type) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, type);
				startActivity(intent);
				return true;
			} catch(Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				// Return
				return false;
			}
		}
	}
	
	final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	      // Doubles the page's estimate, so a 5 MB estimate is granted a 10 MB quota.
	      quotaUpdater.updateQuota(estimatedSize * 2);
	    }

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			boolean fineGranted = android.support.v4.content.ContextCompat.checkSelfPermission(Html40513.this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			boolean coarseGranted = android.support.v4.content.ContextCompat.checkSelfPermission(Html40513.this,
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

			// With both location permissions already held, the origin is allowed immediately
			// without a request.
			if (fineGranted && coarseGranted) {
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before any request so that onRequestPermissionsResult can answer the prompt
			// later.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(Html40513.this,
					Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Html40513.this,
							Manifest.permission.ACCESS_COARSE_LOCATION);
			// When no rationale is due, the system request with code 1 is made directly. Otherwise
			// a dialog explains first: OK requests, while Cancel or dismissing denies.
			if (!rationale) {
				ActivityCompat.requestPermissions(Html40513.this, locationPermissions, 1);
				return;
			}

			String message = getString(R.string.location_permission_request);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Html40513.this, locationPermissions, 1);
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
			new android.support.v7.app.AlertDialog.Builder(Html40513.this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener)
					.setOnCancelListener(cancelListener)
					.create()
					.show();
		}
	}
}
