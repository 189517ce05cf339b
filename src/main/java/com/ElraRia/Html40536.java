/*
 * Shows HTML pages in a WebView, starting from an asset page named by an intent extra, from
 * restored WebView state, or from a URL in a string resource. Link taps are sorted by scheme: some
 * open in other apps, and the rest load in place. The two client classes share state with the
 * activity. currentUrl is set when a page starts loading and is used by Refresh and by the error
 * dialog. pageLoading and refreshItem drive the spinner on the Refresh menu item. The pending
 * location fields carry a web page's geolocation request across an asynchronous runtime permission
 * request that uses request code 1.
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

public class Html40536 extends AndromoActivity {
  /**
   * Set true in onResume and false in onPause. retryFailedLoad shows its dialog only while this is
   * true, so no dialog appears over a paused activity.
   */
  private boolean resumed;

  WebView webView;
  /**
   * -1 means no theme has been resolved yet, so onCreate resolves it only on the first pass.
   */
  int themeId = -1;
  MenuItem refreshItem;
  /**
   * Holds the URL of the last page that started loading, skipping about:blank. Refresh reloads it,
   * and retryFailedLoad compares failing URLs against it.
   */
  private String currentUrl;
  private int savedIndex = -1;
  /**
   * When true, sms and smsto links skip their own branch in handleUrlOverride and reach the
   * external branch. In that branch every non-web link is handed to another app.
   */
  private boolean openExternally = false;
  private boolean pageLoading = false;
  /**
   * Controls both the WebView's geolocation setting in onCreate and whether location prompts can
   * be granted. While it is false, every prompt is answered with a denial.
   */
  private boolean geolocationEnabled = false;
  /**
   * Feeds the built-in zoom, zoom support, overview mode and wide viewport settings together in
   * onCreate.
   */
  private boolean zoomEnabled = true;
  /**
   * Holds the WebView's geolocation callback and its origin while a permission request or
   * rationale dialog is open. onRequestPermissionsResult answers the callback and then clears both
   * fields.
   */
  private GeolocationPermissions.Callback pendingLocationCallback = null;
  private String pendingLocationOrigin = null;
  /**
   * Both location permissions are requested together with request code 1, which is the code
   * onRequestPermissionsResult checks for.
   */
  private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  // Calls a WebView lifecycle method by name, ignoring it where the method is unavailable
  private void invokeWebViewMethod(String methodName)
  {
    // webView becomes null after onRenderProcessGone destroys it, so lifecycle forwarding stops
    // from then on.
    if (this.webView != null)
    {
      try
      {
        // Looks the method up by name with no parameters. InvocationTargetException covers an
        // exception thrown inside the WebView method itself, and that is also ignored.
        WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
      }
      catch (NoSuchMethodException e)
      {
        return;
      }
      catch (IllegalAccessException e)
      {
        return;
      }
      catch (InvocationTargetException e)
      {
        return;
      }
    }
  }

  /**
   * Replaces the refresh item's view with a spinning ProgressBar, and onPageFinished restores the
   * icon by setting the action view to null. It is called from onPageStarted and also from
   * onCreateOptionsMenu, because the menu can be built after a load has already begun.
   */
  protected final void updateRefreshIcon()
  {
    if (this.refreshItem != null)
    {
      this.refreshItem.setActionView(new android.widget.ProgressBar(Html40536.this));
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Html40536_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "HTML Archive";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Static, so all instances of this activity share one checker.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (this.themeId == -1) {
      this.themeId = ThemeResolver.resolve(this);
    }
    setToolbarTitle(R.string.Html40536_activity_title);
    // Creates the sync manager that onResume, onPause and onPageFinished later reach through
    // getInstance, so it must exist before those callbacks run.
    CookieSyncManager.createInstance(this);
    this.webView = ((WebView)findViewById(R.id.webView1));
    this.webView.setWebChromeClient(new ArchiveWebChromeClient());
    if (this.geolocationEnabled) {
      this.webView.getSettings().setGeolocationEnabled(true);
    }
    this.webView.setWebViewClient(new ArchiveWebViewClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // Built from the package name. For example, package com.ElraRia gives
    // /data/data/com.ElraRia/databases/.
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance();
    CookieManager.setAcceptFileSchemeCookies(true);
    // Mixed content mode and third-party cookie control exist only from API 21, so older devices
    // skip both calls.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    // Pinch zoom stays available while the on-screen zoom buttons are hidden.
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    // Downloads are handed to an app that views the URL with its MIME type. If no such app exists,
    // the URL goes to IntentUtils.openUrl instead.
    this.webView.setDownloadListener(new DownloadListener()
    {
      @Override
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
      {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.parse(url), mimetype);
        try
        {
          Html40536.this.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
          IntentUtils.openUrl(Html40536.this.webView.getContext(), url);
        }
      }
    });
    String navPage = "";
    Intent intent = getIntent();
    if (intent != null) {
      navPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
    }
    if ((navPage != null) && (!navPage.equals("")))
    {
      String navUrl = "file:///android_asset/Html40536".concat(String.valueOf(navPage));
      this.webView.loadUrl(navUrl);
    }
    else if (savedInstanceState != null)
    {
      // Brings back the history written by onSaveInstanceState when the activity is recreated
      // without a navigation extra.
      this.webView.restoreState(savedInstanceState);
    }
    else
    {
      this.webView.loadUrl(getString(R.string.Html40536_webview_content));
    }
    // onDelayedAdLoad repeats this same call into the same layout.
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // Stored so the page callbacks can swap the item's view. If a page is already loading when the
    // menu is built, the spinner is applied at once.
    this.refreshItem = menu.findItem(R.id.refresh);
    if (this.pageLoading) {
      updateRefreshIcon();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The Back key steps back through page history first, and the activity
    // handles it only when no history is left.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack()))
    {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.refresh)
    {
      if (this.webView != null) {
        if (this.currentUrl != null) {
          // After a failed load the WebView shows about:blank, but currentUrl still holds the
          // failed page, because onPageStarted ignores about:blank. Loading currentUrl therefore
          // retries the real page, where reload would only repeat the blank one.
          this.webView.loadUrl(this.currentUrl);
        } else {
          this.webView.reload();
        }
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    invokeWebViewMethod("onPause");
    // Cookie syncing is paused together with the WebView and restarts in onResume.
    CookieSyncManager.getInstance().stopSync();
    this.resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Only a result for request code 1 that arrives with a request still pending is handled here.
    // Every other result goes to the parent class.
    if ((requestCode == 1) && (this.pendingLocationCallback != null) && (this.pendingLocationOrigin != null))
    {
      // Location is granted only if every requested permission was granted
      boolean allowed = grantResults.length > 0;
      for (int grantResult : grantResults)
      {
        // An empty grantResults array counts as denied.
        if (grantResult != PackageManager.PERMISSION_GRANTED)
        {
          allowed = false;
          break;
        }
      }
      // The last argument false asks the WebView not to remember this decision, so the page can
      // prompt again. Clearing both fields stops a later result from answering the same callback
      // twice.
      this.pendingLocationCallback.invoke(this.pendingLocationOrigin, allowed, false);
      this.pendingLocationCallback = null;
      this.pendingLocationOrigin = null;
      return;
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    this.resumed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.webView != null) {
      // Writes the WebView's back/forward history into the bundle that onCreate passes to
      // restoreState.
      this.webView.saveState(outState);
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }

  @Override
  protected void setContentView()
  {
    // The layout must contain webView1 and contentAdLayout, because onCreate looks up both.
    setContentView(R.layout.webview_main);
  }

  final class ArchiveWebChromeClient extends WebChromeClient
  {
    @Override
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Grants double the size the page estimated. For example, an estimate of 5 MB raises the
      // quota to 10 MB.
      quotaUpdater.updateQuota(2L * estimatedSize);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
    {
      // The order of checks is as follows. If the feature is off, the request is denied. If both
      // permissions are already granted, it is allowed. Otherwise the callback is stored and the
      // user is either shown a rationale dialog or asked directly, and the answer arrives in
      // onRequestPermissionsResult.
      if (Html40536.this.geolocationEnabled)
      {
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html40536.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(Html40536.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED))
        {
          callback.invoke(origin, true, false);
        }
        else
        {
          Html40536.this.pendingLocationCallback = callback;
          Html40536.this.pendingLocationOrigin = origin;
          // The rationale dialog appears when the system reports that an explanation should be
          // shown for either permission. OK then asks for both permissions, while Cancel or
          // dismissing the dialog denies the request.
          if ((ActivityCompat.shouldShowRequestPermissionRationale(Html40536.this, "android.permission.ACCESS_FINE_LOCATION")) || (ActivityCompat.shouldShowRequestPermissionRationale(Html40536.this, "android.permission.ACCESS_COARSE_LOCATION")))
          {
            String message = Html40536.this.getString(R.string.location_permission_request);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dialog, int which)
              {
                // Only the positive and negative buttons trigger any action, and all other button
                // values are ignored.
                switch (which)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Html40536.this, Html40536.locationPermissions, 1);
                    return;
                  case DialogInterface.BUTTON_NEGATIVE:
                    Html40536.this.pendingLocationCallback.invoke(Html40536.this.pendingLocationOrigin, false, false);
                }
              }
            };
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40536.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener);
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialog)
              {
                Html40536.this.pendingLocationCallback.invoke(Html40536.this.pendingLocationOrigin, false, false);
              }
            };
            android.support.v7.app.AlertDialog alertDialog = builder.setOnCancelListener(onCancelListener).create();
            alertDialog.show();
          }
          else
          {
            ActivityCompat.requestPermissions(Html40536.this, Html40536.locationPermissions, 1);
          }
        }
      }
      else {
        callback.invoke(origin, false, false);
      }
    }
  }

  final class ArchiveWebViewClient extends WebViewClient
  {
    /**
     * Holds the last URL that the override logic handled or launched. When the WebView is asked to
     * load about:blank, this URL is what gets reopened.
     */
    String lastUrl = "";

    /**
     * Records the URI as lastUrl before launching it, so that a following about:blank can replay
     * it. Any launch failure shows a toast and returns false.
     */
    private boolean launchUriIntent(Uri uri, String scheme)
    {
      lastUrl = uri.toString();
      try
      {
        Html40536.this.startActivity(IntentUtils.createIntent(uri, scheme));
        return true;
      }
      catch (Exception e)
      {
        Toast.makeText(Html40536.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * Returns true when the link is dealt with here and the WebView must not load it, and false to
     * let the WebView load it. Checks run in this order: app URIs, tel, sms and smsto (only when
     * openExternally is off), mailto, geo, market, vnd.youtube, the external mode, one asset URL,
     * about:blank, and finally an ordinary in-place load.
     */
    private boolean handleUrlOverride(final WebView webView, Uri uri)
    {
      String scheme = uri.getScheme();
      String uriString = uri.toString();
      if (UriUtils.isAppUri(uri))
      {
        if (!IntentUtils.openUri(Html40536.this, uri)) {
          Toast.makeText(Html40536.this.getApplicationContext(), Html40536.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(uri) }), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme))
      {
        // Opens the dialer with the number already filled in, rather than placing the call. If the
        // dialer cannot be started, a toast explains why.
        launchIntent("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      if (!Html40536.this.openExternally) {
        if (("sms".equals(scheme)) || ("smsto".equals(scheme)))
        {
          launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
          return true;
        }
      }
      if ("mailto".equals(scheme))
      {
        launchIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme))
      {
        launchIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme))
      {
        launchIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme))
      {
        launchIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      // In external mode, web URIs still load inside the WebView. Any other URI is converted with
      // toExternalUri and opened through IntentUtils.openUrl, and a missing app only produces a
      // toast.
      if (Html40536.this.openExternally)
      {
        Uri uriWithDefaultScheme = null;
        String uriWithDefaultSchemeStr = null;
        try
        {
          if (UriUtils.isWebUri(uri))
          {
            lastUrl = uriString;
            return false;
          }
          uriWithDefaultScheme = IntentFactory.toExternalUri(uri);
          uriWithDefaultSchemeStr = uriWithDefaultScheme.toString();
          try
          {
            IntentUtils.openUrl(webView.getContext(), uriWithDefaultSchemeStr);
          }
          catch (ActivityNotFoundException notFound)
          {
            Toast.makeText(Html40536.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = uriWithDefaultSchemeStr;
          return true;
        }
        catch (Exception e)
        {
          // falls through to the failure message below
        }
        // The failure message depends on how far the steps got: the URI was a web URI, a converted
        // URI was built, or neither happened.
        if (UriUtils.isWebUri(uri)) {
          Toast.makeText(Html40536.this.getApplicationContext(), Html40536.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)) }), Toast.LENGTH_SHORT).show();
        } else if (uriWithDefaultScheme != null) {
          Toast.makeText(Html40536.this.getApplicationContext(), Html40536.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(uriWithDefaultScheme) }), Toast.LENGTH_SHORT).show();
          lastUrl = uriWithDefaultSchemeStr;
          return true;
        } else {
          Toast.makeText(Html40536.this.getApplicationContext(), Html40536.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(uri) }), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uriString;
        return true;
      }
      // This exact asset URL loads in the WebView without changing lastUrl.
      if ("file:///android_asset/webkit/".equals(uriString)) {
        return false;
      }
      if ("about:blank".equalsIgnoreCase(uriString))
      {
        // A blank page replaces the last url; reopen that url or hand its scheme off again
        Uri lastUri = Uri.parse(lastUrl);
        boolean externalScheme = false;
        if (lastUri != null)
        {
          String lastScheme = lastUri.getScheme();
          // If lastUrl used one of the listed schemes, it is sent through handleUrlOverride again,
          // which launches the same external app again. For example, a last link of "mailto:x"
          // re-runs the mailto branch. Any other URL is loaded into the WebView.
          if (("andromo".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme))) {
            externalScheme = true;
          }
        }
        if (externalScheme) {
          handleUrlOverride(webView, lastUri);
        } else {
          webView.loadUrl(lastUrl);
        }
        return true;
      }
      lastUrl = uriString;
      return false;
    }

    /**
     * An errorMessageId of 0 means a failure produces no toast.
     */
    private boolean launchIntent(final String action, final Uri uri, final int errorMessageId)
    {
      lastUrl = uri.toString();
      try
      {
        Html40536.this.startActivity(new Intent(action, uri));
        return true;
      }
      catch (Exception e)
      {
        if (errorMessageId != 0) {
          Toast.makeText(Html40536.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    private void retryFailedLoad(final WebView webView, String failingUrl)
    {
      // Only a failure of the page in currentUrl is handled, so errors from other resources are
      // ignored. The page is swapped for about:blank, and the dialog appears only when the
      // activity is resumed and not finishing.
      if ((Html40536.this.currentUrl != null) && (Html40536.this.currentUrl.equals(failingUrl)))
      {
        webView.loadUrl("about:blank");
        if ((Html40536.this.resumed) && (!Html40536.this.isFinishing()))
        {
          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40536.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              if (Html40536.this.currentUrl != null) {
                // currentUrl still names the failing page at this point, because onPageStarted
                // does not record about:blank, so Retry loads that page again.
                webView.loadUrl(Html40536.this.currentUrl);
              }
            }
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }
          });
          android.support.v7.app.AlertDialog alertDialog = builder.create();
          alertDialog.show();
        }
      }
    }

    @Override
    public final void onLoadResource(WebView view, String url) {}

    @Override
    public final void onPageFinished(WebView view, String url)
    {
      // Loading stops, the spinner is removed and cookies are synced. Clearing history on the
      // blank page leaves canGoBack false, so Back then goes to the activity instead of back to
      // the page that failed.
      Html40536.this.pageLoading = false;
      if (Html40536.this.refreshItem != null) {
        Html40536.this.refreshItem.setActionView(null);
      }
      CookieSyncManager.getInstance().sync();
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // about:blank is skipped so that currentUrl keeps the page that failed and Refresh or Retry
      // can load it again.
      if (!url.equals("about:blank")) {
        Html40536.this.currentUrl = url;
      }
      Html40536.this.pageLoading = true;
      Html40536.this.updateRefreshIcon();
    }

    @Override
    public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
    {
      // Both error callbacks pass the URL that failed to retryFailedLoad, which then checks it
      // against currentUrl.
      retryFailedLoad(webView, failingUrl);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error)
    {
      error.getErrorCode();
      // The request-based callback also reports failed resources within a page. The check against
      // currentUrl inside retryFailedLoad ignores those.
      retryFailedLoad(webView, request.getUrl().toString());
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
    {
      // The destroyed WebView is dropped from the field, so the null checks in onKeyDown,
      // onOptionsItemSelected, onSaveInstanceState and invokeWebViewMethod skip it. Returning true
      // tells the system the app has handled the lost renderer.
      if (Html40536.this.webView != null)
      {
        Html40536.this.webView.destroy();
        Html40536.this.webView = null;
      }
      return true;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, String url)
    {
      return super.shouldInterceptRequest(webView, url);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request)
    {
      // Both override callbacks share handleUrlOverride, so the scheme checks run the same way
      // whichever one the platform calls.
      return handleUrlOverride(webView, request.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url)
    {
      // A null or empty URL is stored as lastUrl and blocked, so the WebView never tries to load
      // it.
      if ((url != null) && (!url.equals(""))) {
        return handleUrlOverride(webView, Uri.parse(url));
      }
      lastUrl = url;
      return true;
    }
  }
}
