/*
 * Shows a bundled HTML archive in a WebView inside a toolbar activity, loading an asset page named
 * by an intent extra, a restored WebView state, or a default URL from resources, in that order of
 * preference. ArchiveWebClient decides for each URL the WebView asks about whether the WebView
 * loads it or an intent hands it to another app, tracks the last page for the refresh item, and
 * replaces failed page loads with a blank page and a retry dialog. ArchiveChromeClient answers
 * storage quota and geolocation prompts. A geolocation prompt that needs runtime permission parks
 * its callback and origin in fields that onRequestPermissionsResult consumes under request code 1.
 * The lifecycle methods forward pause and resume to the WebView, toggle cookie syncing, and keep
 * the resumed flag that decides whether a retry dialog may appear.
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

public class Html40503 extends AndromoActivity
{
    WebView webView;
    /**
     * -1 marks the theme as not yet resolved; onCreate resolves it once.
     */
    int themeResId = -1;
    private int windowColor = -1;
    /**
     * While false, sms and smsto links go through launchUriIntent and the external-links branch of
     * handleUrlScheme is skipped; while true, those links fall into that branch instead.
     */
    private boolean externalLinks = false;
    /**
     * True between onResume and onPause; showRetryDialog checks it before building a dialog.
     */
    private boolean resumed;
    /**
     * Last non-blank URL whose load started. Refresh and Retry reload it, and both error callbacks
     * compare the failing URL against it, so a failure whose URL differs from it brings up no
     * dialog.
     */
    private String lastUrl;
	/**
	 * Set in onCreateOptionsMenu and null before that, so every use checks for null.
	 */
	MenuItem refreshItem;
    /**
     * True from onPageStarted until onPageFinished, so a menu built mid-load can start with the
     * spinner.
     */
    private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and every prompt is answered with a
	 * denial.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for built-in zoom, zoom support, overview mode and wide viewport in onCreate.
	 */
	private boolean zoomEnabled = true;
    /**
     * Requested together under request code 1, the code onRequestPermissionsResult checks.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Pending geolocation prompt, stored before a permission request and cleared once it is
     * answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Invokes a WebView lifecycle method by name, ignoring it where the platform lacks it.
    private void callWebViewMethod(String methodName) {
        // The method is looked up by name with no parameters; a missing method or one that throws
        // is swallowed, and a null WebView, as after a render crash, is skipped.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }
	
	/**
	 * Swaps the refresh icon for a progress bar; onPageFinished clears the action view to bring
	 * the icon back.
	 */
	protected final void updateRefreshItem() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(new android.widget.ProgressBar(Html40503.this));
		}
	}
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html40503_activity_title);
	}
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	protected boolean isDetailActivity() {
		return false;
	}
	/**
	 * One static checker shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}
	protected boolean isToolbarEnabled() {
		return true;
	}
	public void onBackPressed() {
		super.onBackPressed();
	}
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if (this.themeResId == -1) {
			this.themeResId = ThemeResolver.resolve(this);
		}
		setToolbarTitle(R.string.Html40503_activity_title);
		// Creates the sync manager that onPause, onResume and onPageFinished fetch with
		// getInstance, so it has to run before those.
		CookieSyncManager.createInstance(this);
		this.webView = (WebView)findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ArchiveChromeClient());
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		this.webView.setWebViewClient(new ArchiveWebClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Database path built under the app's own data directory from its package name.
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance();
		CookieManager.setAcceptFileSchemeCookies(true);
		// The mixed-content mode and the third-party cookie switch both need API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
		// Plugin state is set only on API levels above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // On-screen zoom buttons stay hidden even when zoom is on, leaving pinch zoom.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Downloads open through a VIEW intent carrying the URL and MIME type; when no activity
        // takes it, IntentUtils.openUrl gets the bare URL.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                Intent i = new Intent("android.intent.action.VIEW");
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html40503.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(Html40503.this.webView.getContext(), url);
                }
            }
        });
		String pageToOpen = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageToOpen = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
		}
		if (pageToOpen != null && !pageToOpen.equals("")) {
			String pageUrl = "file:///android_asset/Html40503" + pageToOpen;
			this.webView.loadUrl(pageUrl);
        } else if (icicle != null) {
            // Restores the state saved in onSaveInstanceState, used only when no page was named in
            // the intent.
            this.webView.restoreState(icicle);
		} else {
			this.webView.loadUrl(getString(R.string.Html40503_webview_content));
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// If a load is already running when the menu is built, the spinner appears at once.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.pageLoading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout onCreate used.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
    public void onDestroy() {
        super.onDestroy();
	}
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks WebView history; with no WebView or no history it falls through
        // to the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack())
            return super.onKeyDown(keyCode, event);
        this.webView.goBack();
        return true;
    }
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		    case R.id.refresh:
			if (this.webView == null) {
				return true;
			}
			// Reloads lastUrl rather than the current page, so after an error has blanked the
			// view, refresh returns to the failed page instead of reloading about:blank. With no
			// WebView left the click is consumed and nothing happens.
			if (this.lastUrl != null) {
				this.webView.loadUrl(this.lastUrl);
			} else {
				this.webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	public void onPause() {
		super.onPause();
		callWebViewMethod("onPause");
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results for other codes, or with no prompt pending, go to the superclass.
		if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {   
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// Location is allowed only when every requested permission was granted.
		boolean allowed = false;
		// An empty result array, as from an interrupted request, leaves location denied. Any entry
		// other than PERMISSION_GRANTED also denies it, so {granted, denied} gives false.
		if (grantResults.length > 0) {
			int length = grantResults.length;
			int index = 0;
			while (true) {
				if (index >= length) {
					allowed = true;
					break;
				} else if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
					break;
				} else {
					index++;
				}
			}
        }
        // Passing false for retain means the WebView asks again on the next request; clearing the
        // fields makes a later result with code 1 go to the superclass.
        this.geoCallback.invoke(this.geoOrigin, allowed, false);
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.webView != null) {
			// Writes WebView history into the same bundle onCreate restores from.
			this.webView.saveState(outState);
		}
	}
	public void onStart() {
		super.onStart();
	}
	public void onStop() {
		super.onStop();
	}
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Routes each URL the WebView asks about either to another app or back to the WebView, and
	 * turns page-load errors into a retry prompt.
	 */
	final class ArchiveWebClient extends WebViewClient {
		/**
		 * Last URL either handed to another app or let through to the WebView; an about:blank
		 * request replays it.
		 */
		String lastNavigatedUrl = "";

		private boolean launchUriIntent(Uri uri, String scheme) {
			// Recorded before the launch, so a later about:blank request can replay it even if the
			// launch fails.
			this.lastNavigatedUrl = uri.toString();
			try {
				// Any exception while building or starting the intent gives a toast and returns
				// false.
				Intent i = IntentUtils.createIntent(uri, scheme);
				Html40503.this.startActivity(i);
				return true;
			} catch (Exception e) {
				Toast.makeText(Html40503.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean launchIntentWithFallback(String action, Uri uri, int message) {
			this.lastNavigatedUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				Html40503.this.startActivity(i);
				return true;
			} catch (Exception e) {
				// A message id of 0 fails without a toast.
				if (message != 0) {
				    Toast.makeText(Html40503.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
                return false;
			}
        }

        public final void onLoadResource(WebView view, String url) {
        }

		public final void onPageFinished(WebView view, String url) {
			Html40503.this.pageLoading = false;
			if (Html40503.this.refreshItem != null) {
				Html40503.this.refreshItem.setActionView(null);
			}
			// Flushes cookies to storage after each page.
			CookieSyncManager.getInstance().sync();
			// Clearing history at about:blank keeps the blank page that showRetryDialog loads out
			// of the back-key path.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is left out so lastUrl keeps pointing at the page that failed, which
			// Retry and refresh reload.
			if (!url.equals("about:blank")) {
                Html40503.this.lastUrl = url;
			}
			Html40503.this.pageLoading = true;
			Html40503.this.updateRefreshItem();
		}
		public final void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
			// Only a failure of the page in lastUrl blanks the view; failing resources with other
			// URLs are ignored.
			if (Html40503.this.lastUrl != null && Html40503.this.lastUrl.equals(failingUrl)) {
				showRetryDialog(view, failingUrl);
			}
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Same check as the older callback, with the URL taken from the request.
            final String failingUrl = request.getUrl().toString();
            if (Html40503.this.lastUrl != null && Html40503.this.lastUrl.equals(failingUrl)) {
                showRetryDialog(view, failingUrl);
            }
        }

        // Blanks the page and, while the activity is visible, offers to reload the last page.
        private void showRetryDialog(final WebView view, final String failingUrl) {
            // The view is blanked even when no dialog is shown; the dialog is skipped while the
            // activity is in the background or finishing.
            view.loadUrl("about:blank");
            if (Html40503.this.resumed && !Html40503.this.isFinishing()) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40503.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Reads lastUrl when the button is pressed, not when the dialog was built.
                        if (Html40503.this.lastUrl != null) {
                            view.loadUrl(Html40503.this.lastUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the dead WebView and drops the field; the null checks elsewhere then skip
            // it. Returning true tells the system the crash was handled, so the app process is not
            // killed.
            if (Html40503.this.webView != null) {
                Html40503.this.webView.destroy();
                Html40503.this.webView = null;
            }
            return true;
        }

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
        @TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overloads go through handleUrlScheme; true keeps the WebView from loading the
			// URL, false lets it load.
			return handleUrlScheme(view, request.getUrl());
		}
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed and not loaded.
            if (url == null || url.equals("")) {
                this.lastNavigatedUrl = url;
                return true;
            }
            return handleUrlScheme(view, Uri.parse(url));
        }

        private boolean handleUrlScheme(WebView webView, Uri uri) {
            // Checks run in a fixed order: app URIs, tel, sms and smsto while external links are
            // off, mailto, geo, market, vnd.youtube, the external-links mode, the webkit asset
            // URL, an about:blank replay, and last a plain load in the WebView.
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                boolean launched = true;
                // A failed open shows a toast naming the URI; the URI is still recorded and the
                // request is consumed.
                if (!IntentUtils.openUri(Html40503.this, uri)) {
                    Toast.makeText(Html40503.this.getApplicationContext(), Html40503.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(uri) }), Toast.LENGTH_SHORT).show();
                }
                this.lastNavigatedUrl = uri.toString();
                return launched;
            } else if ("tel".equals(scheme)) {
                // The phone number is pulled out of the URI and rebuilt, and DIAL opens the dialer
                // without placing the call.
                launchIntentWithFallback("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html40503.this.externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Consumed even when no app can take it; launchUriIntent shows the toast.
                launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html40503.this.externalLinks) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    // Local pages stay in the WebView; everything else is handed to another app.
                    if (UriUtils.isWebUri(uri)) {
                        this.lastNavigatedUrl = url;
                        return false;
                    }
                    // A non-web URI is converted and opened; a missing handler shows a toast, but
                    // the link is still consumed.
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentUtils.openUrl(webView.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html40503.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastNavigatedUrl = externalUrl;
                    return true;
                } catch (Exception e3) {
                }
                // An exception thrown in the try picks the toast: web URIs show a formatted
                // display string, a converted URI is shown when one exists, otherwise the original
                // URI.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(Html40503.this.getApplicationContext(), Html40503.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)) }), Toast.LENGTH_SHORT).show();
                } else if (externalUri != null) {
                    Toast.makeText(Html40503.this.getApplicationContext(),
                                                           Html40503.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(externalUri)}),
                                                           Toast.LENGTH_SHORT).show();
                    this.lastNavigatedUrl = externalUrl;
                    return true;
                } else
                    Toast.makeText(Html40503.this.getApplicationContext(), Html40503.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                this.lastNavigatedUrl = url;
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // If the last URL used one of the schemes handed to other apps above, the
                // about:blank request opens that app again; otherwise the last URL reloads in the
                // WebView. Example: after a mailto link, about:blank reopens the mail app and the
                // page is not blanked.
                boolean shouldInvoke = false;
                Uri lastUri = Uri.parse(this.lastNavigatedUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        shouldInvoke = true;
                    }
                    if (shouldInvoke) {
                        handleUrlScheme(webView, lastUri);
                        return true;
                    } else {
                        webView.loadUrl(this.lastNavigatedUrl);
                        return true;
                    }
                } else {
                    webView.loadUrl(this.lastNavigatedUrl);
                    return true;
                }
            } else {
                // Every other URL loads in the WebView and becomes the one an about:blank request
                // replays.
                this.lastNavigatedUrl = url;
                return false;
            }
        }
	}

	/**
	 * Grants storage quota and runs the geolocation permission flow for the WebView.
	 */
	final class ArchiveChromeClient extends WebChromeClient {
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB allows 10 MB.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Disabled geolocation denies at once; with both permissions already held it allows at
            // once; otherwise the callback waits for the permission result.
            if (Html40503.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40503.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || android.support.v4.content.ContextCompat.checkSelfPermission(Html40503.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Stored before any request so onRequestPermissionsResult can answer this
                    // prompt.
                    Html40503.this.geoCallback = callback;
                    Html40503.this.geoOrigin = origin;
                    // When the system advises a rationale for either permission, a dialog explains
                    // first and the request waits for its positive button.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html40503.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html40503.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = Html40503.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The negative button denies location. The positive button asks
                                    // the system with request code 1.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html40503.this.geoCallback.invoke(Html40503.this.geoOrigin, false, false);
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html40503.this, Html40503.locationPermissions, 1);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        // Cancelling the dialog, with back or an outside tap, denies location the
                        // same way as the negative button.
                        new android.support.v7.app.AlertDialog.Builder(Html40503.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                Html40503.this.geoCallback.invoke(Html40503.this.geoOrigin, false, false);
                            }
                        }).create().show();
                        return;
                    }
                    // With no rationale needed, the system dialog is requested directly under code
                    // 1.
                    ActivityCompat.requestPermissions(Html40503.this, Html40503.locationPermissions, 1);
                    return;
                } else {
                    // Permissions are already held, so location is allowed without retaining the
                    // choice.
                    callback.invoke(origin, true, false);
                    return;
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
}
