/*
 * Shows bundled HTML pages or a start page from a string resource in a WebView, and decides for
 * each navigation whether it loads in the WebView or is handed to another app through an intent.
 * onCreate configures the WebView and attaches two clients. WebPageClient routes URLs, tracks page
 * start and finish for the refresh indicator and cookie sync, and reacts to load errors and
 * renderer loss. ChromeClient handles the storage quota and geolocation prompts. The activity and
 * WebPageClient share currentUrl, pageLoading and resumed, and a geolocation prompt that needs a
 * runtime permission waits in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers it.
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

public class Html40492 extends AndromoActivity {

    /**
     * A value of -1 means the theme is not resolved yet; onCreate fills it in once through
     * ThemeResolver.
     */
    int themeId = -1;
	
	WebView webView;

    MenuItem refreshItem;

    /**
     * Holds the last page started that was not about:blank. Refresh, main-page error detection and
     * the Retry button all use it, so it survives the swap to a blank page after an error.
     */
    private String currentUrl;
	
	/**
	 * True between onResume and onPause; handleLoadError shows no dialog while this is false.
	 */
	private boolean resumed;

    private int savedIndex = -1;
	
	/**
	 * When false, only the named schemes in routeUrl go to other apps, and sms/smsto go through
	 * launchExternalIntent. When true, every URL that is not a web URL is converted and opened
	 * outside, and sms/smsto fall through to that branch.
	 */
	private boolean handleExternalSchemes = false;

    /**
     * Set while a page loads, so a menu created in the middle of a load can still show the
     * progress indicator.
     */
    private boolean pageLoading = false;
    /**
     * While false, geolocation prompts are denied at once and the WebView setting is never
     * switched on.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Both permissions are requested together with request code 1, and onRequestPermissionsResult
     * matches the answer by that code.
     */
    private static final String[] locationPermissions = new String[]{
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static AndromoActivity.ParentChecker parentNavigation = new AndromoActivity.ParentChecker();
    /**
     * Keeps the WebView's geolocation callback and origin while the rationale dialog or the
     * permission request is open; onRequestPermissionsResult answers the callback and clears both
     * fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Invokes a no-argument WebView method by name through reflection,
    // silently ignoring any failure.
    private void invokeWebViewMethod(final String methodName) {
        // webView becomes null after onRenderProcessGone destroys it, so the lifecycle calls then
        // do nothing.
        if (webView == null) {
            return;
        }
        try {
            // getMethod finds only public methods, inherited ones included; if the name is absent,
            // the NoSuchMethodException is swallowed like the other failures.
            final java.lang.reflect.Method method =
                android.webkit.WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException e) {
            // Method not available, ignore
        } catch (IllegalAccessException e) {
            // Method not accessible, ignore
        } catch (InvocationTargetException e) {
            // Underlying WebView threw an exception, ignore
        }
    }

    /**
     * Decides where each navigation goes and keeps lastUrl, so a later about:blank navigation can
     * replay the last hand-off or reload.
     */
    final class WebPageClient extends WebViewClient {

        /**
         * Records the last URL that was routed or handed to another app. When about:blank is
         * navigated to, routeUrl uses it to either re-run the external hand-off or reload the
         * page.
         */
        String lastUrl = "";

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Every request passes through unchanged, so the WebView loads it itself.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer overload and the String overload both end in routeUrl, so routing
            // decisions are the same on every API level.
            return routeUrl(view, request.getUrl());
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// A null or empty URL is consumed without loading anything, and lastUrl takes that
        	// value.
        	if(url == null || url.equals("")) {
                lastUrl = url;
            	return true;
        	}
        	
        	return routeUrl(view, Uri.parse(url));
        }

        /**
         * Any exception from building or starting the intent, such as no matching activity, shows
         * a toast and returns false. lastUrl is set before the attempt, so a failed hand-off is
         * still recorded.
         */
        private boolean launchExternalIntent(final Uri uri, final String scheme) {
            try {
                lastUrl = uri.toString();
                final Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * An errorToastId of 0 means fail silently. It returns whether an activity started, but
         * routeUrl ignores this and returns true either way.
         */
        private boolean startIntentWithFallback(final String action, final Uri uri, final int errorToastId) {
            lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);

                startActivity(intent);
                return true;
            } catch (Exception ex) {
                // Show toast only if a message is provided
                if (errorToastId != 0) {
                    Toast.makeText(getApplicationContext(), errorToastId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        private boolean routeUrl(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String newUrl = uri.toString();

            // App URIs are consumed even when opening them fails; the toast reports the failure
            // and lastUrl still moves on.
            if (UriUtils.isAppUri(uri)) {
                final boolean result = IntentUtils.openUri(Html40492.this, uri);
                if (!result) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                // We handled it, no matter the result
                lastUrl = uri.toString();

                return true;
            }

            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
			
			// Handle everything if configured that way
            if (handleExternalSchemes) {
                Uri browserUri = null;
                String browserUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        // Let it load
                        lastUrl = newUrl;
                        return false;
                    }

                    browserUri = IntentFactory.toExternalUri(uri);
                    browserUrl = browserUri.toString();
                    // Only a missing activity is caught here; any other exception from openUrl
                    // reaches the outer catch.
                    try {
                        IntentUtils.openUrl(view.getContext(), browserUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = browserUrl;
                    return true;
                } catch(Exception ex) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (browserUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(browserUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = browserUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrl;
                    return true;
                }
			} else {
				// This asset URL loads without touching lastUrl, so it never becomes the restore
				// target.
				if("file:///android_asset/webkit/".equals(newUrl)) {
					// Let this URL load without handling it
					return false;
				} else if ("about:blank".equalsIgnoreCase(newUrl)) {
					// Attempt to restore the last URL
					final Uri lastUri  = Uri.parse(lastUrl);
					boolean isAppScheme = false;
					
					if(lastUri != null) {
						final String lastScheme = lastUri.getScheme();
                        // The list covers the schemes handled by name above plus one app scheme. A
                        // scheme newly routed outside the WebView must be added here too, or
                        // restoring will load it in the WebView instead.
                        if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
	                		isAppScheme = true; // The last URL uses a scheme handled outside the WebView
	                	} 
					}
										
					if(isAppScheme) {
						routeUrl(view, lastUri);
					} else {
						// Otherwise load the last URL again
						view.loadUrl(lastUrl);
					}
									
					return true;
				} else {
					// Any other URL loads normally and becomes the target for a later about:blank
					// restore.
					lastUrl = newUrl;
				}
			}

            return false;
        }
        
        @Override
        public void onLoadResource(WebView view, String url) {
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {	
            // about:blank is skipped so currentUrl keeps the real page, which Retry and refresh
            // then reload.
            if (!url.equals("about:blank"))
                currentUrl = url;

            pageLoading = true;
            // It has an effect only once the options menu exists; until then onCreateOptionsMenu
            // checks pageLoading instead.
            startRefreshAnimation();
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                // Removing the action view puts the normal refresh icon back in place of the
                // ProgressBar.
                refreshItem.setActionView(null);
            }
            // Cookies from the finished page are written to storage now rather than waiting for
            // the next periodic sync.
            CookieSyncManager.getInstance().sync();

            // Clear the location history if we completed the "about:blank" load
            if (url.equals("about:blank")) {
                // Clearing the history after the blank page means the back key in onKeyDown cannot
                // step back into the page that failed.
                view.clearHistory();
            }	
        }
        
        private void handleLoadError(final WebView view, final String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Switch to a blank page to stop loading
                view.loadUrl("about:blank");

                // Check if this activity is done
                if (!resumed || isFinishing()) {
                    return;
                }

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40492.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // currentUrl still holds the failed page here, because onPageStarted
                        // skipped the about:blank load.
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
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();

            // The failing URL is taken from the request so both onReceivedError overloads share
            // handleLoadError.
            String failingUrl = request.getUrl().toString();

            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
            // Returning true reports the renderer loss as handled, so the app process is kept
            // alive. The destroyed WebView is nulled, and the lifecycle, menu, key and state
            // methods check for null before using it; nothing here reloads a page.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
    } 

    final class ChromeClient extends WebChromeClient {
		@Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	    	// The quota is raised to twice the estimate; for example, an estimate of 5 MB gives a
	    	// quota of 10 MB.
	    	quotaUpdater.updateQuota(2 * estimatedSize);
		}

        @Override
        public void onGeolocationPermissionsShowPrompt(
            final String origin,
            final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // The last argument false means the answer is not kept, so the next request comes
                // back to this method.
                callback.invoke(origin, false, false);
                return;
            }

            if (android.support.v4.content.ContextCompat.checkSelfPermission(
                    Html40492.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(
                    Html40492.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                // The grant is not retained, so each later prompt re-checks the runtime
                // permissions here.
                callback.invoke(origin, true, false);
                return;
            }

            // The callback is parked here because the answer comes later, from
            // onRequestPermissionsResult or from the dialog below.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            final boolean shouldShowRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(
                    Html40492.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(
                    Html40492.this, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (!shouldShowRationale) {
                // With no rationale needed, the system request is made directly; its result
                // arrives in onRequestPermissionsResult with code 1.
                ActivityCompat.requestPermissions(
                    Html40492.this, locationPermissions, 1);
                return;
            }

            final String rationale = getString(R.string.location_permission_request);
            final DialogInterface.OnClickListener positiveListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Html40492.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };
            final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };
            // Both buttons share one listener that switches on the button: OK requests the
            // permissions, while Cancel or dismissing the dialog denies the pending origin.
            new android.support.v7.app.AlertDialog.Builder(Html40492.this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
        }
    }
	
	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40492_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }
        
        setToolbarTitle(R.string.Html40492_activity_title);

        // The instance must exist before onPageFinished, onResume and onPause call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);
                
		Intent intent = getIntent();
		String newUrl = "";
        if (intent != null) {
			// getStringExtra gives null when the extra is missing, and the check below treats null
			// like an empty string.
			newUrl = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }
        
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            // The WebView reports positions to pages only when this is on, and prompts then reach
            // ChromeClient.
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage is placed in the app's own databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets secure pages load some insecure subresources, and
            // third-party cookies are accepted so embedded content keeps its sessions.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    	}
        
        // zoomEnabled drives all four zoom and viewport settings together. The on-screen buttons
        // are always hidden, so zoom is by pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
            
        // A download is handed to an app that can view its MIME type; if none exists, the URL is
        // opened through IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            	Intent intent = new Intent(Intent.ACTION_VIEW);            
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                	startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });
        
		if(newUrl != null && !newUrl.equals("")) {
            // Treat this as a relative URL
            newUrl = "file:///android_asset/Html40492".concat(newUrl);
            webView.loadUrl(newUrl);
		} else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
		} else {
			// Otherwise, load this activity's WebView content.
            webView.loadUrl(getString(R.string.Html40492_webview_content));
		}

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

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
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.webview_options_menu, menu);

        // The menu can be built after a load has started, so the spinner is restored here when
        // pageLoading is already true.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.refresh) {
        	if (webView != null) {
                // Loading currentUrl rather than calling reload fetches the real page again even
                // when the WebView is showing the about:blank page left by an error.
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

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Only request code 1 with a parked callback is handled here; anything else goes to the
        // superclass.
        if (requestCode != 1 || pendingGeoCallback == null
                || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(
                requestCode, permissions, grantResults);
            return;
        }

        // Granted means at least one result and every result granted, so an empty array from an
        // interrupted request counts as a denial. For example, [GRANTED, DENIED] gives false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        // Clearing both fields makes a late or repeated result fall through to the superclass
        // instead of invoking a spent callback.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    @Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is requested again into the same layout once the delayed load fires.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
    
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The WebView calls go through reflection by name and do nothing if the WebView has been
		// destroyed. Cookie sync runs only while the activity is in the foreground.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		// This lets handleLoadError show the retry dialog again.
		resumed = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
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
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView is null after a renderer loss, and then no page state is saved.
        if (webView != null) {
            webView.saveState(outState);
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first; the activity handles it only when there is
		// nothing to go back to or the WebView is gone.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The refresh item shows a ProgressBar until onPageFinished removes it; before the menu exists
	 * this does nothing.
	 */
	protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(Html40492.this));
        }
    }
}
