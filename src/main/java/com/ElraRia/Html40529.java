/*
 * Shows HTML pages in a WebView and decides, link by link, whether each one loads in the view or
 * goes out to another app through an Intent. onCreate sets up the WebView with AppWebViewClient
 * and AppChromeClient. It then loads the first page from an intent extra, from saved state, or
 * from a string resource. AppWebViewClient.handleUrl routes each URI by its scheme and keeps
 * lastUrl and the activity's currentUrl up to date, so a blank page or a failed load can return to
 * the real page. A geolocation prompt stores its callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it for request code 1. The lifecycle methods pause and resume
 * the WebView and cookie syncing, and set isResumed, which controls whether the error dialog may
 * appear.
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

public class Html40529 extends AndromoActivity  {
    

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40529_activity_title);
    }

    /**
     * -1 means no theme has been resolved yet; onCreate fills it in only while it still holds -1.
     */
    int themeId = -1;
    private int selectedIndex = -1;
    /**
     * When true, handleUrl lets web URIs load in the view and sends every other URI through
     * IntentFactory.toExternalUri to another app; it also makes sms/smsto skip their own branch.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can bring the
     * spinner back if the menu is built during a load.
     */
    private boolean isLoading = false;
    /**
     * Controls both the WebView geolocation setting and the chrome client prompt; while it is
     * false, every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Set to null by onRenderProcessGone, which is why the code that uses it checks for null
     * first.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so the spinner methods do nothing before then.
     */
    MenuItem refreshItem;
    
    /**
     * Calls the named no-argument public WebView method through reflection; it does nothing when
     * the view is gone, and it ignores a missing or failing method without reporting it.
     */
    private void invokeWebViewMethod(final String methodName)
    {
    	if (webView == null) {
    		return;
    	}
    	
        try {
            WebView.class.getMethod(methodName).invoke(webView);
        }catch (NoSuchMethodException ex) {}
        catch (IllegalAccessException ex) {}
        catch (InvocationTargetException ex) {}
    }

    /**
     * Makes the navigation decisions; lastUrl remembers the last URI it handled so that an
     * about:blank load can be turned back to it.
     */
    final class AppWebViewClient extends WebViewClient {
        
    	String lastUrl = "";
    	
    	/**
    	 * Any exception from starting the activity, such as no matching app, shows the given
    	 * message unless its id is 0, and returns false; the callers ignore the result and report
    	 * the URI as handled.
    	 */
    	private boolean startIntentOrToast(final String action, final Uri uri, final int noAppMessageResId) {
        	lastUrl = uri.toString();
        	final Intent intent;
        	try {
        		intent = new Intent(action, uri);
        		startActivity(intent);
        		return true;
            } catch (Exception ex) {
            	if (noAppMessageResId != 0) {
            		Toast.makeText(getApplicationContext(), noAppMessageResId, Toast.LENGTH_SHORT).show();
            	}
            	return false;
            }
        }
        
        /**
         * Like startIntentOrToast, but the Intent comes from IntentUtils.createIntent with the
         * scheme, and a failure always shows the generic no-app message.
         */
        private boolean launchExternalIntent(final Uri uri, final String scheme) {
        	lastUrl = uri.toString();
        	try {
        		final Intent intent = IntentUtils.createIntent(uri, scheme);
        		startActivity(intent);
        		return true;
            } catch (Exception ex) {
            	Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            	return false;
            }
        }
        
        
        /**
         * Returns true when it has dealt with the URI itself and the WebView must not load it, and
         * false to let the view load it. The checks run in a fixed order: app URIs first, then the
         * fixed schemes, then the openExternally branch, then the special URL strings.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
        	// Hand special schemes over to external apps
        	
        	final String scheme = uri.getScheme();
        	final String uriString = uri.toString();
        	
        	// App URIs count as handled even when opening fails; the user sees a toast and lastUrl
        	// still records the URI.
        	if (UriUtils.isAppUri(uri)) {
    			boolean opened = IntentUtils.openUri(Html40529.this, uri);
        		if (!opened) {
        			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        		}
    			lastUrl = uri.toString();
    			return true;
        	}
        	
        	// The number is taken out of the URI and rebuilt. ACTION_DIAL only opens the dialer
        	// with the number filled in and does not place the call.
        	if ("tel".equals(scheme)) {
        		// Phone dialer
        		final Uri dialUri = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432);
        		startIntentOrToast(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
        		return true;
        	}
        	// While openExternally is true, sms links skip this branch and reach the generic
        	// external-open block below.
        	if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				final Uri smsUri = IntentFactory.buildUri(uri, 5432);
				launchExternalIntent(smsUri, scheme);
				return true;
			}
        	if ("mailto".equals(scheme)) {
        		// Email intent
        		final Uri mailToUri = IntentFactory.buildUri(uri, 5418);
        		startIntentOrToast(Intent.ACTION_VIEW, mailToUri, R.string.no_email_clients_configured);
        		return true;
        	}
        	if ("geo".equals(scheme)) {
        		// Map Intent
        		final Uri geoUri = IntentFactory.buildUri(uri, 5418);
        		startIntentOrToast(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
        		return true;
        	}
        	if ("market".equals(scheme)) {
        		// App in Google Play
        		final Uri marketUri = IntentFactory.buildUri(uri, 5432);
        		startIntentOrToast(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
        		return true;
        	}
        	if ("vnd.youtube".equals(scheme)) {
        		// YouTube
        		final Uri youTubeUri = IntentFactory.buildUri(uri, 5383);
        		startIntentOrToast(Intent.ACTION_VIEW, youTubeUri, R.string.no_app_found_to_open_url);
        		return true;
        	}
        	
        	// Web URIs still load in the view. Any other URI is converted and opened; an
        	// ActivityNotFoundException only shows a toast and still counts as handled, while
        	// other exceptions fall through to the failure report.
        	if (openExternally) {
				Uri newUri = null;
				String newUriString = null;
				try {
            		if (UriUtils.isWebUri(uri)) {
            			lastUrl = uriString;
            			return false;
            		}
            		
					newUri = IntentFactory.toExternalUri(uri);
					newUriString = newUri.toString();
					try {
    					IntentUtils.openUrl(view.getContext(), newUriString);
    				} catch (ActivityNotFoundException ex) {
    					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    				}
	        		
	        		lastUrl = newUriString;
	            	return true;
				} catch (Exception ex) {
				}
				
				// Opening failed, so report it
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = uriString;
				}
				else if (newUri != null) {
					// The conversion worked but opening failed, so both the message and lastUrl
					// use the converted URI.
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
					lastUrl = newUriString;
				}
				else {
					// The conversion itself failed, so the report falls back to the original URI.
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = uriString;
				}
            	// Always handled here, so the WebView never loads a URI this branch could not open
            	// externally.
            	return true;
        	}        	
        	
        	// This exact URL always loads in the view. It is checked before the about:blank case
        	// below.
        	if ("file:///android_asset/webkit/".equals(uriString)) {
        		return false;
        	}
        	
        	// A blank page is redirected instead of shown. If lastUrl used an external scheme,
        	// such as "mailto:x@y", that URI goes through handleUrl again and reopens the email
        	// app; otherwise the view reloads lastUrl.
        	if ("about:blank".equalsIgnoreCase(uriString)) {
        		
        		// Check last URL and common schemes
        		Uri lastUri = Uri.parse(lastUrl);
        		
        		boolean navigateToLast = false;
        		
        		if (lastUri != null) {
        			final String lastScheme = lastUri.getScheme();
        			navigateToLast = "andromo".equals(lastScheme) || "tel".equals(lastScheme) ||
        	        		"mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
        	        		"market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
        	        		"sms".equals(lastScheme) || "smsto".equals(lastScheme);
        		}
        		
        		if (navigateToLast) {
        			handleUrl(view, lastUri);
        			return true;
        		}
        		else {
	        		// Otherwise go back to the last URL
	        		view.loadUrl(lastUrl);
	        		return true;
        		}
        	}
        	
        	// An ordinary URI is remembered and left for the WebView to load.
        	lastUrl = uriString;
        	return false;
        }
        
        @SuppressWarnings("deprecation")
		@Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

            // A null or empty URL is handled here and never loaded; lastUrl takes that value.
            if (url == null || url.equals("")) {
            	lastUrl = url;
            	return true;
            }
            
            final Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * The request-based callback on newer APIs; both overloads end in handleUrl, so the
         * routing is the same.
         */
        @TargetApi(Build.VERSION_CODES.N)
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
    
        	// about:blank is not recorded, so currentUrl keeps the real page for refresh, retry
        	// and the error match.
        	if (!url.equals("about:blank")) {
        		currentUrl = url;
        	}
        	
            // Shows the spinner on the refresh item, if the menu already exists.
            isLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the action view puts back the item's normal icon, ending the spinner that
            // onPageStarted started.
            isLoading = false;
            
            if (refreshItem != null) {
            	refreshItem.setActionView(null);
        	}
            // Writes the session's cookies to storage through the CookieSyncManager created in
            // onCreate.
            CookieSyncManager.getInstance().sync();
        	
			// Clearing history after a blank page stops Back from returning to the failed page or
			// to the blank page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	// The older error callback passes the failing URL directly.
        	handleLoadError(view, failingUrl);
        }
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        	error.getErrorCode();
        	// The request-based callback also fires for subresources; handleLoadError ignores them
        	// because it only acts on the page URL.
        	handleLoadError(view, request.getUrl().toString());
        }
        
        /**
         * Acts only when the main page (currentUrl) failed. It replaces the error page with
         * about:blank and, only while the activity is resumed and not finishing, offers Retry.
         */
        private void handleLoadError(final WebView view, final String failingUrl) {
        	if (currentUrl != null && currentUrl.equals(failingUrl)) {
        		view.loadUrl("about:blank");
        		
        		if (isResumed && !isFinishing()) {
	        		android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(Html40529.this);
	        		dlg.setTitle("No Internet connection");
	        		dlg.setMessage("Please check your connection and try again.");
	        		dlg.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
	        			public void onClick(final DialogInterface dialog, int which) {
	        				// Retry loads currentUrl, which onPageStarted left at the failed page
	        				// because it never records about:blank.
	        				if (currentUrl != null) {
	        					view.loadUrl(currentUrl);
	        				}
	        			}
	        		});
	        		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    	            public void onClick(DialogInterface dialog, int which) {
	    	                dialog.dismiss();
	    	            }
	    	        });
	        		dlg.create().show();
        		}
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        	
        }
        
        /**
         * Destroys the activity's WebView and clears the field, so later calls that check for null
         * skip it. Returning true tells the system the crash was handled, so the app process is
         * not ended.
         */
        @Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        	// Drop the dead WebView and report the crash as handled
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
    }
    
    /**
     * The last page started other than about:blank; refresh, retry and the error match all read
     * it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while it is set.
     */
    private boolean isResumed;
    /**
     * The prompt callback and its origin are kept across the permission request, then answered and
     * cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

    final class AppChromeClient extends WebChromeClient {

    	
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Doubles the size the page asked for; an estimate of 5 MB becomes a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
            	// Check permissions before just using default callback
            	final int fine = android.support.v4.content.ContextCompat.checkSelfPermission(Html40529.this, Manifest.permission.ACCESS_FINE_LOCATION);
            	final int coarse = android.support.v4.content.ContextCompat.checkSelfPermission(Html40529.this, Manifest.permission.ACCESS_COARSE_LOCATION);
            	// Location counts as granted only when both fine and coarse permission are held.
            	final boolean hasLocation = fine == PackageManager.PERMISSION_GRANTED && coarse == PackageManager.PERMISSION_GRANTED;
            	
            	if (!hasLocation) {
            		// Save callback so we can call it later after
            		// a permission request
            		geoCallback = callback;
            		geoOrigin = origin;
            		
            		// If the system says a reason should be shown for either permission, the
            		// dialog explains why before requesting; otherwise the request goes out
            		// directly.
            		if (ActivityCompat.shouldShowRequestPermissionRationale(Html40529.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
            				ActivityCompat.shouldShowRequestPermissionRationale(Html40529.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            			// Explain why location is needed before asking
            			final String msg = getString(R.string.location_permission_request);
            			final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(final DialogInterface dlg, int which) {
    							// OK requests the permissions with code 1, which
    							// onRequestPermissionsResult matches; Cancel denies the stored
    							// origin straight away.
    							switch (which) {
    							case DialogInterface.BUTTON_POSITIVE:
    								// User clicked OK
    								ActivityCompat.requestPermissions(Html40529.this, locationPermissions, 1);
    								break;
    							case DialogInterface.BUTTON_NEGATIVE:
    								// User clicked Cancel
    								geoCallback.invoke(geoOrigin, false, false);
    								break;
    							}
    						}
    					};
            			
            			new android.support.v7.app.AlertDialog.Builder(Html40529.this)
    				.setMessage(msg)
    				.setPositiveButton(android.R.string.ok, buttonListener)
    				.setNegativeButton(android.R.string.cancel, buttonListener)
    				.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
    						// Dismissed without a choice, so deny the request
    						geoCallback.invoke(geoOrigin, false, false);
						}
    				})
    				.create()
    				.show();
            		}
            		else {
            			// Ask for the permissions directly
            			ActivityCompat.requestPermissions(Html40529.this, locationPermissions, 1);
            		}
            	}
            	else {
            		// Already granted, so the origin is allowed; passing false for retain means
            		// the grant is not stored, so the next prompt is decided afresh.
            		callback.invoke(origin, true, false);
            	}
            }
            else { callback.invoke(origin, false, false); }
        }
    }

    
    /**
     * Swaps the refresh item's view for an indeterminate ProgressBar; onPageFinished clears it.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
        	refreshItem.setActionView(new android.widget.ProgressBar(Html40529.this));
        }
    }

    /**
     * Both clients are attached before any loadUrl, so the first navigation already goes through
     * handleUrl and the error handling.
     */
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (themeId == -1)
        {
            themeId = ThemeResolver.resolve(this);
        }
        
        setToolbarTitle(R.string.Html40529_activity_title);        
        
        // Creates the CookieSyncManager instance that onResume, onPause and onPageFinished get
        // through getInstance.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView)findViewById(R.id.webView1);
        final WebView mWebView = webView;

        webView.setWebChromeClient(new AppChromeClient());
        
        if (geolocationEnabled) {
      	    mWebView.getSettings().setGeolocationEnabled(true);
        }
        mWebView.setWebViewClient(new AppWebViewClient());

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setLightTouchEnabled(true);

        mWebView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under the app's own data directory, built from the package
        // name.
        mWebView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        mWebView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // On Lollipop and later, mixed content is allowed in compatibility mode and third-party
        // cookies are accepted for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            // Turns plugins on when the API level is above ECLAIR_MR1.
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        mWebView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Built-in zoom stays available, but the on-screen zoom buttons are hidden, so only pinch
        // zoom is left.
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setSupportZoom(zoomEnabled);
        mWebView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        mWebView.getSettings().setUseWideViewPort(zoomEnabled);
        
      mWebView.setDownloadListener(new DownloadListener() {
	          
	      	@Override
	          public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
	                  long contentLength) {
	          	// A download is handed to a viewer app for its MIME type; if none matches, the URL
	          	// is passed to IntentUtils.openUrl instead.
	          	Intent i = new Intent(Intent.ACTION_VIEW);
	              i.setDataAndType(Uri.parse(url), mimetype);
	              try {
	              	startActivity(i);	
	              } catch (ActivityNotFoundException ex) {
					// Couldn't open the download link properly, so try asking to open it another way
					IntentUtils.openUrl(webView.getContext(), url);
				}
	      }
	  });
      
        String url = "";
        
        final Intent activityIntent = getIntent();
        if (activityIntent != null) {
        	// getStringExtra can return null; the check below treats null the same as empty.
        	url = activityIntent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");	
        }
        if (url != null && !url.equals("")) {
        	url = "file:///android_asset/Html40529" + url;
        	mWebView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            // Restores the history and page that onSaveInstanceState stored.
            mWebView.restoreState(savedInstanceState);
        } else {
            // With no extra and no saved state, the start URL comes from a string resource.
            mWebView.loadUrl(getString(R.string.Html40529_webview_content));
        }

        

        // Load ads using the AdLoader
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public void onStart() {
        super.onStart();
    }

    public void onResume() {
        super.onResume();
        // Pauses and resumes the WebView together with the activity, through the reflective
        // helper.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Skipped when the WebView was destroyed after a render crash, so nothing is saved in
            // that case.
            webView.saveState(outState);
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onStop() {
        super.onStop();
    }

    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back moves through the WebView's history first and leaves the activity only when there
        // is nowhere left to go.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page is already loading when the menu is built, the spinner starts now, because
        // onPageStarted ran while refreshItem was still null.
        refreshItem = menu.findItem(R.id.refresh);
        if (isLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:
            	if (webView != null) {
	            	if (currentUrl != null) {
	            		// Loading currentUrl again, rather than calling reload, returns to the
	            		// real page after an error has left about:blank showing.
	            		webView.loadUrl(currentUrl);
	            	}
	            	else {
	            		webView.reload();
	            	}
            	}
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void setContentView() {
    	setContentView(R.layout.webview_main);
    }
    
    @Override
	public void onDelayedAdLoad() {
    	// Runs the base delayed ad load, then loads the content ad into the same layout that
    	// onCreate uses.
    	super.onDelayedAdLoad();
    	
    	// Load ads using the AdLoader
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
    
    @TargetApi(Build.VERSION_CODES.M) 
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Only a code-1 result with a pending prompt answers geolocation; every other result goes
    	// to the base class.
    	final boolean isGeolocationFlow = requestCode == 1 && geoCallback != null && geoOrigin != null;
    	if (isGeolocationFlow) {
    		// Check results
    		boolean granted = false;
    		int numResults = grantResults.length;
    		// An empty result array, from an interrupted request, counts as denied; [GRANTED,
    		// DENIED] also gives false, because every entry must be granted.
    		if (numResults > 0) {
    			granted = true;
    			for (int res : grantResults) {
    				if (res != PackageManager.PERMISSION_GRANTED) {
    					granted = false;
    					break;
    				}
    			}
    		}
    		// The stored prompt is answered once and then cleared, so a later result cannot answer
    		// it again.
    		geoCallback.invoke(geoOrigin, granted, false);
    		geoCallback = null;
    		geoOrigin = null;
    	}
    	else {
    		// Continue with permission handling normally
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
    }

    /**
     * The permission pair requested with code 1 for WebView geolocation prompts.
     */
    private static String [] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };
    
    private final static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected boolean isParentReachable() {
		// Passes the "material" argument to the shared static ParentChecker.
		return parentChecker.isReachable(this, "material");
	}
}
