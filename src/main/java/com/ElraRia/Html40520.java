/*
 * Shows HTML content in a WebView, choosing in this order an asset page named by an intent extra,
 * the WebView state saved in the bundle, or a default URL from resources. onCreate sets up
 * storage, cookies, zoom and downloads. HtmlWebViewClient then routes each navigation by scheme,
 * handing dial, mail, map, market, video and SMS links to other activities and recording the last
 * handled URL in lastUrl. The page start and finish callbacks share currentUrl and isLoading with
 * the activity, which use them to drive the refresh item's spinner and to pick the target for
 * refresh and retry. Geolocation prompts from pages are answered at once, through a runtime
 * permission request, or after an explanation dialog. While a request is open, the pending
 * callback and origin are kept until onRequestPermissionsResult answers them.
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

public class Html40520
  extends AndromoActivity
{
  /**
   * Both location permissions are requested together under request code 1, and a page's prompt is
   * granted outright only when both are already held.
   */
  private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  WebView webView;
  /**
   * Set in onCreateOptionsMenu and null until the menu is built, so every use checks for null
   * first.
   */
  MenuItem refreshItem;
  int themeId = -1;
  private boolean isResumed;
  /**
   * URL of the last page started, other than about:blank. Refresh and Retry reload it, and
   * handleLoadError compares against it to tell a failed main page from a failed subresource.
   */
  private String currentUrl;
  private int stateValue = -1;
  private boolean openLinksExternally = false;
  /**
   * True from onPageStarted until onPageFinished, so a menu built after a load has begun can still
   * show the spinner.
   */
  private boolean isLoading = false;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * Pending geolocation answer, held together with geolocationOrigin while a permission request or
   * dialog is open.
   */
  private GeolocationPermissions.Callback geolocationCallback = null;
  private String geolocationOrigin = null;
  
  // Calls a no-argument WebView method by name, ignoring failures
  private void invokeWebViewMethod(String methodName)
  {
    if (this.webView != null)
    {
      try
      {
        // Calling by reflection means a method that is missing, or one that throws, is swallowed
        // here, so a lifecycle pass never fails at this step.
        WebView.class.getMethod(methodName).invoke(this.webView);
      }
      catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {}
    }
  }
  
  protected final void showLoadingIndicator()
  {
    if (this.refreshItem != null) {
      // The progress bar takes the place of the refresh icon until onPageFinished clears the
      // action view.
      this.refreshItem.setActionView(new android.widget.ProgressBar(Html40520.this));
    }
  }
  
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Html40520_activity_title);
  }
  
  protected String getActivityTypeForAnalytics()
  {
    return "HTML Archive";
  }
  
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // -1 marks the theme as not yet resolved, so it is resolved once per instance.
    if (this.themeId == -1) {
      this.themeId = ThemeResolver.resolve(this);
    }
    setToolbarTitle(R.string.Html40520_activity_title);
    // The sync manager is created here because onResume, onPause and onPageFinished all call
    // getInstance on it.
    CookieSyncManager.createInstance(this);
    this.webView = ((WebView)findViewById(R.id.webView1));
    this.webView.setWebChromeClient(new HtmlWebChromeClient());
    if (this.geolocationEnabled) {
      this.webView.getSettings().setGeolocationEnabled(true);
    }
    this.webView.setWebViewClient(new HtmlWebViewClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // Web SQL databases are stored under the app's own data directory, which is built from the
    // package name.
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance();
    CookieManager.setAcceptFileSchemeCookies(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      // Compatibility mode lets a secure page load some insecure content rather than blocking all
      // of it. Third-party cookie acceptance is set per WebView and only exists from Lollipop on.
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // All the zoom-related settings follow zoomEnabled. On-screen zoom buttons stay hidden, so
    // only pinch zoom is offered.
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    this.webView.setDownloadListener(new DownloadListener()
    {
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
      {
        // A download is offered to any app that can view the URL with its MIME type. If no such
        // app exists, the URL is opened through IntentUtils instead.
        Intent viewIntent = new Intent("android.intent.action.VIEW");
        viewIntent.setDataAndType(Uri.parse(url), mimeType);
        try
        {
          Html40520.this.startActivity(viewIntent);
          return;
        }
        catch (ActivityNotFoundException exception)
        {
          IntentUtils.openUrl(Html40520.this.webView.getContext(), url);
        }
      }
    });
    Intent intent = getIntent();
    String page = "";
    if (intent != null) {
      page = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
    }
    if ((page != null) && (!page.equals("")))
    {
      StringBuilder urlBuilder = new StringBuilder("file:///android_asset/Html40520");
      urlBuilder.append(page);
      page = urlBuilder.toString();
      this.webView.loadUrl(page);
    }
    else if (savedInstanceState != null)
    {
      // Saved history is restored only when no page extra is present, so an explicit page wins
      // over the state saved before a recreate.
      this.webView.restoreState(savedInstanceState);
    }
    else
    {
      this.webView.loadUrl(getString(R.string.Html40520_webview_content));
    }
    // The content ad is placed in its own layout here, and onDelayedAdLoad repeats the same call
    // later.
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    this.refreshItem = menu.findItem(R.id.refresh);
    // The menu can be built after a page has started loading, so the spinner is restored here
    // instead of waiting for the next onPageStarted.
    if (this.isLoading) {
      showLoadingIndicator();
    }
    return super.onCreateOptionsMenu(menu);
  }
  
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }
  
  public void onDestroy()
  {
    super.onDestroy();
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back walks WebView history before leaving the activity.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack()))
    {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() != R.id.refresh) {
      return super.onOptionsItemSelected(item);
    }
    if (this.webView != null) {
      // Refresh reloads the last started page by its URL, even if about:blank is now showing after
      // an error. Before any page has started, it falls back to reload().
      if (this.currentUrl != null) {
        this.webView.loadUrl(this.currentUrl);
      } else {
        this.webView.reload();
      }
    }
    return true;
  }
  
  public void onPause()
  {
    super.onPause();
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    // Cleared here and set again in onResume, so handleLoadError shows its dialog only while the
    // activity is in the foreground.
    this.isResumed = false;
  }
  
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Only request code 1 with a pending callback and origin is handled here. Every other result
    // goes to the superclass.
    if ((requestCode == 1) && (this.geolocationCallback != null) && (this.geolocationOrigin != null))
    {
      boolean granted = true;
      // An empty result array counts as denied, and otherwise every entry must be granted.
      // Example: the array [GRANTED, DENIED] stops at index 1 and denies.
      if (grantResults.length > 0)
      {
        for (int index = 0; index < grantResults.length; index++)
        {
          if (grantResults[index] != PackageManager.PERMISSION_GRANTED)
          {
            granted = false;
            break;
          }
        }
      }
      else
      {
        granted = false;
      }
      // The false third argument means the WebView does not remember the answer, so the page can
      // prompt again later.
      this.geolocationCallback.invoke(this.geolocationOrigin, granted, false);
      // Clearing both fields keeps a later permission result from answering the same prompt twice.
      this.geolocationCallback = null;
      this.geolocationOrigin = null;
      return;
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
  
  public void onResume()
  {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    this.isResumed = true;
  }
  
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.webView != null) {
      // The back/forward list is written into the same bundle that onCreate restores from when no
      // page extra is given.
      this.webView.saveState(outState);
    }
  }
  
  public void onStart()
  {
    super.onStart();
  }
  
  public void onStop()
  {
    super.onStop();
  }
  
  protected void setContentView()
  {
    setContentView(R.layout.webview_main);
  }
  
  final class HtmlWebChromeClient
    extends WebChromeClient
  {
    private HtmlWebChromeClient() {}
    
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Each quota overflow is met with twice the estimated size. For example, an estimate of 5 MB
      // grants 10 MB.
      quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
    }
    
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
      // When geolocation is off, the origin is denied at the bottom without asking the user.
      if (Html40520.this.geolocationEnabled)
      {
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html40520.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(Html40520.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED))
        {
          callback.invoke(origin, true, false);
          return;
        }
        // These are stored before asking, because the answer arrives later, in the dialog
        // listeners or in onRequestPermissionsResult.
        Html40520.this.geolocationCallback = callback;
        Html40520.this.geolocationOrigin = origin;
        // If neither permission needs a rationale, the system request is made directly. Otherwise
        // an explanation dialog comes first.
        if ((!ActivityCompat.shouldShowRequestPermissionRationale(Html40520.this, "android.permission.ACCESS_FINE_LOCATION")) && (!ActivityCompat.shouldShowRequestPermissionRationale(Html40520.this, "android.permission.ACCESS_COARSE_LOCATION")))
        {
          ActivityCompat.requestPermissions(Html40520.this, Html40520.locationPermissions, 1);
          return;
        }
        String message = Html40520.this.getString(R.string.location_permission_request);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which)
          {
            // The negative button denies at once. The positive button starts
            // the system request, which is answered later in onRequestPermissionsResult.
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE: 
              Html40520.this.geolocationCallback.invoke(Html40520.this.geolocationOrigin, false, false);
              break;
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Html40520.this, Html40520.locationPermissions, 1);
              return;
            default: 
              break;
            }
          }
        };
        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog)
          {
            // Dismissing the dialog with Back or an outside tap denies the origin, just as the
            // negative button does.
            Html40520.this.geolocationCallback.invoke(Html40520.this.geolocationOrigin, false, false);
          }
        };
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(Html40520.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(dialogCancelListener).create().show();
        return;
      }
      callback.invoke(origin, false, false);
    }
  }
  
  final class HtmlWebViewClient
    extends WebViewClient
  {
    String lastUrl = "";
    
    private HtmlWebViewClient() {}
    
    // Replaces a failed main page with a blank one and offers a retry
    private void handleLoadError(final WebView view, String failingUrl)
    {
      // Only an error for the page last started counts, so a failed image or script leaves the
      // page as it is.
      if ((Html40520.this.currentUrl != null) && (Html40520.this.currentUrl.equals(failingUrl)))
      {
        // The blank page does not overwrite currentUrl, because onPageStarted skips about:blank,
        // so Retry still knows what to reload.
        view.loadUrl("about:blank");
        // The dialog is only built for a resumed, non-finishing activity, and otherwise the blank
        // page is left without a prompt.
        if ((Html40520.this.isResumed) && (!Html40520.this.isFinishing()))
        {
          android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html40520.this);
          dialogBuilder.setTitle("No Internet connection");
          dialogBuilder.setMessage("Please check your connection and try again.");
          dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
          {
            public final void onClick(DialogInterface dialog, int which)
            {
              if (Html40520.this.currentUrl != null) {
                view.loadUrl(Html40520.this.currentUrl);
              }
            }
          });
          dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
          {
            public final void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }
          });
          dialogBuilder.create().show();
        }
      }
    }
    
    private boolean startSmsActivity(Uri uri, String scheme)
    {
      // lastUrl is recorded before the attempt, so a later about:blank navigation replays this
      // link.
      this.lastUrl = uri.toString();
      try
      {
        Html40520.this.startActivity(IntentUtils.createIntent(uri, scheme));
        return true;
      }
      catch (Exception exception)
      {
        Toast.makeText(Html40520.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }
    
    private boolean handleUri(WebView view, Uri uri)
    {
      String scheme = uri.getScheme();
      String url = uri.toString();
      // App URIs are always consumed. A toast reports the case where IntentUtils could not open
      // them.
      if (UriUtils.isAppUri(uri))
      {
        if (!IntentUtils.openUri(Html40520.this, uri)) {
          Toast.makeText(Html40520.this.getApplicationContext(), Html40520.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        this.lastUrl = uri.toString();
        return true;
      }
      // tel links are handled whatever openLinksExternally is set to, while sms and smsto are
      // handled here only when links stay internal. Otherwise they reach the external branch
      // below.
      if ("tel".equals(scheme))
      {
        startActionActivity("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      if ((!Html40520.this.openLinksExternally) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
      {
        startSmsActivity(IntentFactory.buildUri(uri, 5432), scheme);
        return true;
      }
      if ("mailto".equals(scheme))
      {
        startActionActivity("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme))
      {
        startActionActivity("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme))
      {
        startActionActivity("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme))
      {
        startActionActivity("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      // In external mode, web URIs still load in the WebView by returning false. Any other URI is
      // converted and handed to another app, and an exception during conversion drops through to
      // the toasts below.
      if (Html40520.this.openLinksExternally)
      {
        String externalUrl = null;
        Uri externalUri = null;
        try
        {
          if (UriUtils.isWebUri(uri))
          {
            this.lastUrl = url;
            return false;
          }
          externalUri = IntentFactory.toExternalUri(uri);
          externalUrl = externalUri.toString();
          try
          {
            IntentUtils.openUrl(view.getContext(), externalUrl);
          }
          catch (ActivityNotFoundException exception)
          {
            Toast.makeText(Html40520.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          this.lastUrl = externalUrl;
          return true;
        }
        catch (Exception exception) {}
        // The failure toast shows the original URI, unless conversion produced an external URI
        // before failing.
        if (UriUtils.isWebUri(uri))
        {
          Toast.makeText(Html40520.this.getApplicationContext(), Html40520.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
        }
        else
        {
          if (externalUri != null)
          {
            Toast.makeText(Html40520.this.getApplicationContext(), Html40520.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
            this.lastUrl = externalUrl;
            return true;
          }
          Toast.makeText(Html40520.this.getApplicationContext(), Html40520.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        this.lastUrl = url;
        return true;
      }
      // This asset URL loads inside the WebView without replacing lastUrl.
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      // A blank page replaces the previous link, so that link is handled again
      if ("about:blank".equalsIgnoreCase(url))
      {
        // Example: after a tap on a tel link, lastUrl holds the dial URI, so a blank navigation
        // dials again. If lastUrl holds an http page, that page is reloaded instead.
        Uri previousUri = Uri.parse(this.lastUrl);
        boolean isSpecialScheme = false;
        if (previousUri != null)
        {
          String previousScheme = previousUri.getScheme();
          if (("andromo".equals(previousScheme)) || ("tel".equals(previousScheme)) || ("mailto".equals(previousScheme)) || ("geo".equals(previousScheme)) || ("market".equals(previousScheme)) || ("vnd.youtube".equals(previousScheme)) || ("sms".equals(previousScheme)) || ("smsto".equals(previousScheme))) {
            isSpecialScheme = true;
          }
        }
        // The recursion stops after one level, because each listed scheme differs from
        // about:blank.
        if (isSpecialScheme) {
          handleUri(view, previousUri);
        } else {
          view.loadUrl(this.lastUrl);
        }
        return true;
      }
      // An ordinary link is recorded and left for the WebView to load.
      this.lastUrl = url;
      return false;
    }
    
    private boolean startActionActivity(String action, Uri uri, int errorMessageId)
    {
      this.lastUrl = uri.toString();
      try
      {
        Html40520.this.startActivity(new Intent(action, uri));
        return true;
      }
      catch (Exception exception)
      {
        // An id of zero suppresses the toast, so the failure is silent apart from the false return
        // value.
        if (errorMessageId != 0) {
          Toast.makeText(Html40520.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
        }
      }
      return false;
    }
    
    public final void onLoadResource(WebView view, String url) {}
    
    public final void onPageFinished(WebView view, String url)
    {
      // Ends the loading state begun in onPageStarted and gives the refresh icon back.
      Html40520.this.isLoading = false;
      if (Html40520.this.refreshItem != null) {
        Html40520.this.refreshItem.setActionView(null);
      }
      // Cookies are flushed to storage after each page finishes.
      CookieSyncManager.getInstance().sync();
      // Emptying the history on the blank page makes canGoBack false, so Back leaves the activity
      // instead of returning to the failed page.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }
    
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // Skipping about:blank keeps currentUrl pointing at the real page for refresh and retry.
      if (!url.equals("about:blank")) {
        Html40520.this.currentUrl = url;
      }
      Html40520.this.isLoading = true;
      Html40520.this.showLoadingIndicator();
    }
    
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      handleLoadError(view, failingUrl);
    }
    
    @TargetApi(Build.VERSION_CODES.N)
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
      error.getErrorCode();
      handleLoadError(view, request.getUrl().toString());
    }
    
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
    {
      // After the renderer dies, the WebView is destroyed and the field is nulled, which the null
      // checks elsewhere rely on. Returning true reports the crash as handled, so the app process
      // keeps running.
      if (Html40520.this.webView != null)
      {
        Html40520.this.webView.destroy();
        Html40520.this.webView = null;
      }
      return true;
    }
    
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }
    
    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      // Newer overload, which routes through the same scheme handling as the string version below.
      return handleUri(view, request.getUrl());
    }
    
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // A null or empty URL is blocked, and lastUrl takes that value.
      if ((url != null) && (!url.equals(""))) {
        return handleUri(view, Uri.parse(url));
      }
      this.lastUrl = url;
      return true;
    }
  }
}
