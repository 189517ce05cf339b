/*
 * Shows a WebView that loads one of three things: a bundled asset page named by an intent extra, a
 * restored saved state, or a default URL from resources. ChromeClient handles database quota and
 * geolocation prompts. When location permission is missing, it parks the WebView callback in
 * geoCallback and geoOrigin until onRequestPermissionsResult answers it. PageClient routes links
 * by URI scheme to external intents or back into the WebView, and tracks currentUrl and lastUrl.
 * It also toggles the loading flag and the refresh spinner, and replaces a failed main page with
 * about:blank plus a retry dialog. The lifecycle methods forward pause and resume to the WebView,
 * start and stop cookie syncing, and set the resumed flag that gates dialogs.
 */
package com.ElraRia;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Html40482 extends AndromoActivity {
	/**
	 * Set to null in onRenderProcessGone, which is why the later callers check it for null before
	 * use.
	 */
	WebView webView;
	int theme = -1;
	private int savedIndex = -1;
	private boolean useAlternateIntents = false;
	/**
	 * True between onPageStarted and onPageFinished, so onCreateOptionsMenu can show the spinner
	 * when the menu is built while a page is still loading.
	 */
	private boolean loading = false;
	/**
	 * Assigned only here, so onCreate never enables geolocation and ChromeClient denies every
	 * location prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a pending WebView location prompt while the runtime permission request is in flight,
	 * and is cleared once onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	MenuItem refreshItem;
	/**
	 * Last URL that started loading other than about:blank, so it still names a page that failed
	 * and was replaced by the blank page.
	 */
	private String currentUrl;
    private boolean resumed;
    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method or a
     * failed call is silently ignored, and nothing happens once webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
		if (webView == null) {
			return;
		}
		try {
			Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
			// No such method
		} catch (IllegalAccessException e) {
			// Illegal Access
		} catch (InvocationTargetException e) {
			// Invocation Target Exception
		}
	}
	/**
	 * Swaps the refresh item's view for a progress bar, and onPageFinished restores it by setting
	 * the action view back to null.
	 */
	protected final void refreshMenuItem() {
		if (refreshItem != null) {
			refreshItem.setActionView(new android.widget.ProgressBar(Html40482.this));
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html40482_activity_title);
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

	private static ParentChecker navigationHelper = new ParentChecker();
    @Override
    protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressLint({ 
			"SetJavaScriptEnabled",
			"NewApi"})
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is resolved only when no value was set before, since -1 marks it as unset.
		if (this.theme == -1)
			this.theme = ThemeResolver.resolve(this);
		// The sync manager must exist before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance().
		setToolbarTitle(R.string.Html40482_activity_title);			CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, for example
		// /data/data/<package>/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
	    // Mixed content and third-party cookies are only configured on Lollipop and later, where
	    // these APIs exist.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		   webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		   CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	    }

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Built-in pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Hands each download to an ACTION_VIEW intent with its mime type, and falls back to
		// IntentUtils.openUrl when no activity accepts it.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});
		String navigationTarget = "";
		Intent target = getIntent();
		if (target != null)
			navigationTarget = target.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
		if (navigationTarget != null && !navigationTarget.equals("")) {
			String fileUri = "file:///android_asset/Html40482" + navigationTarget;
			webView.loadUrl(fileUri);
		} else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Html40482_webview_content));
		// The same content ad is requested again in onDelayedAdLoad.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so that the page callbacks can show or clear the spinner on this menu item later.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			refreshMenuItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView history, and only leaves the activity when there is
		// nothing to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh: {
			if (webView != null) {
				// Loading currentUrl instead of calling reload() retries the real page after an
				// error, because the WebView itself is then showing about:blank.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView along with the activity, through the reflective helper.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// While paused, handleLoadError loads the blank page but shows no dialog.
		this.resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean allow = false;
			if (grantResults.length > 0) {
				allow = true;
				// Any single denial denies the whole prompt, so the results [GRANTED, DENIED] give
				// allow = false.
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allow = false;
						break;
					}
				}
			}
			// The last argument false tells the WebView not to remember the decision. Clearing
			// both fields afterwards stops a later result from reusing this callback.
			geoCallback.invoke(geoOrigin, allow, false);
			geoCallback = null;
			geoOrigin = null;
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView history into the bundle that onCreate passes to restoreState.
		if (webView != null)
			webView.saveState(outState);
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
	 * Both location permissions are requested together, and the prompt is allowed only if both are
	 * granted.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the estimated size, so an estimate of 5 MB yields a quota of 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			// When both permissions are already held, the prompt is answered at once without
			// asking the user.
			if (ContextCompat.checkSelfPermission(Html40482.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html40482.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}
			// Stored before any request, so that onRequestPermissionsResult or the dialog buttons
			// can answer the prompt later.
			geoCallback = callback;
			geoOrigin = origin;
			// When the system suggests a rationale, a message is shown first. OK requests the
			// permissions, while Cancel or dismissing the dialog denies the prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html40482.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html40482.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String locationMessage = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Html40482.this, locationPermissions, 1);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							geoCallback.invoke(geoOrigin, false, false);
							break;
						}
					}
				};
				new AlertDialog.Builder(Html40482.this)
						.setMessage(locationMessage)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						})
						.create()
						.show();
				return;
			}
			// No rationale is needed here, so the permissions are requested straight away.
			ActivityCompat.requestPermissions(Html40482.this, locationPermissions, 1);
		}
	}

	final class PageClient extends WebViewClient {
		/**
		 * Last URL passed through handleUrl or the intent helpers. A later about:blank navigation
		 * uses it to redo that action or reload that page.
		 */
		String lastUrl = "";
		private void handleLoadError(final WebView view, String failingUrl) {        
            // Only a failure of the current main page is handled, so errors for other URLs, such
            // as subresources, are ignored.
            if ((currentUrl == null) || (!currentUrl.equals(failingUrl))) {
                return;
            }
            // Loading the blank page hides the WebView's error page. Because onPageStarted skips
            // about:blank, currentUrl still names the failed page for Retry.
            view.loadUrl("about:blank");
            if (resumed && !isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Html40482.this);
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
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
		/**
		 * Records lastUrl before trying to launch, and shows a toast when no activity can handle
		 * the URI.
		 */
		private boolean launchIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent myIntent = IntentUtils.createIntent(uri, scheme);
				startActivity(myIntent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		@SuppressWarnings("deprecation")
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The WebView rendering process has exited.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
		@TargetApi(Build.VERSION_CODES.N)
		private boolean handleUrl(WebView view, Uri uri) {
				String scheme = uri.getScheme();
				String url = uri.toString();
				if (UriUtils.isAppUri(uri)) {
					if (!IntentUtils.openUri(Html40482.this, uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = uri.toString();
					return true;
				}
				// Phone links open the dialer, and a toast is shown if no dialer exists.
				if ("tel".equals(scheme)) {
					startActionIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
					return true;
				} else if (!useAlternateIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
					launchIntent(IntentFactory.buildUri(uri, 5432), scheme);
					return true;
				} else if ("mailto".equals(scheme)) {
					startActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
					return true;
				} else if ("geo".equals(scheme)) {
					startActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
					return true;
				} else if ("market".equals(scheme)) {
					startActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
					return true;
				} else if ("vnd.youtube".equals(scheme)) {
					startActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
					return true;
				} else if (useAlternateIntents) {
					Uri intentUri = null;
					try {
						if (UriUtils.isWebUri(uri)) {
							lastUrl = url;
							return false;
						}
						intentUri = IntentFactory.toExternalUri(uri);
						url = intentUri.toString();
						try {
							IntentUtils.openUrl(view.getContext(), url);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = url;
						return true;
					} catch (Exception e) {
						if (UriUtils.isWebUri(uri)) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						} else if (intentUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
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
						if (lastUri != null) {
							scheme = lastUri.getScheme();
							boolean andromoAction = "andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
							if (andromoAction) {
								handleUrl(view, lastUri);
								return true;
							}
						}
						view.loadUrl(lastUrl);
						return true;
					} else {
						lastUrl = url;
						return false;
					}
		}
		/**
		 * An errorMessageId of 0 suppresses the toast when no activity is found.
		 */
		private boolean startActionIntent(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageId != 0)
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		@Override
		public void onLoadResource(WebView view, String url) { }
		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state and the spinner, then flushes cookies to storage.
			loading = false;
			if (refreshItem != null) {
				refreshItem.setActionView(null);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history after the blank error page keeps Back from returning to it.
			if (url.equals("about:blank"))
				view.clearHistory();
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank never replaces currentUrl, so refresh and Retry still target the real
			// page.
			if(!url.equals("about:blank"))
	        {
	            currentUrl = url;
	        }
			loading = true;
			refreshMenuItem();
		}
		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
		}
		@Override
		@TargetApi(Build.VERSION_CODES.N) 
		public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
				rerr.getErrorCode();
		        handleLoadError(view, req.getUrl().toString());
		}
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		@SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		@TargetApi(Build.VERSION_CODES.N) 
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Uri uri = request.getUrl();
				return handleUrl(view, uri);
		}
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked and recorded as lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			}
		}
	}
}
