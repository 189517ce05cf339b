/*
 * Shows a bundled HTML archive in a WebView inside a toolbar activity. onCreate configures the
 * view and picks the first page: a navigation extra, then saved state, then the configured content
 * URL. Link clicks pass through WebViewNavigationClient.handleUrlOverride, which hands non-web
 * schemes to other apps and lets ordinary pages load in place. Page start and finish callbacks
 * share pageLoading, reloadUrl and refreshItem with the options menu to drive the refresh spinner
 * and the retry dialog. Geolocation prompts park their callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult or a dialog button answers them.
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

public class Html40532 extends AndromoActivity {
  /**
   * Both permissions are requested together with request code 1, and the prompt is answered only
   * by a check of both of them.
   */
  private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
  /**
   * -1 means the theme has not been resolved yet, so onCreate resolves it at most once per
   * instance.
   */
  int themeId = -1;
  WebView webView;
  /**
   * URL of the last page that started loading other than about:blank. Refresh and the retry dialog
   * use it to return to a page that failed.
   */
  private String reloadUrl;
  MenuItem refreshItem;
  private int lastRequestCode = -1;
  private boolean externalHandling = false;
  /**
   * True between onResume and onPause. showErrorDialog reads it so no dialog opens while the
   * activity is in the background.
   */
  private boolean resumed;
  /**
   * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it to start the
   * spinner when the menu is built after loading began.
   */
  private boolean pageLoading = false;
  private boolean geolocationEnabled   = false;
  private boolean zoomEnabled          = true;
  /**
   * Set together with pendingGeoOrigin while a runtime permission request or rationale dialog is
   * open. Both are read when the answer arrives.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Replaces the refresh icon with a spinning ProgressBar. onPageFinished puts the icon back by
   * clearing the action view. Does nothing until onCreateOptionsMenu has stored refreshItem.
   */
  protected final void animateRefreshItem() {
    if (this.refreshItem != null) {
      this.refreshItem.setActionView(new android.widget.ProgressBar(Html40532.this));
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html40532_activity_title);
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
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (this.themeId == -1) {
      this.themeId = ThemeResolver.resolve(this);
    }
    setToolbarTitle(R.string.Html40532_activity_title);
    // The sync manager instance must exist before onResume, onPause and onPageFinished call
    // CookieSyncManager.getInstance().
    CookieSyncManager.createInstance(this);
    this.webView = (WebView) findViewById(R.id.webView1);
    this.webView.setWebChromeClient(new Html40532.WebChromeHandler());
    // geolocationEnabled starts false, so the WebView's geolocation setting is left alone unless
    // that field is changed. The chrome client then denies every prompt.
    if (this.geolocationEnabled) {
      this.webView.getSettings().setGeolocationEnabled(true);
    }
    this.webView.setWebViewClient(new Html40532.WebViewNavigationClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // Web SQL databases are kept under the app's private data directory, built from the package
    // name.
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance();
    CookieManager.setAcceptFileSchemeCookies(true);
    // Mixed-content mode and third-party cookies exist only from Lollipop on, so older releases
    // skip both.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // zoomEnabled drives all four zoom and viewport settings together. The on-screen zoom buttons
    // stay hidden either way, so only pinch zoom is offered.
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

    // Downloads are offered to any app that can VIEW the URL with the server's MIME type. If no
    // such activity exists, the URL is passed to IntentUtils.openUrl instead.
    this.webView.setDownloadListener(new DownloadListener() {
      @Override
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent i = new Intent("android.intent.action.VIEW");
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          Html40532.this.startActivity(i);
        } catch (ActivityNotFoundException e) {
          IntentUtils.openUrl(Html40532.this.webView.getContext(), url);
        }
      }
    });

    // A null intent leaves navPage as "". getStringExtra may return null, and the next check
    // covers that too.
    String navPage = "";
    Intent intent = getIntent();
    if (intent != null) {
      navPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
    }

    if (navPage != null && !navPage.equals("")) {
      String url = "file:///android_asset/Html40532" + navPage;
      this.webView.loadUrl(url);
    } else if (savedInstanceState != null) {
      this.webView.restoreState(savedInstanceState);
    } else {
      this.webView.loadUrl(getString(R.string.Html40532_webview_content));
    }
    // onDelayedAdLoad repeats this same call into the same layout.
    AdLoader.loadAd(this, (LinearLayout) Html40532.this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    // The reference lets page callbacks swap the item's action view later.
    this.refreshItem = menu.findItem(R.id.refresh);
    if (this.pageLoading) {
      animateRefreshItem();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) Html40532.this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back walks the web history first and leaves the activity only when there
    // is nothing to go back to.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack())) {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Refresh prefers reloadUrl over reload(). After an error the view shows about:blank, and
    // reload() would only reload the blank page.
    if (item.getItemId() == R.id.refresh) {
      if (this.webView != null) {
        if (this.reloadUrl != null) {
          this.webView.loadUrl(this.reloadUrl);
        } else {
          this.webView.reload();
        }
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // WebView.onPause is called by name through invokeWebViewMethod. Nothing happens once webView
    // has been nulled after a renderer crash.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    this.resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request code 1 matches both requestPermissions calls below. Access is allowed only if every
    // result is PERMISSION_GRANTED. An empty result array, which arrives when the request is
    // interrupted, counts as denial. The pending fields are cleared so a later result cannot
    // answer the same origin twice.
    if ((requestCode == 1) && (this.pendingGeoCallback != null) && (this.pendingGeoOrigin != null)) {
      boolean allow = true;
      if (grantResults.length > 0) {
        for (int result : grantResults) {
          if (result == PackageManager.PERMISSION_GRANTED) {
            continue;
          }
          allow = false;
          break;
        }
      } else {
        allow = false;
      }
      // The final false means the decision is not remembered, so the next prompt from this origin
      // asks again.
      this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allow, false);
      this.pendingGeoCallback = null;
      this.pendingGeoOrigin = null;
      return;
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Mirrors onPause: the WebView resumes, cookie syncing restarts, and error dialogs become
    // allowed again.
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    this.resumed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.webView != null) {
      // Stores the back/forward list that onCreate hands to restoreState when no navigation page
      // was requested.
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

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  final class WebChromeHandler extends WebChromeClient {
    private WebChromeHandler() {
    }

    @Override
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Each overflow grants twice the estimated size. For example, an estimated 5 MB database
      // gets a 10 MB quota, whatever the previous quota was.
      quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (Html40532.this.geolocationEnabled) {
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html40532.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(Html40532.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
          callback.invoke(origin, true, false);
        } else {
          Html40532.this.pendingGeoCallback = callback;
          Html40532.this.pendingGeoOrigin = origin;
          // The rationale dialog appears if the system asks for one for either permission.
          // Otherwise the request goes straight to the system.
          if ((!ActivityCompat.shouldShowRequestPermissionRationale(Html40532.this, "android.permission.ACCESS_FINE_LOCATION")) && (!ActivityCompat.shouldShowRequestPermissionRationale(Html40532.this, "android.permission.ACCESS_COARSE_LOCATION"))) {
            ActivityCompat.requestPermissions(Html40532.this, Html40532.locationPermissions, 1);
          } else {
            String message = Html40532.this.getString(R.string.location_permission_request);
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // Choosing positive only starts the request, and the answer arrives in
                // onRequestPermissionsResult.
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                  Html40532.this.pendingGeoCallback.invoke(Html40532.this.pendingGeoOrigin, false, false);
                  return;
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Html40532.this, Html40532.locationPermissions, 1);
                default:
                }
              }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                // Dismissing the dialog with Back or an outside touch counts as a denial, like the
                // negative button.
                Html40532.this.pendingGeoCallback.invoke(Html40532.this.pendingGeoOrigin, false, false);
              }
            };
            // Both buttons share dialogListener, which tells them apart by the which argument.
            new android.support.v7.app.AlertDialog.Builder(Html40532.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
          }
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }

  /**
   * lastUrl records the last URL this client handed to another app or let load. Blank-page
   * recovery in handleUrlOverride replays it.
   */
  final class WebViewNavigationClient extends WebViewClient {
    String lastUrl = "";

    private WebViewNavigationClient() {
    }

    /**
     * Acts only when the failing URL equals reloadUrl, so errors from other URLs are ignored. The
     * error page is swapped for about:blank. reloadUrl survives because onPageStarted skips
     * about:blank, which lets Retry load the failed page again.
     */
    private void showErrorDialog(final WebView webView, String url) {
      if ((Html40532.this.reloadUrl != null) && (Html40532.this.reloadUrl.equals(url))) {
        webView.loadUrl("about:blank");
        // The dialog is built only while the activity is resumed and not finishing, so it is never
        // attached to a paused or closing screen.
        if ((Html40532.this.resumed) && (!Html40532.this.isFinishing())) {
          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40532.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              if (Html40532.this.reloadUrl != null) {
                webView.loadUrl(Html40532.this.reloadUrl);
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

    /**
     * Records the URI in lastUrl before trying. If building or starting the intent throws, a toast
     * appears and false is returned.
     */
    private boolean launchExternalIntent(Uri uri, String scheme) {
      this.lastUrl = uri.toString();
      try {
        Intent intent = IntentUtils.createIntent(uri, scheme);
        Html40532.this.startActivity(intent);
      } catch (Exception e) {
        Toast.makeText(Html40532.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
      return true;
    }

    /**
     * Returns true when the link has been dealt with here and the WebView must not load it, or
     * false to let the WebView load it. The checks run in a fixed order: app URIs, tel, sms/smsto,
     * mailto, geo, market, vnd.youtube, the externalHandling branch, the asset webkit URL,
     * about:blank, and finally any other URL.
     */
    private boolean handleUrlOverride(WebView webView, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();
      if (UriUtils.isAppUri(uri)) {
        if (!IntentUtils.openUri(Html40532.this, uri)) {
          Toast.makeText(Html40532.this.getApplicationContext(), Html40532.this.getString(R.string.failed_to_open_url, new Object[] {UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
        }
        // Even a failed open counts as handled, so the WebView never tries to load an app URI
        // itself.
        this.lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme)) {
        String number = UriUtils.getPhoneNumber(uri);
        Uri dialUri = IntentFactory.buildUri(number, 5432);
        // The phone number goes to the DIAL action, which opens the dialer without placing a call.
        launchIntentWithFallback("android.intent.action.DIAL", dialUri, R.string.dialer_not_available);
        return true;
      }
      Uri externalUri;
      // sms and smsto are caught here only while externalHandling is false. Otherwise they fall
      // through to the external branch below.
      if ((!Html40532.this.externalHandling) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
        externalUri = IntentFactory.buildUri(uri, 5432);
        launchExternalIntent(externalUri, scheme);
        return true;
      }
      if ("mailto".equals(scheme)) {
        externalUri = IntentFactory.buildUri(uri, 5418);
        launchIntentWithFallback("android.intent.action.VIEW", externalUri, R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme)) {
        externalUri = IntentFactory.buildUri(uri, 5418);
        launchIntentWithFallback("android.intent.action.VIEW", externalUri, R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme)) {
        externalUri = IntentFactory.buildUri(uri, 5432);
        launchIntentWithFallback("android.intent.action.VIEW", externalUri, R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme)) {
        externalUri = IntentFactory.buildUri(uri, 5383);
        launchIntentWithFallback("android.intent.action.VIEW", externalUri, R.string.no_app_found_to_open_url);
        return true;
      }
      // With externalHandling set, web URIs load in the view and every other URI is converted by
      // IntentFactory.toExternalUri and opened outside. An exception from that path drops to the
      // toasts below.
      if (Html40532.this.externalHandling) {
        Uri fallbackUri = null;
        String fallbackUrl = null;
        try {
          if (UriUtils.isWebUri(uri)){
            this.lastUrl = url;
            return false;
          }
          fallbackUri = IntentFactory.toExternalUri(uri);
          fallbackUrl = fallbackUri.toString();
          try {
            // A missing handler is caught on its own, so it shows a toast and the link still
            // counts as handled.
            IntentUtils.openUrl(webView.getContext(), fallbackUrl);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(Html40532.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          this.lastUrl = fallbackUrl;
          return true;
        } catch (Exception e) {
        }
        // fallbackUri is still null when toExternalUri threw, so the toast then names the original
        // URI.
        if (UriUtils.isWebUri(uri)) {
          Toast.makeText(Html40532.this.getApplicationContext(), Html40532.this.getString(R.string.failed_to_open_url, new Object[] {UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
          this.lastUrl = url;
        } else if (fallbackUri != null){
          Toast.makeText(Html40532.this.getApplicationContext(), Html40532.this.getString(R.string.failed_to_open_url, new Object[] {UriUtils.toDisplayString(fallbackUri)}), Toast.LENGTH_SHORT).show();
          this.lastUrl = fallbackUrl;
        } else {
          Toast.makeText(Html40532.this.getApplicationContext(), Html40532.this.getString(R.string.failed_to_open_url, new Object[] {UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
          this.lastUrl = url;
        }
        return true;
      }

      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }

      // A request for about:blank replays lastUrl. If that URL used one of the listed special
      // schemes, it goes through handleUrlOverride again, so a last URL of tel:123 reopens the
      // dialer. Any other URL is reloaded in the view.
      if ("about:blank".equalsIgnoreCase(url)) {
        boolean isSpecialScheme = false;
        Uri lastUri = Uri.parse(this.lastUrl);
        if (lastUri != null) {
          String lastScheme = lastUri.getScheme();
          isSpecialScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
        }
        if (isSpecialScheme) {
          handleUrlOverride(webView, lastUri);
        } else {
          webView.loadUrl(this.lastUrl);
        }
        return true;
      }

      // Any other URL is recorded and left to the WebView to load.
      this.lastUrl = url;
      return false;
    }

    /**
     * Records the URI in lastUrl and starts an activity for the given action. A fallbackMessage of
     * 0 suppresses the toast when no activity can be started.
     */
    private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessage) {
      this.lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        Html40532.this.startActivity(intent);
      } catch (Exception e) {
          if (fallbackMessage != 0) {
            Toast.makeText(Html40532.this.getApplicationContext(), fallbackMessage, Toast.LENGTH_SHORT).show();
          }
          return false;
      }
      return true;
    }

    @Override
    public final void onLoadResource(WebView view, String url) {
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
      // Clears the loading flag and restores the refresh icon that animateRefreshItem replaced.
      Html40532.this.pageLoading = false;
      if (Html40532.this.refreshItem != null) {
        Html40532.this.refreshItem.setActionView(null);
      }
      // Pushes cookies gathered during the load into persistent storage.
      CookieSyncManager.getInstance().sync();
      // After the blank error page, history is cleared, so onKeyDown finds nothing to go back to
      // and Back leaves the activity.
      if (url.equals("about:blank"))
        view.clearHistory();
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      // about:blank is not recorded, so Refresh and Retry keep targeting the page that failed.
      if (!url.equals("about:blank")) {
        Html40532.this.reloadUrl = url;
      }
      Html40532.this.pageLoading = true;
      Html40532.this.animateRefreshItem();
    }

    @Override
    public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
      // The older error callback and the request-based one below both go to showErrorDialog, which
      // filters by URL.
      showErrorDialog(webView, failingUrl);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
      error.getErrorCode();
      showErrorDialog(webView, request.getUrl().toString());
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // The crashed WebView is destroyed and nulled. Returning true tells the system the crash was
      // handled, so the app process is not killed. The null checks elsewhere keep later lifecycle
      // and menu calls away from the destroyed view.
      if (Html40532.this.webView != null) {
        Html40532.this.webView.destroy();
        Html40532.this.webView = null;
      }
      return true;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // The request-based overload converts the request URL and shares handleUrlOverride with the
      // string overload.
      Uri url = request.getUrl();
      return handleUrlOverride(view, url);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
      // A null or empty URL is consumed so nothing loads, and lastUrl takes that value.
      if ((url == null) || (url.equals(""))) {
        this.lastUrl = url;
        return true;
      }

      Uri uri = Uri.parse(url);
      return handleUrlOverride(webView, uri);
    }
  }

  /**
   * Looks up a public no-argument WebView method by name and calls it on webView. Reflection
   * failures are swallowed, so a missing method makes the call a no-op.
   */
  private void invokeWebViewMethod(String methodName) {
    if (this.webView != null) {
      try {
        WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      } catch (NoSuchMethodException e) {
      }
    }
  }
}
