/*
 * Hosts one WebView that shows a page chosen from an intent extra, saved state or a string
 * resource, and routes links with special schemes (phone, SMS, mail, map, store, video, app URIs)
 * to other apps instead of loading them. UrlWebViewClient tracks the last page in lastUrl, which
 * the refresh item and the load-error retry dialog both reload. JsWebChromeClient answers
 * geolocation prompts, saving a pending callback in geoCallback and geoOrigin that
 * onRequestPermissionsResult completes under request code 1. pageLoading and refreshItem let a
 * spinner show whether the menu is built before or after a load starts, and resumed keeps the
 * error dialog from showing while the activity is paused.
 */
package com.ElraRia;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
import java.lang.reflect.Method;

public class Html40500 extends AndromoActivity {

	/**
	 * Set in onCreate, and set to null again in onRenderProcessGone, so the lifecycle, key and
	 * menu handlers check it for null before use.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, so updateRefreshItem and onPageFinished must check it.
	 */
	MenuItem refreshItem;
	
	/**
	 * True between onPageStarted and onPageFinished, so a menu built mid-load still gets the
	 * spinner.
	 */
	private boolean pageLoading = false;

	/**
	 * -1 marks the theme as not yet resolved, so onCreate calls ThemeResolver only when nothing
	 * has set it first.
	 */
	int themeResId = -1;
	
	/**
	 * While false, onCreate leaves WebView geolocation off and onGeolocationPermissionsShowPrompt
	 * denies every origin without asking for permissions.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five WebView zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Static, so one helper instance is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker reachabilityHelper = new AndromoActivity.ParentChecker();

	/**
	 * Finds a public no-argument WebView method by name and calls it; lookup and invocation
	 * failures are swallowed, so a name the running WebView lacks simply does nothing.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView == null) return;

		try {
			Method m = WebView.class.getMethod(methodName);
			m.invoke(webView);
		} catch (NoSuchMethodException ignore) {
		} catch (IllegalAccessException ignore) {
		} catch (InvocationTargetException ignore) {
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return reachabilityHelper.isReachable(this, "material");
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Leaves any theme id that was already set in place.
		if (themeResId == -1) themeResId = ThemeResolver.resolve(this);

    	setToolbarTitle(R.string.Html40500_activity_title);

        // Creates the sync manager so the getInstance calls in onResume, onPause and
        // onPageFinished have an instance to use.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new JsWebChromeClient());
		
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Databases go under the app's own data folder, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookie settings exist only from API 21, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is set only on API levels above 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            WebSettings.PluginState pluginState = WebSettings.PluginState.ON;
            webView.getSettings().setPluginState(pluginState);
        }
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are passed to a viewer activity with the server's MIME type; if no activity
        // matches, IntentUtils.openUrl gets the raw URL.
        webView.setDownloadListener(new DownloadListener() {
			 @Override
			 public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException activityNotFound) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			 }
		});

        String url = "";
		Intent navIntent = getIntent();
		if (navIntent != null) {
			url = navIntent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
		}
		if (url == null || url.equals("")) {
	        if (savedInstanceState != null) {
            	webView.restoreState(savedInstanceState);
	        } else {
	            url = getString(R.string.Html40500_webview_content);
	            webView.loadUrl(url);
	        }
		} else {
			url = "file:///android_asset/Html40500" + url;
           	webView.loadUrl(url);
		}

    	// Loads the content ad into the layout's ad container.
    	LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// If a page began loading before the menu existed, the spinner is applied now.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) updateRefreshItem();
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Refills the same ad container when the base activity requests a delayed ad load.
		AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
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
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh reloads lastUrl rather than the current page, because after a load error the
		// WebView shows about:blank and a plain reload would only reload that blank page. It still
		// returns true when the WebView is gone.
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				if (lastUrl != null) {
					webView.loadUrl(lastUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
      	// Pauses the WebView, stops cookie syncing and clears resumed so handleLoadError shows no
      	// dialog while the activity is in the background.
      	invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
	}
	
	/**
	 * Both location permissions are requested together under request code 1.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Pending geolocation answer, saved by JsWebChromeClient until the permission result arrives.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		// Code 1 matches the requests made from JsWebChromeClient. Access is granted only if every
		// result is granted, and an empty result array counts as a denial. The last argument,
		// false, tells WebView not to remember the decision, and the pending fields are then
		// cleared.
		case 1: {
			if (this.geoCallback != null && this.geoOrigin != null) {
				boolean success = true;
				if (grantResults.length > 0) {
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							success = false;
							break;
						}
					}
				} else {
					success = false;
				}
				this.geoCallback.invoke(this.geoOrigin, success, false);
				this.geoCallback = null;
				this.geoOrigin = null;
			} else {
				// No pending prompt, so the result goes to the base activity.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		} break;

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} break;
		}
	}
	
	/**
	 * True between onResume and onPause.
	 */
	private boolean resumed;
	
	@Override
	public void onResume() {
		super.onResume();
		
      	// Mirrors onPause: resumes the WebView and cookie syncing and marks the activity resumed.
      	invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
        	// Stores the back and forward list that onCreate restores when no page extra is given.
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
	
    /**
     * Handles storage quota and geolocation prompts for the page.
     */
    final class JsWebChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asks for; for example, an estimate of 5 MB gives a 10
            // MB quota. totalQuota plays no part.
            long newQuota = estimatedSize *2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
        	// With geolocation on, the prompt is granted at once if both location permissions are
        	// held. Otherwise the callback is saved and permission is requested, after a rationale
        	// dialog when Android says one is due. The answer arrives in
        	// onRequestPermissionsResult.
        	if (Html40500.this.geolocationEnabled) {
        		if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40500.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
        				android.support.v4.content.ContextCompat.checkSelfPermission(Html40500.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        			callback.invoke(origin, true, false);
        		} else {
        			// SAVE CALLBACK HERE
        			Html40500.this.geoCallback = callback;
        			Html40500.this.geoOrigin = origin;
        			if (ActivityCompat.shouldShowRequestPermissionRationale(Html40500.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
        					ActivityCompat.shouldShowRequestPermissionRationale(Html40500.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
        				String message = getString(R.string.location_permission_request);
        				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Html40500.this,
											locationPermissions,
											1);
								} break;
								case DialogInterface.BUTTON_NEGATIVE: {
									// Declining the rationale denies the origin through the saved
									// callback without asking for permissions.
									geoCallback.invoke(geoOrigin, false, false);
								} break;
								}
							}
        				};
        				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog with Back or an outside tap is also
								// treated as a denial.
								geoCallback.invoke(geoOrigin, false, false);
							}
        				};

						android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html40500.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener);

						Dialog d = dialogBuilder.create();
						d.show();
        			} else {
        				ActivityCompat.requestPermissions(Html40500.this, locationPermissions, 1);
        			}
        		}
        	} else {
        		// Geolocation is off, so every origin is refused without a prompt.
        		callback.invoke(origin, false, false);
        	}
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html40500_activity_title);
	}
    
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Last page whose load started, never about:blank. Refresh, the retry dialog and
     * handleLoadError's match check all use it.
     */
    private String lastUrl;
    private int pendingIndex = -1;

    /**
     * While false, SMS links go to an external intent and the open-externally branch in
     * handleUrlLoading is skipped.
     */
    private boolean openExternally = false;
    
	final class UrlWebViewClient extends WebViewClient {
		/**
		 * Last URI this client handled or let through. A later about:blank navigation replays it;
		 * it is separate from the activity's lastUrl.
		 */
		String lastUri = "";
		
		/**
		 * Acts only when the failing URI is the page recorded in lastUrl, so errors on other URLs
		 * are ignored. The view is blanked, and the retry dialog appears only while the activity
		 * is resumed and not finishing. Retry reloads lastUrl, which the blank load does not
		 * overwrite.
		 */
		private void handleLoadError(final WebView view, String failingUri) {
			if (lastUrl != null && lastUrl.equals(failingUri)) {
				view.loadUrl("about:blank");
				if (resumed && !Html40500.this.isFinishing()) {
		        	Dialog builder = new android.support.v7.app.AlertDialog.Builder(Html40500.this)
					.setTitle("No Internet connection")
					.setMessage("Please check your connection and try again.")
					.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				          @Override
				          public void onClick(DialogInterface dialog, int whichButton) {
				        	  if (lastUrl != null) {
				        		  view.loadUrl(lastUrl);
				        	  }
				          }
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				          @Override
				          public void onClick(DialogInterface dialog, int whichButton) {
				        	  dialog.dismiss();
				          }
					})
					.create();
					builder.show();
				}
			}
		}
		
		/**
		 * Records the URI, then launches it. Any launch exception shows the given message, unless
		 * the id is 0, and returns false, though the callers here ignore the result.
		 */
		private boolean startActivityForUri(String action, Uri uri, int errorMessageId) {
			lastUri = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Like startActivityForUri, but builds the intent with IntentUtils and always shows the
		 * no-app message on failure.
		 */
		private boolean startExternalIntent(Uri uri, String scheme) {
			lastUri = uri.toString();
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
		 * Returns true when it has dealt with the navigation itself, so the WebView must not load
		 * it, and false to let the WebView load it. Checks run in order: app URIs, then tel, sms
		 * or smsto, mailto, geo, market and vnd.youtube, then the open-externally branch, the
		 * webkit asset URL, about:blank replay, and last ordinary URLs.
		 */
		private boolean handleUrlLoading(final WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			if (UriUtils.isAppUri(uri)) {
				// A failed open shows a message but the navigation is still consumed.
				if (!IntentUtils.openUri(Html40500.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUri = uri.toString();
				return true;
			}
			
			if ("tel".equals(scheme)) {
				// The phone number is pulled out of the URI and handed to the dialer rather than
				// calling directly.
				startActivityForUri(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			
			if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}
			
			if ("mailto".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// Web URIs still load in the WebView, while other URIs are converted and opened
			// outside it. Failures show a message naming the converted URI when one was made, or
			// else the original.
			if (openExternally) {
				Uri altUri = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUri = url;
						return false;
					}
					altUri = IntentFactory.toExternalUri(uri);
					url = altUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), url);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUri = url;
					return true;
				} catch (Exception e) {
				}
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
							Toast.LENGTH_SHORT).show();
				} else if (altUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							UriUtils.toDisplayString(altUri)),
							Toast.LENGTH_SHORT).show();
					lastUri = url;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUri = url;
				return true;
			}
			
	    	// This asset URL loads in the WebView without being recorded in lastUri.
	    	if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
	    	
			// A move to about:blank replays the last handled URI. Special schemes go back through
			// handleUrlLoading, so "tel:123" reopens the dialer, while anything else is loaded
			// into the WebView again.
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri replayUri = Uri.parse(lastUri);
				boolean handled = false;
				if (replayUri != null) {
					String lastScheme = replayUri.getScheme();
					if ("andromo".equals(lastScheme)
							|| "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme)
							|| "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme)
							|| "smsto".equals(lastScheme)) {
						handled = true;
					}
				}
				if (handled) {
					handleUrlLoading(view, replayUri);
				} else {
					view.loadUrl(lastUri);
				}
				return true;
			}
			
			// Ordinary URLs are recorded and left for the WebView to load.
			lastUri = url;
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state, removes the spinner and flushes cookies to storage.
			pageLoading = false;
			if (refreshItem != null) {
				refreshItem.setActionView(null);
			}
            CookieSyncManager.getInstance().sync();
            // After the blank error page, history is cleared so canGoBack is false and Back leaves
            // the activity instead of returning to a page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so lastUrl still names the page that failed.
			if (!url.equals("about:blank")) {
				lastUrl = url;
			}
			pageLoading = true;
			updateRefreshItem();
		}

		/**
		 * The older callback reports errors for the main page only and hands them to
		 * handleLoadError.
		 */
		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, final String failingUri) {
			handleLoadError(view, failingUri);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			final String failingUri = request.getUrl().toString();
			handleLoadError(view, failingUri);
		}
		
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// After the renderer dies, the WebView is destroyed and the field set to null, and
			// returning true tells the framework the app handled it rather than letting the app
			// crash.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlLoading(view, request.getUrl());
		}
				
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// A null or empty URL is consumed and recorded, so nothing is loaded.
			if (urlString == null || urlString.equals("")) {
				lastUri = urlString;
				return true;
			}
			Uri uri = Uri.parse(urlString);
			return handleUrlLoading(view, uri);
		}
	}

	/**
	 * Shows a progress spinner in place of the refresh icon; onPageFinished clears it by setting
	 * the action view back to null.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			refreshItem.setActionView(new android.widget.ProgressBar(Html40500.this));
		}
	}
	
	@Override
	protected void setContentView() {
		// The layout must contain the webView1 and contentAdLayout views that onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
