/*
 * Hosts a WebView screen that shows either a bundled asset page named by an incoming intent extra
 * or a default URL from resources, and restores WebView history when the activity is recreated.
 * onCreate configures the WebView and attaches two inner clients. UrlWebViewClient tracks the
 * current page for the refresh menu and the retry dialog, and routes non-web schemes to other
 * apps. GeoChromeClient answers geolocation prompts by checking or requesting location
 * permissions, parking the callback in activity fields until onRequestPermissionsResult delivers
 * the answer. Lifecycle methods forward pause and resume to the WebView, start or stop cookie
 * syncing, and flip the resumed flag that gates the retry dialog.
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

public class Html40497 extends AndromoActivity {
	/**
	 * Assigned in onCreate and set to null by onRenderProcessGone, which is why the key, menu,
	 * lifecycle and save paths check it for null first.
	 */
	WebView webView;

    // Location permissions requested for geolocation
    private final static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Null until onCreateOptionsMenu runs; while a page loads, its action view is swapped for a
	 * spinner and cleared again in onPageFinished.
	 */
	MenuItem refreshItem;
	
	/**
	 * Last URL started in the WebView, excluding about:blank; refresh reloads it and
	 * showRetryDialog compares failing URLs against it.
	 */
	private String currentUrl;

	/**
	 * -1 means not yet resolved; onCreate fills it in once.
	 */
	int themeResId = -1;

	/**
	 * Static, so one instance is shared by every instance of this activity; only isParentReachable
	 * uses it.
	 */
	private static ParentChecker navigationHelper = new ParentChecker();

	private int lastRequestCode = -1;

	/**
	 * Set true in onResume and false in onPause.
	 */
	private boolean resumed; // Needed for the retry dialog box

    /**
     * When true, sms links fall through to the generic external branch of handleUrlOverride, and
     * non-web URIs are converted before opening; web URIs still load in the WebView.
     */
    private boolean externalLinks = false; // Open all links in a (default) external browser

	/**
	 * Lets onCreateOptionsMenu show the spinner if the menu is built while a page is already
	 * loading.
	 */
	private boolean pageLoading = false; // For refresh/stop icon toggling
    /**
     * Nothing in this class sets this to true, so onCreate leaves geolocation off and
     * GeoChromeClient denies every prompt at once.
     */
    private boolean geolocationEnabled = false; // Make location api available
    /**
     * Drives the five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true; // enable zoom controls
    
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it through reflection, so a
	 * missing method or one that throws is swallowed. Does nothing once webView is null. Used to
	 * forward onPause and onResume.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Class c = WebView.class;
				Method method = c.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// Ignore. Means this method is not supported on this version of Android
			}
		}
	}
	
	/**
	 * A new ProgressBar is indeterminate by default, so it acts as a spinner in place of the
	 * refresh icon. onPageFinished restores the icon by setting the action view back to null.
	 */
	protected final void updateRefreshIcon() {
		if (refreshItem != null) {
			refreshItem.setActionView(new android.widget.ProgressBar(Html40497.this));
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html40497_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resolves only while the field still holds the -1 sentinel.
		if (themeResId == -1) {
			themeResId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Html40497_activity_title);
		// Creates the CookieSyncManager singleton before onResume, onPause and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		// Handles database quota and geolocation prompts from pages.
		webView.setWebChromeClient(new GeoChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		// Routes navigation, errors and page start and finish events through UrlWebViewClient,
		// which keeps currentUrl and pageLoading up to date.
		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, so each app gets its own directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

        // Enable HTML5 Local Storage
        webView.getSettings().setDomStorageEnabled(true);

        // Accept cookies incl. 3rd party
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed content mode and per-WebView third-party cookie acceptance exist only from
        // Lollipop on, so older devices skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

		// Plugin state is set only on API levels above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// With zoomEnabled true, pinch zoom works without the on-screen buttons. Wide viewport
		// plus overview mode make pages open zoomed out to fit the screen width.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to any app that can view the URL with its MIME type. If none
		// exists, IntentUtils.openUrl gets the bare URL instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

        // Default HTML template and url to display on startup
        String stringUrl = "";
        // getStringExtra returns null when the extra is absent; the check below treats null like
        // an empty string.
        String pageFile = "";

        // Check incoming request
        Intent i = getIntent();
        if (i != null) {
            pageFile = i.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
        }

        // Open html link
        if (pageFile != null && !pageFile.equals("")) {
            stringUrl = "file:///android_asset/Html40497" + pageFile;
            webView.loadUrl(stringUrl);

        } else {
            // Don't override html when restoring webview (orientation change)
            if (savedInstanceState != null) {
                // Reached only when no page extra was given and the activity is being recreated.
                // Restoring instead of loading keeps the back history that onSaveInstanceState
                // stored.
                webView.restoreState(savedInstanceState);
            } else {
                // Default template
                stringUrl = getString(R.string.Html40497_webview_content);
                // The default URL comes from a string resource.
                webView.loadUrl(stringUrl);
            }
        }

		// Activity specific ad settings
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The same ad load is repeated in onDelayedAdLoad.
		AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Captured so the WebView client can swap this item's action view later.
		refreshItem = menu.findItem(R.id.refresh);
		// Covers a page that started loading before the menu existed.
		if (pageLoading) {
			updateRefreshIcon();
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Activity specific ad settings
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first. Only when there is no history, or the WebView
        // has been destroyed, does the key reach the activity.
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
		switch (item.getItemId()) {
			// currentUrl is preferred over reload(). After a failure replaces the page with
			// about:blank, refresh then loads the failed URL rather than the blank page.
			case R.id.refresh: {
				if (webView != null) {
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}

				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses WebView processing and stops cookie syncing. Clearing resumed keeps
		// showRetryDialog from opening a dialog while the activity is in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
        resumed = false;
	}

    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one GeoChromeClient uses. Any other code, or the absence of a
        // parked callback, goes to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allowed = true;

            // Grant permissions if all have been granted
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            } else {
                // An empty result array counts as a denial.
                allowed = false;
            }

            // Immediately inform callback if we're allowed or not
            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            // The false third argument above means the WebView does not remember the decision.
            // Clearing the fields stops a later result from reusing this callback.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		// Resumes WebView processing and cookie syncing, mirroring onPause.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
        resumed = true;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the state of the WebView when the activity is paused (including on orientation changes)
        if (webView != null) {
            // Stores the back and forward list in the bundle that onCreate later passes to
            // restoreState.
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
     * lastUrl holds the last URL this client let through or handed to another app. The about:blank
     * branch of handleUrlOverride uses it to go back.
     */
    final class UrlWebViewClient extends WebViewClient {
        String lastUrl = "";

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both onReceivedError variants funnel into showRetryDialog with the failing URL.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();

            // This variant also reports failed sub-resources. showRetryDialog ignores them because
            // it acts only on the current page URL.
            String failingUrl = request.getUrl().toString();
            showRetryDialog(view, failingUrl);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys and drops the WebView. Returning true reports the crash as handled, and the
            // null checks elsewhere then make refresh, back and lifecycle calls do nothing.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String webUrl) {
            WebResourceResponse result = super.shouldInterceptRequest(view, webUrl);
            return result;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed, because returning true cancels the load, and it is
            // still stored as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrlOverride(view, uri);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest req) {
            Uri uri = req.getUrl();
            return handleUrlOverride(view, uri);
        }

        @Override
        public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
            // Keep track of the current URL for refresh/reload
            if (!pageUrl.equals("about:blank")) {
                // about:blank is skipped so that the failed page stays current for refresh and
                // retry.
                currentUrl = pageUrl;
            }

            pageLoading = true;
            updateRefreshIcon();
        }

        @Override
        public void onPageFinished(WebView view, String pageUrl) {
            pageLoading = false;
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }

            // Flushes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            // Clean history on failed url
            if (pageUrl.equals("about:blank") ) {
                // showRetryDialog loads about:blank on failure; clearing the whole back list here
                // makes Back leave the activity afterwards.
                view.clearHistory();
            }
        }


        /**
         * Acts only when the failure is for the page in currentUrl, so failed sub-resources are
         * ignored. The page is replaced by about:blank, and Retry reloads currentUrl, which still
         * names the failed page because onPageStarted skips about:blank.
         */
        private void showRetryDialog(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                // Show dialog box only if the activity is resumed
                if (resumed && !isFinishing()) {
                    // The resumed and isFinishing checks keep the dialog from being shown for a
                    // paused or finishing activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html40497.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI as lastUrl before launching, so the about:blank branch can dispatch it
         * again. Any launch failure shows the given string resource, and 0 means fail silently.
         * Callers ignore the return value and report the URL as handled either way.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int failedStringResId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (failedStringResId != 0) {
                    Toast.makeText(getApplicationContext(), failedStringResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the intent through IntentUtils.createIntent keyed by scheme. Any failure shows a
         * fixed "no app found" toast.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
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

        /**
         * Decides per URI whether the WebView loads it (false) or this client handles it (true).
         * Order matters: app URIs come first, then tel, sms/smsto, mailto, geo, market and
         * vnd.youtube, then the externalLinks branch, then two special strings; everything else
         * loads in place. For example, "mailto:a@b" launches ACTION_VIEW and returns true, while
         * an https link with externalLinks false reaches the last branch and returns false.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            final String urlString = uri.toString();

            // Check for Intent uri's and try them first
            if (UriUtils.isAppUri(uri)) {
                // A failed open still counts as handled, so the WebView never tries to load the
                // app URI itself.
                if (!IntentUtils.openUri(Html40497.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            // Handle phone numbers with the default phone dialer
            if ("tel".equals(scheme)) {
                // The phone number is extracted and rebuilt into a URI for ACTION_DIAL, which
                // opens the dialer without placing a call.
                Uri callUri = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432);
                startIntentWithFallback(Intent.ACTION_DIAL, callUri, R.string.dialer_not_available);
                return true;
            }

            // Handle SMS messages explicitly unless all links open externally
            else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // With externalLinks true, sms links skip this branch and reach the generic
                // external branch below.
                Uri smsUri = IntentFactory.buildUri(uri, 5432);
                startExternalIntent(smsUri, scheme);
                return true;
            }

            // Handle mailto links explicitely (open only in external app)
            else if ("mailto".equals(scheme)) {
                Uri mailUri = IntentFactory.buildUri(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            }

            // Open map locations externally
            else if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.buildUri(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Open android market links externally
            else if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.buildUri(uri, 5432);
                startIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentFactory.buildUri(uri, 5383);
                startIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalLinks) {
                Uri launchUri = null;
                String launchUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }

                    launchUri = IntentFactory.toExternalUri(uri);
                    launchUrl = launchUri.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), launchUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = launchUrl;
                    return true;
                } catch (Exception e) {
                    // Every failure path returns true, so a URI that could not be opened is never
                    // loaded in the WebView. The toast names the converted URI when conversion got
                    // that far, otherwise the original.
                    String text;
                    if (UriUtils.isWebUri(uri)) {
                        text = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
                    }
                    else if (launchUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(launchUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = launchUrl;
                        return true;
                    }
                    else {
                        text = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                    }

                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                    return true;
                }
            }

            // Ignore certain links (only invoked when browser built-in navigation is enabled)
            else if ("file:///android_asset/webkit/".equals(urlString)) {
                // This exact asset URL loads normally and leaves lastUrl unchanged.
                return false;
            }

            // Handle about:blank by returning to the last requested url
            else if ("about:blank".equalsIgnoreCase(urlString)) {
                // A navigation to about:blank returns to lastUrl instead of showing the blank
                // page. If lastUrl had an external scheme such as "tel:123", it is dispatched
                // again through this method, so the dialer opens rather than the WebView trying to
                // load tel:123.
                Uri lastUri = Uri.parse(lastUrl);

                // Re-open external scheme links instead of loading them in the WebView
                boolean refresh = (lastUri != null && (
                        "andromo".equals(lastUri.getScheme()) ||
                        "tel".equals(lastUri.getScheme()) ||
                        "mailto".equals(lastUri.getScheme()) ||
                        "geo".equals(lastUri.getScheme()) ||
                        "market".equals(lastUri.getScheme()) ||
                        "vnd.youtube".equals(lastUri.getScheme()) ||
                        "sms".equals(lastUri.getScheme()) ||
                        "smsto".equals(lastUri.getScheme())));

                if (refresh) {
                    // The recursive result is dropped; this branch returns true either way.
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            }
            else {
                // Recording lastUrl here is what lets the about:blank branch return to the last
                // page loaded.
                lastUrl = urlString;
                return false; // Let the WebView load all other links
            }
        }
    }

    final class GeoChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size each time a database outgrows its quota; for
            // example, an estimate of 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocationEnabled false, every prompt is denied at once without the choice
            // being retained.
            if (geolocationEnabled) {
                // Allow already granted requests (to avoid a prompt on every call)
                if (ContextCompat.checkSelfPermission(Html40497.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html40497.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    // Both permissions are already granted, so access is allowed now without
                    // retaining, and this check runs again on the next prompt.
                    callback.invoke(origin, true, false);
                } else {
                    // Parked for onRequestPermissionsResult or the rationale dialog; a new prompt
                    // before the answer arrives overwrites the one parked earlier.
                    pendingGeoCallback = callback; // save the callback for later
                    pendingGeoOrigin = origin;

                    // Requests straight away unless the system says a rationale should be shown
                    // for either permission. In that case the dialog explains first, and OK leads
                    // to the same request with code 1.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html40497.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html40497.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        // No explanation needed; request the permission
                        ActivityCompat.requestPermissions(Html40497.this, locationPermissions, 1);
                    } else {
                        String html = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dlgClickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html40497.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(Html40497.this);
                        dlgBuilder.setMessage(html).setPositiveButton(android.R.string.ok, dlgClickListener).setNegativeButton(android.R.string.cancel, dlgClickListener)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dlg) {
                                    // Backing out of the dialog denies at once through the parked
                                    // callback, the same as Cancel.
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                }
                            })
                            .create()
                            .show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }
}
