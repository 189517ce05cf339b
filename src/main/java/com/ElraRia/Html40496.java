/*
 * Shows bundled HTML pages in a WebView under a toolbar. The first page is an asset path taken
 * from an intent extra, or the saved WebView state, or a default URL from resources.
 * ContentWebViewClient decides for each link whether the WebView loads it or an outside app
 * receives an intent. It also tracks the current and last URLs, shows a spinner in the refresh
 * item while a page loads, and offers a retry dialog when the current page fails.
 * GeolocationChromeClient answers page location requests and may ask for runtime permissions,
 * holding the WebView callback in fields until onRequestPermissionsResult answers it. Lifecycle
 * methods pause and resume the WebView by reflection and start and stop cookie syncing.
 */
package com.ElraRia;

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
import java.lang.reflect.Method;

public class Html40496 extends AndromoActivity {
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * Set true in onResume and false in onPause; handleLoadError builds its dialog only while this
     * is true.
     */
    private boolean isResumed;
    /**
     * URL of the latest started page other than about:blank. Refresh reloads it, and
     * handleLoadError reacts only to failures of this URL.
     */
    private String currentUrl;
    /**
     * True from onPageStarted until onPageFinished, so a menu created mid-load can still show the
     * spinner.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the permission flow in
     * GeolocationChromeClient; while false, every location request from a page is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION","android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * The WebView's pending location answer and its origin, held while a permission request or
     * rationale dialog is open; onRequestPermissionsResult answers and clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    WebView webView;
    /**
     * -1 means not yet resolved; onCreate fills it in only in that case.
     */
    int themeStyle = -1;
    private int fallbackTheme = -1;
    /**
     * When true, sms links and every unmatched non-web link are converted by
     * IntentFactory.toExternalUri and opened outside. When false, sms and smsto go to
     * openInExternalApp and other unmatched links fall through to the WebView rules.
     */
    private boolean useCustomSchemes = false;
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Null until onCreateOptionsMenu runs, which is why both spinner paths check it first.
     */
    MenuItem refreshMenuItem;
  /**
   * Looks up a public no-argument WebView method by name and calls it. It does nothing when
   * webView is null, for example after the render process died, or when the method is missing or
   * throws.
   */
  private void invokeWebViewMethod(String name) {
    if (webView != null) {
      try {
        Class<?> noparams[] = {};
        Method method = WebView.class.getMethod(name, noparams);
        if (method != null) {
          Object dummy[] = {};
          method.invoke(webView, dummy);
        }
      } catch (NoSuchMethodException nsm) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    }
  }


    /**
     * Swaps the refresh icon for an indeterminate ProgressBar; onPageFinished restores the icon by
     * clearing the action view.
     */
    protected final void startRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(Html40496.this));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html40496_activity_title);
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
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle b) {
      super.onCreate(b);
      if (themeStyle == -1) {
        themeStyle = ThemeResolver.resolve(this);
      }
      setToolbarTitle(R.string.Html40496_activity_title);
            // The sync manager must exist before onResume, onPause and onPageFinished call
            // CookieSyncManager.getInstance(), which fails if createInstance was never called.
            CookieSyncManager.createInstance(this);
            webView = (WebView) this.findViewById(R.id.webView1);
      // Clients are attached before any load below, so the first navigation already goes through
      // them.
      webView.setWebChromeClient(new GeolocationChromeClient());
                          if (geolocationEnabled) {
                  webView.getSettings().setGeolocationEnabled(true);
              }
      webView.setWebViewClient(new ContentWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Builds the app's private databases folder from the package name, e.g.
    // "/data/data/com.example.app/databases/" for package com.example.app.
    String databasePath = "/data/data/" + getPackageName() + "/databases/";
    webView.getSettings().setDatabasePath(databasePath);
    webView.getSettings().setDomStorageEnabled(true);
            CookieManager.getInstance().setAcceptCookie(true);
      CookieManager.getInstance();
        // Static setting that also allows cookies for file: URLs, which the asset pages use.
        CookieManager.setAcceptFileSchemeCookies(true);

        // Mixed content mode and third-party cookies exist only from Lollipop, so older devices
        // skip both calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            }
            webView.getSettings().setBuiltInZoomControls(zoomEnabled);
            // Pinch zoom stays available while the on-screen zoom buttons are hidden.
            webView.getSettings().setDisplayZoomControls(false);

            webView.getSettings().setSupportZoom(zoomEnabled);
            webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
            webView.getSettings().setUseWideViewPort(zoomEnabled);
      // Downloads are never saved by the WebView. The URL is offered to any app that views this
      // MIME type, and openUrl is the fallback when no app matches.
      webView.setDownloadListener(new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent,
            String contentDisposition, String mimetype,
            long contentLength) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), mimetype);
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                IntentUtils.openUrl(webView.getContext(), url);
                        }
        }
    });
    String url = "";
    Intent navIntent = getIntent();
    if (navIntent != null) {
      url = navIntent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
    }
    if (url != null && !url.equals("")) {
      url = "file:///android_asset/Html40496" + url;
      webView.loadUrl(url);
        } else if (b != null) {
            // b is non-null only when the activity is recreated; it holds what onSaveInstanceState
            // stored through webView.saveState.
            webView.restoreState(b);
        } else {
      webView.loadUrl(getString(R.string.Html40496_webview_content));
        }
      // Loaded here at creation and again from onDelayedAdLoad into the same layout.
      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);

  }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // Covers a menu created after loading began, when onPageStarted's startRefreshing found no
        // item yet.
        if (pageLoading) startRefreshing();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when there is none, or the WebView was
        // destroyed, does the activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Loading currentUrl instead of reload() brings back the real page after handleLoadError
        // replaced it with about:blank. reload() is used only before any page has started.
        if (id == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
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
        // Called by name, so if the method is missing on the running platform it is skipped
        // instead of failing.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending callback and origin is handled here; every other
        // result goes to the base class.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean result = false;
            // Granted only if the array is non-empty and every entry is granted. For example
            // {GRANTED, DENIED} gives false, and an empty array also gives false.
            if (grantResults.length > 0) {
                result = true;
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        result = false;
                        break;
                    }
                }
            }

            // The third argument false means the WebView does not remember the decision, so the
            // origin asks again next time.
            geoCallback.invoke(geoOrigin, result, false);
            // Clearing both fields makes any later code-1 result without a pending request fall
            // through to super.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Stores the back/forward list that onCreate restores with restoreState.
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes link clicks through handleUrlOverride and tracks load start and finish for the
     * spinner and cookie sync. It also turns main-page load errors into a blank page plus retry
     * dialog.
     */
    private class ContentWebViewClient extends WebViewClient {
        /**
         * Last URL let through, sent outside or replayed. Starts empty and is read only when
         * about:blank is requested.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, final String url) {
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError webResourceError) {

            webResourceError.getErrorCode();
            // This variant also reports subresource failures; handleLoadError ignores them because
            // their URL differs from currentUrl.
            handleLoadError(view, request.getUrl().toString());
        }

        /**
         * Returning true tells the framework the crash is handled, so the app process keeps
         * running. The dead WebView is destroyed and the field nulled, which is why other methods
         * check webView for null.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Acts only when the failing URL is the current page. It replaces the error page with
         * about:blank, which onPageStarted does not record, so currentUrl still names the failed
         * page for Retry and refresh.
         */
        private void handleLoadError(final WebView view, final String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // Skips the dialog when the activity is not in front or is closing, so no dialog
                // is attached to a window that is going away.
                if (isResumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder ab = new android.support.v7.app.AlertDialog.Builder(Html40496.this);
                    ab.setTitle("No Internet connection");
                    ab.setMessage("Please check your connection and try again.");
                    ab.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    ab.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    ab.create().show();
                }
            }
        }

    /**
     * Records the URI as lastUrl before trying, so an about:blank request can replay it. Any
     * exception becomes a toast unless the message id is 0. Returns whether an activity was
     * started; the callers here ignore the result.
     */
    private boolean launchIntentOrToast(String action, Uri uri, int failMessageId) {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        if (failMessageId != 0) {
          Toast.makeText(getApplicationContext(), failMessageId, Toast.LENGTH_SHORT).show();
        }
      }
      return false;
    }

              /**
               * Like launchIntentOrToast, but IntentUtils.createIntent builds the intent from the
               * URI and scheme, and failure always shows the generic toast.
               */
              private boolean openInExternalApp(Uri uri, String scheme) {
        lastUrl = uri.toString();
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
                 * Returns true when the link was handled here and the WebView must not load it,
                 * false to let the WebView load it. Checks run in order: app URIs, tel, sms unless
                 * custom schemes are on, mailto, geo, market, vnd.youtube, the custom-scheme
                 * catch-all, the webkit asset, and about:blank.
                 */
                private boolean handleUrlOverride(final WebView view, final Uri uri) {
	String urlScheme = uri.getScheme();
	String url = uri.toString();
	if (UriUtils.isAppUri(uri)) {
                    // Counts as handled even when opening fails; the user gets a toast naming the
                    // URI instead.
                    boolean handled = IntentUtils.openUri(Html40496.this, uri);
                    if (!handled) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
          lastUrl = uri.toString();
          return true;
	} else if ("tel".equals(urlScheme)) {
                  // The dialer URI is rebuilt from the extracted phone number and not from the raw
                  // link.
                  Uri dialer = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432);
                  launchIntentOrToast(Intent.ACTION_DIAL, dialer, R.string.dialer_not_available);
          return true;
              } else if (!useCustomSchemes && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {

                  Uri sms = IntentFactory.buildUri(uri, 5432);
          openInExternalApp(sms, urlScheme);
          return true;
	} else if ("mailto".equals(urlScheme)) {

                  Uri i = IntentFactory.buildUri(uri, 5418);
                  launchIntentOrToast(Intent.ACTION_VIEW, i, R.string.no_email_clients_configured);
          return true;
	} else if ("geo".equals(urlScheme)) {

                  Uri geo = IntentFactory.buildUri(uri, 5418);
                  launchIntentOrToast(Intent.ACTION_VIEW, geo, R.string.no_app_found_to_open_map_location);
          return true;
	} else if ("market".equals(urlScheme)) {
                  Uri market = IntentFactory.buildUri(uri, 5432);
                  launchIntentOrToast(Intent.ACTION_VIEW, market, R.string.no_app_found_to_open_market_link);
          return true;
	} else if ("vnd.youtube".equals(urlScheme)) {
                    Uri youTube = IntentFactory.buildUri(uri, 5383);
                    launchIntentOrToast(Intent.ACTION_VIEW, youTube, R.string.no_app_found_to_open_url);
          return true;
	} else if (useCustomSchemes) {
            // Links are converted to intent URIs and opened outside the WebView
            Uri encodedUri = null;
            String encodedUrl = null;
            // Web URIs go back to the WebView. Everything else is converted and opened outside,
            // and a missing target app is reported inside so it still counts as handled.
            try {
                if (UriUtils.isWebUri(uri)) {
                    lastUrl = url;
                    return false;
                }
                encodedUri = IntentFactory.toExternalUri(uri);
                encodedUrl = encodedUri.toString();
                try {
                    IntentUtils.openUrl(view.getContext(), encodedUrl);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                }
                lastUrl = encodedUrl;
                return true;
            } catch (Exception e) {
            }
            // Reached only when an exception escaped the block above. If encodedUri was already
            // built, the toast names it and lastUrl takes the encoded form; otherwise the original
            // URI is shown. For example, if toExternalUri throws on a non-web link, encodedUri is
            // null and the last branch runs.
            if (UriUtils.isWebUri(uri)) {
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
            } else if (encodedUri != null) {
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(encodedUri)), Toast.LENGTH_SHORT).show();
                lastUrl = encodedUrl;
                return true;
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            }
            lastUrl = url;
            return true;
	}
                    // This exact asset URL is passed to the WebView untouched.
                    if ("file:///android_asset/webkit/".equals(url)) {
            	return false;
        }
            // about:blank is never loaded from a link; the client returns to lastUrl instead. A
            // lastUrl with a listed scheme, e.g. "tel:...", is run through handleUrlOverride
            // again; any other is reloaded in the WebView. With the initial empty lastUrl the
            // scheme is null, so goodUrl stays false.
            if ("about:blank".equalsIgnoreCase(url)) {
              boolean goodUrl = false;
              Uri lastUri = Uri.parse(lastUrl);
              if (lastUri != null) {
                String scheme = lastUri.getScheme();
                goodUrl = ("andromo".equals(scheme)
                || "tel".equals(scheme)
                || "mailto".equals(scheme)
                || "geo".equals(scheme)
                || "market".equals(scheme)
                || "vnd.youtube".equals(scheme)
                || "sms".equals(scheme)
                || "smsto".equals(scheme)
                );
              }
              if (goodUrl) {
                handleUrlOverride(view, lastUri);
              } else {
                view.loadUrl(lastUrl);
        }
              return true;
            }

                    // Any other URL loads in the WebView and becomes lastUrl.
                    lastUrl = url;
                    return false;
    }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so currentUrl keeps naming the page that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            // Set before startRefreshing so a menu built later in this load also sees the flag.
            pageLoading = true;
            startRefreshing();
        }

    @TargetApi(Build.VERSION_CODES.N)
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
      // Newer callback that passes the request URI straight through, without the empty check of
      // the string variant.
      return handleUrlOverride(view, request.getUrl());
	}

    @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    return super.shouldInterceptRequest(view, url);
	}
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is blocked by returning true, and lastUrl takes that value.
      if (url != null && !url.equals("")) {
        Uri uri = Uri.parse(url);
        return handleUrlOverride(view, uri);
      } else {
      lastUrl = url;
        return true;
      }
	}

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;

            if (refreshMenuItem != null) {
                refreshMenuItem.setActionView(null);
            }

            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Wipes history once the blank error page finishes, so the Back key in onKeyDown
                // has nothing to step back into.
                view.clearHistory();
            }
        }

    }

    /**
     * Sizes database quotas and answers page location requests, asking for runtime permissions
     * when they are not yet held.
     */
    private class GeolocationChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(
            String url,
            String databaseIdentifier,
            long quota,
            long estimatedDatabaseSize,
            long totalQuota,
            WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
            long newQuota = estimatedDatabaseSize * 2;
            quotaUpdater.updateQuota(newQuota);
      }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {

                // Both permissions already held means the origin is granted at once, again without
                // retaining the decision.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40496.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(Html40496.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);

                } else {
                    // Held until onRequestPermissionsResult or the rationale dialog gives the
                    // answer.
                    geoCallback = callback;
                    geoOrigin = origin;

                    boolean displayRationale1 = ActivityCompat.shouldShowRequestPermissionRationale(Html40496.this, "android.permission.ACCESS_FINE_LOCATION");
                    boolean displayRationale2 = ActivityCompat.shouldShowRequestPermissionRationale(Html40496.this, "android.permission.ACCESS_COARSE_LOCATION");
                    // If the system advises explaining either permission, a dialog comes first: OK
                    // requests the permissions, and Cancel or dismissing denies the origin.
                    // Otherwise the request goes out directly.
                    if (displayRationale1 || displayRationale2) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html40496.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        String rationale = getString(R.string.location_permission_request);
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40496.this);
                        builder.setMessage(rationale);
                        builder.setPositiveButton(android.R.string.ok, listener);
                        builder.setNegativeButton(android.R.string.cancel, listener);
                        builder.setOnCancelListener(cancelListener);

                        builder.create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html40496.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
      }
    }
}
