/*
 * Shows HTML pages, usually ones bundled in the app's asset folder, in a WebView screen and sends
 * links with non-web schemes to other apps. onCreate sets up the WebView, installs the inner
 * ChromeClient and WebClient, and picks the first page: a navigation extra joined to the asset
 * prefix, else saved state, else a string resource. WebClient records currentUrl and lastUrl as
 * pages start and links are followed; the refresh item, the error dialog's retry and the
 * about:blank reload path read them back. A geolocation prompt keeps its callback in geoCallback
 * and geoOrigin until a dialog or onRequestPermissionsResult answers it.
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

public class Html40498 extends AndromoActivity {
	/**
	 * Set in onCreate and set to null when the render process dies, so the methods that touch it
	 * later check for null first.
	 */
	WebView webView;
    /**
     * URL of the last page that started loading, ignoring about:blank; refresh and the error
     * dialog's retry reload it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the load-error dialog is only shown while this holds.
     */
    private boolean resumed;
    /**
     * Stays null until onCreateOptionsMenu runs, so refreshMenuItem and onPageFinished check it
     * before use.
     */
    MenuItem refreshItem;
	/**
	 * -1 means no theme resolved yet; onCreate resolves it once.
	 */
	int themeId = -1;
    private int pendingValue = -1;
    /**
     * While false, sms and smsto links go to launchExternalIntent, and the handleUrl branch that
     * sends non-web links to an external handler is not reached.
     */
    private boolean useExternalHandler = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu created during a load can show the
     * spinner straight away.
     */
    private boolean loading = false;
    /**
     * While false, onCreate does not turn on WebView geolocation and ChromeClient denies every
     * location prompt at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Fine and coarse location are always requested together, and both must be granted.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    private static final int REQUEST_GEO_PERMISSION = 1;
    /**
     * Holds a pending location prompt until it is answered; a new prompt replaces any callback
     * still stored.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    
    private static boolean isWithinAssetFolder( String url ) {
    	String path = Uri.parse( url ).getPath();
    	if ( path==null ) {
    		return false;
    	}
    	for ( String segment : path.split( "[/\\\\]" ) ) {
    		if ( "..".equals( segment.trim() ) ) {
    			return false;
    		}
    	}
    	return true;
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it through reflection; if the
     * lookup or the call fails, the failure is ignored and nothing happens.
     */
    private void callWebViewMethod( String methodName ) {
    	if ( this.webView==null ) {
    		return;
    	}
    	
    	try {
			Method m = WebView.class.getMethod( methodName );
			m.invoke( this.webView);
		} catch (NoSuchMethodException e) {
			return;
		} catch (IllegalAccessException e) {
			return;
		} catch (InvocationTargetException e) {
			return;
		}
    }
    
    /**
     * Replaces the refresh icon with a spinning ProgressBar; onPageFinished puts the icon back by
     * clearing the action view.
     */
    protected final void refreshMenuItem() {
    	if (this.refreshItem!=null) {
            this.refreshItem.setActionView(new android.widget.ProgressBar(Html40498.this));
    	}
    }

    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString( R.string.Html40498_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics() {  
    	return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
    
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override
	protected boolean isParentReachable() {
    	return parentChecker.isReachable( this, "material" );
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity() {
    	return false;
    }
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		super.setContentView(R.layout.webview_main);
	}

	
	
	/**
	 * Handles storage-quota and geolocation requests from page scripts.
	 */
	final class ChromeClient extends WebChromeClient {	
		  @Override
		  public void onExceededDatabaseQuota(String url, String dbName, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){
		      // Grants twice the estimated size each time the quota runs out, e.g. an estimate of
		      // 5 MB gives a 10 MB quota.
		      quotaUpdater.updateQuota(estimatedSize * 2);
		  }
		  
		  @Override
		  public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			  if (!geolocationEnabled) {
				  callback.invoke(origin, false, false);
				  return;
			  }
			  // Geolocation is granted only when both fine and coarse permissions are already
			  // held.
			  boolean grantedAllPermissions = ActivityCompat.checkSelfPermission(Html40498.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					  ActivityCompat.checkSelfPermission(Html40498.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			  if (!grantedAllPermissions) {
				  // Stored so the answer can be given later from the dialog or from
				  // onRequestPermissionsResult.
				  geoCallback = callback;
				  geoOrigin = origin;
				  // If a rationale should be shown, a dialog explains the request: OK asks for the
				  // permissions, while Cancel or backing out denies the prompt.
				  if (ActivityCompat.shouldShowRequestPermissionRationale(Html40498.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						  ActivityCompat.shouldShowRequestPermissionRationale(Html40498.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					  String explanation = getString(R.string.location_permission_request);
					  AlertDialog.Builder builder = new AlertDialog.Builder(Html40498.this);
					  DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						  @Override
						  public void onClick(DialogInterface dialog, int which) {
							  switch (which) {
								  case DialogInterface.BUTTON_NEGATIVE:
									  geoCallback.invoke(geoOrigin, false, false);
									  break;
								  case DialogInterface.BUTTON_POSITIVE:
									  ActivityCompat.requestPermissions(Html40498.this, locationPermissions, REQUEST_GEO_PERMISSION);
									  break;
							  }
						  }
					  };
					  DialogInterface.OnCancelListener listenerForCancel = new DialogInterface.OnCancelListener() {
						  @Override
						  public void onCancel(DialogInterface dialog) {
							  geoCallback.invoke(geoOrigin, false, false);
						  }
					  };
					  builder.setMessage(explanation)
				         .setPositiveButton(android.R.string.ok, listener)
				         .setNegativeButton(android.R.string.cancel, listener)
				         .setOnCancelListener(listenerForCancel)
				   	     .create()
					     .show();
					  // Return here so the permission request waits for the user to press OK.
					  return;
				  } else {
					  // With no rationale needed, permissions are requested at once and
					  // onRequestPermissionsResult answers the stored callback.
					  ActivityCompat.requestPermissions(Html40498.this, locationPermissions, REQUEST_GEO_PERMISSION);
				  }
			  } else {
				  // The false retain flag means the grant is not remembered, so the page is asked
				  // again on its next request.
				  callback.invoke(origin, true, false);
			  }
		  }
	}

	final class WebClient extends WebViewClient {
    	/**
    	 * Starts empty and records the target of the last link handled; an about:blank navigation
    	 * reloads it or sends it out again.
    	 */
    	String lastUrl = "";
    	
    	@Override
        public void onLoadResource(WebView view, String url) {
    	}
		
	    @Override
	    public void onPageStarted (WebView view, String url, Bitmap favicon) {   
	    	// about:blank is skipped so currentUrl keeps the page that failed after the blank
	    	// placeholder replaces it.
	    	if ( !url.equals( "about:blank" ) ) {
	    		currentUrl = url;
	    	}
	    	
	    	loading = true;
	    	refreshMenuItem();
	    }
	    
	    @Override
	    public void onPageFinished (WebView view, String url) {
	    	loading = false;
	    	if (refreshItem != null) {
	    		refreshItem.setActionView(null);
	    	}
	        // Writes cookies to storage after each finished page.
	        CookieSyncManager.getInstance().sync();	        
	        
	    	if ( url.equals( "about:blank" ) ) {
	    		// Once the blank placeholder has loaded, the back/forward list is cleared, so the
	    		// back key no longer steps through WebView history.
	    		view.clearHistory();
	    	}	        
	    }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
            showLoadErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Called for any failed request, not only the main page; showLoadErrorDialog acts only
            // when the URL matches currentUrl.
            showLoadErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the dead WebView and drops the reference; returning true reports the crash
            // as handled so the app process is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        private void showLoadErrorDialog(final WebView view, final String failingUrl) {
            // Only a failure of the current page is handled: it is replaced with about:blank, and
            // a dialog is built only while the activity is resumed and not finishing.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !Html40498.this.isFinishing()) {
                    AlertDialog.Builder b = new AlertDialog.Builder(Html40498.this);
                    b.setTitle("No Internet connection");
                    b.setMessage("Please check your connection and try again.");
                    b.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which)
                        {
                            if (currentUrl != null) {
                                // currentUrl still holds the failed URL, because onPageStarted
                                // ignored the blank placeholder.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which)
                        {
                            d.dismiss();
                        }
                    });
                    AlertDialog dialog = b.create();
                    dialog.show();
                }
            }
        }

        /**
         * Records lastUrl before launching, so a failed launch can still be repeated from
         * about:blank. Any exception shows the given message unless it is 0, then returns false;
         * callers ignore the result.
         */
        private boolean startIntentOrToast(String action, Uri uri, int errorMessage) {
	    	lastUrl = uri.toString();
	    	try {
    	    	Intent intent = new Intent(action, uri);
    	    	Html40498.this.startActivity(intent);
    	    	return true;
	    	} catch (Exception e) {
   	    		if (errorMessage!=0) {
   	    			Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
   	    		}
   	    		return false;
	    	}
    	}
		
	    @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    // A null or empty URL is recorded and swallowed, so the WebView loads nothing.
		    if ( url != null && !url.equals("") ) {
			    Uri uri = Uri.parse(url);
			    return handleUrl(view, uri);
		    } else {
				lastUrl = url;
				return true;
		    }
        }

        /**
         * Newer overload that sends the request's URI to the same handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return this.handleUrl(view, uri);
		}

		/**
		 * Returns true when the link was handled here and false to let the WebView load it. Checks
		 * run in order and the first match wins, so app URIs and tel links are caught before the
		 * scheme and external-handler checks.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isAppUri(uri)) {
				if (!IntentUtils.openUri(Html40498.this, uri)) {
					String msg = getString(R.string.failed_to_open_url,
							UriUtils.toDisplayString(uri));
					Toast.makeText(getApplicationContext(), msg,
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Rebuilds a phone URI from the number and opens the dialer with ACTION_DIAL,
				// which does not place the call.
				uri = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432);

				this.startIntentOrToast(Intent.ACTION_DIAL, uri, R.string.dialer_not_available );
				return true;
			} else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				uri = IntentFactory.buildUri(uri, 5432);

				this.launchExternalIntent(uri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				this.startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				this.startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				this.startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				this.startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalHandler) {
				// Web URIs stay in the WebView. Others are converted with toExternalUri and
				// opened; a missing app shows a toast but still counts as handled. Other
				// exceptions drop through to the failure messages below.
				Uri fallbackUri = null;
				String fallbackUrl = null;

				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}

					fallbackUri = IntentFactory.toExternalUri(uri);
					fallbackUrl = fallbackUri.toString();

					try {
						try {
							IntentUtils.openUrl(view.getContext(), fallbackUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastUrl = fallbackUrl;
						return true;
					} catch (Exception e) {
						// eat
					}
				} catch (Exception e) {
					// eat
				}

				String msg;

				if (UriUtils.isWebUri(uri)) {
					msg = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
				} else if (fallbackUri!=null)  {
					msg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri));

					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					lastUrl = fallbackUrl;
					return true;
				} else {
					msg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
				}

				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

				lastUrl = url;
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// A request for about:blank means reload the last link. Schemes that launch other
				// apps go back through handleUrl, e.g. a lastUrl of a tel link opens the dialer
				// again; anything else is loaded into the WebView. Returning true keeps the blank
				// page out of history.
				Uri reloadUri = Uri.parse(lastUrl);

				if (reloadUri!=null) {
					String lastScheme = reloadUri.getScheme();

					if ("andromo".equals(lastScheme) ||
						"tel".equals(lastScheme) ||
						"mailto".equals(lastScheme) ||
						"geo".equals(lastScheme) ||
						"market".equals(lastScheme) ||
						"vnd.youtube".equals(lastScheme) ||
						"sms".equals(lastScheme) ||
						"smsto".equals(lastScheme)) {

						// trigger intent
						this.handleUrl(view, reloadUri);
					} else {
						view.loadUrl(lastUrl);
					}
				} else {
					view.loadUrl(lastUrl);
				}

				// keep "about:blank" out of the history
				return true;
			} else {
				// Ordinary links load in the WebView and become the URL to reload.
				lastUrl = url;
				return false;
			}
		}

		/**
		 * Records the link, builds the intent for the scheme and starts it; any failure shows a
		 * toast. handleUrl returns true either way.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme) {
			String url = uri.toString();

			lastUrl = url;

			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);

				Html40498.this.startActivity(intent);

				return true;

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        	return super.shouldInterceptRequest(view, url);
        }
    }
    
	// --- other listeners ---

	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}
    
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
    	// The menu may be built after a page has started loading, so the loading flag restores the
    	// spinner.
    	this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    	this.refreshItem = menu.findItem(R.id.refresh);
    	
    	if (this.loading) {
    		this.refreshMenuItem();
    	}
    	
		return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
    	LinearLayout contentAdLayout = (LinearLayout)this.findViewById( R.id.contentAdLayout );
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
    	super.onDestroy();
    }

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event) {
		// The back key steps through WebView history first; only when there is no history or no
		// WebView does the activity handle it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack() ) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown( keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	int id = item.getItemId();
        // Refresh loads currentUrl instead of calling reload(), so after an error swaps in
        // about:blank it returns to the failed page; reload() is used only if no page has started.
        // The item counts as handled even with no WebView.
        if (id==R.id.refresh) {
        	if (webView!=null) {
        		if (this.currentUrl!=null) {
        			webView.loadUrl(this.currentUrl);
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
        // Pauses the WebView and stops cookie syncing while the activity is in the background;
        // resumed turns false so no error dialog opens.
        callWebViewMethod( "onPause" );
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers only a matching request that still has a stored callback. An empty result array,
        // as when the request is interrupted, counts as a denial, as does any denied entry, e.g.
        // {GRANTED, DENIED} gives false. The stored fields are then cleared so the callback is
        // answered only once.
        boolean granted = true;
    	if (requestCode == REQUEST_GEO_PERMISSION && geoCallback != null && geoOrigin != null) {
    		if (grantResults.length > 0) {
    			for (int result : grantResults) {
    				if (result != PackageManager.PERMISSION_GRANTED) {
    					granted = false;
    					break;
    				}
    			}
    		} else {
    			granted = false;
    		}
    		geoCallback.invoke(geoOrigin, granted, false);
    		geoCallback = null;
    		geoOrigin = null;
    	} else {
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
    }
    
    @Override
	public void onResume() {
    	super.onResume();
        // Reverses onPause: the WebView resumes, cookie syncing starts again, and error dialogs
        // are allowed.
        callWebViewMethod( "onResume" );
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }
    
    @Override
	public void onSaveInstanceState (Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if ( this.webView!=null ) {
    		// Saves WebView history into the bundle; onCreate restores it only when no valid page
    		// extra was given.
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

    @SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeId==-1) {
        	themeId = ThemeResolver.resolve(this);
        }

        this.setToolbarTitle(R.string.Html40498_activity_title);
        
        // --- Load the web view ---
        CookieSyncManager.createInstance(this);
    	this.webView = (WebView)findViewById(R.id.webView1);
    	webView.setWebChromeClient(new ChromeClient());
    	if (geolocationEnabled) {
	    	webView.getSettings().setGeolocationEnabled(true);
    	}
    	webView.setWebViewClient(new WebClient());
    	webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Puts the WebView database under the app's private databases directory.
        webView.getSettings().setDatabasePath( "/data/data/" + this.getPackageName() + "/databases/" );
        
        webView.getSettings().setDomStorageEnabled(true);
	    CookieManager.getInstance().setAcceptCookie(true);
	    CookieManager.getInstance();
	    CookieManager.setAcceptFileSchemeCookies(true);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and later, mixed HTTP/HTTPS content loads in compatibility mode and
			// third-party cookies are accepted.
			webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
        // One flag drives all five zoom and viewport settings; on-screen zoom buttons stay hidden,
        // so zoom is by pinch only.
        boolean flag = zoomEnabled;
        webView.getSettings().setBuiltInZoomControls( flag );
        webView.getSettings().setDisplayZoomControls( false );
        webView.getSettings().setSupportZoom( flag );
        webView.getSettings().setLoadWithOverviewMode( flag );
        webView.getSettings().setUseWideViewPort( flag );
        
        webView.setDownloadListener( new DownloadListener() {
        	  @Override
        	  public void onDownloadStart(String url, String agent, String fileName, String mime, long size) {
              	  // Downloads are passed to an app that can view the URL with its MIME type; if
              	  // none exists, the URL is opened through IntentUtils instead.
              	  Intent i = new Intent( Intent.ACTION_VIEW );
          	  	  i.setDataAndType( Uri.parse( url ), mime );
          	  	  
          	  	  try {
          	  		  startActivity( i );
          	  	  } catch (android.content.ActivityNotFoundException e) {
          	  		  IntentUtils.openUrl( webView.getContext(), url );
          	  	  }
        	  }
        } );
        
        String s = "";
        // Handle page parameter
        Intent intent = this.getIntent();
        if ( intent!=null ) {
        	s = intent.getStringExtra( "com.ElraRia.NAVIGATION_PAGE" );
        }
        String u = null;
        if ( (s!=null) && !s.equals( "" ) ) {
	        u = "file:///android_asset/Html40498" + s;
	        if ( !isWithinAssetFolder( u ) ) {
	        	u = null;
	        }
        }
        if ( u!=null ) {
	        webView.loadUrl( u );
        } else {
	        // Saved state is restored only when there is no usable page extra; a fresh start loads
	        // the URL from the string resource.
	        if (savedInstanceState!=null ) {
	        	webView.restoreState(savedInstanceState);
	        } else {
	        	// Handle full page parameter
	        	webView.loadUrl(getString( R.string.Html40498_webview_content ) );
	        }
        }
        
    	// Loads a content ad into the layout below the WebView.
    	LinearLayout contentAdLayout = (LinearLayout)this.findViewById( R.id.contentAdLayout );
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }
}
