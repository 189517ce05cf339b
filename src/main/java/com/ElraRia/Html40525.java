/*
 * Shows one web page (a bundled asset page or a configured URL) in a full-screen WebView, with
 * JavaScript, storage, cookies and zoom set up in onCreate before the first load. UrlWebViewClient
 * sees every navigation through handleUrl, which keeps ordinary pages in the WebView and passes
 * phone, SMS, mail, map, store and video links to other apps as intents. The refresh menu item
 * shows a spinner while a page loads. A failed main-page load is replaced by a blank page and a
 * retry dialog. Geolocation prompts from pages go through the Android runtime permission flow,
 * with the pending prompt held in fields until onRequestPermissionsResult answers it.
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

public class Html40525 extends AndromoActivity
{
   /**
    * Set in onCreate and set to null by onRenderProcessGone, so later uses check it for null
    * first.
    */
   WebView webView;
   /**
    * The last URL that began loading, other than about:blank; refresh and the retry dialog reload
    * it, and handleLoadError reacts only to failures of this URL.
    */
   private String currentUrl;
   /**
    * Null until onCreateOptionsMenu runs, so every update to the spinner checks it first.
    */
   MenuItem refreshItem;
   /**
    * True between onResume and onPause; the load-error dialog is shown only while this is set.
    */
   private boolean resumed;
   /**
    * A value of -1 means the theme is not resolved yet; onCreate resolves it once.
    */
   int themeResId = -1;

   private int pendingIndex = -1;
   /**
    * When true, handleUrl keeps web URIs in the WebView and opens every other unmatched URI
    * outside the app; it also turns off the SMS branch, so SMS links take that external path.
    */
   private boolean useExternalHandler = false;
   /**
    * Set by onPageStarted and cleared by onPageFinished, so a menu built during a load can show
    * the spinner at once.
    */
   private boolean isPageLoading = false;

   /**
    * While false, WebView geolocation is not turned on and every page prompt is denied.
    */
   private boolean geolocationEnabled = false;
   /**
    * Drives five zoom and viewport settings together in onCreate.
    */
   private boolean zoomEnabled = true;

   /**
    * Held while a runtime permission request or rationale dialog is open, then answered and
    * cleared by onRequestPermissionsResult for request code 1.
    */
   private GeolocationPermissions.Callback pendingLocationCallback = null;
   private String pendingLocationOrigin = null;


   @Override
   protected String getActivityTitleForAnalytics() { return getString(R.string.Html40525_activity_title); }

   @Override
   protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

   @Override
   public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

   @Override
   protected void setContentView() { setContentView(R.layout.webview_main); }

   /**
    * Moving back through page history happens in onKeyDown, which consumes the back key while
    * history exists, so this runs only when there is nothing to go back to.
    */
   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Looks up a public no-argument WebView method by name and calls it; any lookup or call failure
    * is swallowed, so the lifecycle callers go on regardless. Does nothing once the WebView has
    * been destroyed.
    */
   private void invokeWebViewMethod(String methodName)
   {
      if(webView != null)
      {
         try { WebView.class.getMethod(methodName).invoke(webView); }
         catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException e) { /* do nothing */ }
      }
   }

   /**
    * Swaps the refresh item's view for an indeterminate spinner; onPageFinished sets the action
    * view back to null to restore the normal icon.
    */
   protected final void updateRefreshItem()
   {
      if (refreshItem != null)
      {
         refreshItem.setActionView(new android.widget.ProgressBar(Html40525.this));
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      if(themeResId == -1) themeResId = ThemeResolver.resolve(this);

      setToolbarTitle(R.string.Html40525_activity_title);


      // CookieSyncManager.getInstance throws unless createInstance has run, and onResume, onPause
      // and onPageFinished all call getInstance.
      CookieSyncManager.createInstance(this);

      webView = (WebView) findViewById(R.id.webView1);
      // Both clients are set before any loadUrl below, so the first navigation and its errors
      // already go through them.
      webView.setWebChromeClient(new PermissionWebChromeClient());
      if(geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
      webView.setWebViewClient(new UrlWebViewClient());
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);
      webView.getSettings().setDatabaseEnabled(true);
      // Database files go under the app's private data folder, built from the package name.
      webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
      webView.getSettings().setDomStorageEnabled(true);
      CookieManager.getInstance().setAcceptCookie(true);
      CookieManager.setAcceptFileSchemeCookies(true);
      // Mixed-content mode and third-party cookie control exist only from Lollipop on.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
         webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }
      if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      // With zoomEnabled true, pinch zoom works without on-screen buttons, and the page uses a
      // wide viewport and starts zoomed out to fit the screen.
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);
      // A download is handed to any app that can view that URL and MIME type; if no app matches,
      // IntentUtils.openUrl gets the URL instead.
      webView.setDownloadListener(new DownloadListener() {

         @Override
         public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
         {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimeType);
            try { startActivity(intent); }
            catch(ActivityNotFoundException ane)
            {
               IntentUtils.openUrl(webView.getContext(), url);
            }
         }
      });

      String navigationPage = "";
      Intent intent = getIntent();
      if(intent != null)
      {
         navigationPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
      }

      if(navigationPage == null || navigationPage.equals(""))
      {
         if(savedInstanceState != null)
         {
            // After recreation, such as rotation, the history saved by onSaveInstanceState comes
            // back instead of the start page loading again.
            webView.restoreState(savedInstanceState);
         }
         else
         {
            webView.loadUrl(getString(R.string.Html40525_webview_content));
         }
      }
      else
      {
         String pageUrl = "file:///android_asset/Html40525" + navigationPage;
        webView.loadUrl(pageUrl);
      }

      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.webview_options_menu, menu);
      // If onPageStarted ran before the menu existed, the spinner is applied here so the item
      // matches the load in progress.
      refreshItem = menu.findItem(R.id.refresh);
      if(isPageLoading) updateRefreshItem();
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // While the WebView has history, back goes to the previous page. Once onPageFinished clears
      // history after about:blank, back falls through to normal handling.
      if(keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
      {
         webView.goBack();
         return true;
      }

      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch(item.getItemId())
      {
         // The page reloads from currentUrl rather than reload() so that, after an error swapped
         // in about:blank, the failed URL is fetched again; reload() is used only when nothing has
         // started loading yet.
         case R.id.refresh:
            if(webView != null)
            {
               if(currentUrl != null) webView.loadUrl(currentUrl);
               else webView.reload();
            }
            return true;

         default:
            return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // called through reflection so that a missing method is ignored
      invokeWebViewMethod("onPause");
      // Pausing cookie sync here pairs with startSync in onResume.
      CookieSyncManager.getInstance().stopSync();
      resumed = false;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // Request code 1 is the one the chrome client uses; the result is taken only while a
      // geolocation prompt is waiting. Access counts as granted only if there is at least one
      // result and every result is granted, so an empty array from an interrupted request means
      // denial.
      if(requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null)
      {
         // check whether the permission has been granted.
         boolean hasPermission = false;

         if(grantResults.length > 0)
         {
            hasPermission = true;
            for (int grantResult : grantResults)
            {
               if (grantResult != PackageManager.PERMISSION_GRANTED) { hasPermission = false; break; }
            }
         }

         // Report permission to the WebView.
         pendingLocationCallback.invoke(pendingLocationOrigin, hasPermission, false);
         // Cleared so a later result cannot answer the same prompt twice; the final false passed
         // to invoke means the decision is not remembered.
         pendingLocationCallback = null;
         pendingLocationOrigin = null;
      }
      else
      {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
      // called through reflection so that a missing method is ignored
      invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
      resumed = true;
   }

   @Override
   public void onSaveInstanceState(Bundle bundle)
   {
      super.onSaveInstanceState(bundle);
      // Stores the back/forward list in the bundle; onCreate reads it back with restoreState when
      // no navigation extra is present.
      if(webView != null) webView.saveState(bundle);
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

   /**
    * Answers page storage-quota and geolocation requests on behalf of the activity.
    */
   final class PermissionWebChromeClient extends WebChromeClient
   {
      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
      {
         // Grants twice the page's estimate: an estimate of 5 MB gives a 10 MB quota.
         quotaUpdater.updateQuota(2 * estimatedSize);
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
      {
         // If geolocation is off, the prompt is denied. If both location permissions are held, it
         // is allowed. Otherwise the prompt is stored and permission is requested, either at once
         // or after a rationale dialog whose OK requests and whose Cancel or dismissal denies.
         if(geolocationEnabled)
         {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html40525.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                  android.support.v4.content.ContextCompat.checkSelfPermission(Html40525.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
               callback.invoke(origin, true, false);
            }
            else
            {
               // Stored before any request so onRequestPermissionsResult or the dialog listeners
               // can answer this prompt later.
               pendingLocationCallback = callback;
               pendingLocationOrigin = origin;
               if(!ActivityCompat.shouldShowRequestPermissionRationale(Html40525.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                     !ActivityCompat.shouldShowRequestPermissionRationale(Html40525.this, Manifest.permission.ACCESS_COARSE_LOCATION))
               {
                  // request the permission.
                  ActivityCompat.requestPermissions(Html40525.this, locationPermissions, 1 /*MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION*/);
               }
               else
               {
                  String description = getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        switch (which)
                        {
                           case DialogInterface.BUTTON_NEGATIVE:
                              pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                              break;
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Html40525.this, locationPermissions, 1 /*MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION*/);
                              break;
                        }
                     }
                  };

                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                     }
                  };

                  new android.support.v7.app.AlertDialog.Builder(Html40525.this)
                        .setMessage(description)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
               }
            }
         }
         else callback.invoke(origin, false, false);
      }
   }

   /**
    * Fine and coarse location are requested together, so the result check needs both to be
    * granted.
    */
   private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

   /**
    * Tracks page loads to drive the spinner and currentUrl, handles load errors, and decides per
    * URL whether the WebView or another app handles it.
    */
   final class UrlWebViewClient extends WebViewClient
   {
      /**
       * The last URL handled or sent out; a request to load about:blank replays it.
       */
      String lastUrl = "";

      /**
       * Only failures of the main URL count, so a broken image or script with a different URL is
       * ignored. The error page is replaced by a blank page; the dialog appears only while resumed
       * and not finishing, and its Retry reloads currentUrl, which still holds the failed URL
       * because onPageStarted skips about:blank.
       */
      private void handleLoadError(final WebView view, String url)
      {
         if(currentUrl != null && currentUrl.equals(url))
         {
            view.loadUrl("about:blank");

            if(resumed && !isFinishing())
            {
               android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html40525.this);
               dialogBuilder.setTitle("No Internet connection");
               dialogBuilder.setMessage("Please check your connection and try again.");
               dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {

                     if(currentUrl != null) view.loadUrl(currentUrl);
                  }
               });
               dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {

                     dialog.dismiss();
                  }
               });
               dialogBuilder.create().show();
            }
         }
      }

      /**
       * Records the URI in lastUrl before trying, so a later about:blank replay targets it even if
       * no app opened it. Any failure building or starting the intent shows a toast and returns
       * false.
       */
      private boolean launchExternalUri(Uri uri, String scheme)
      {
         lastUrl = uri.toString();

         try
         {
            Intent externalIntent = IntentUtils.createIntent(uri, scheme);

            startActivity(externalIntent);
            return true;
         }
         catch(Exception e)
         {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
         }

         return false;
      }

      /**
       * Returns true when the code here dealt with the URL and the WebView must not load it, and
       * false to let the WebView load it. Branches are checked in order, so app URIs win over
       * scheme checks and the external-handler branch comes before the asset and about:blank
       * cases.
       */
      private boolean handleUrl(WebView view, Uri uri)
      {
         String scheme = uri.getScheme();
         String url = uri.toString();
         if(UriUtils.isAppUri(uri))
         {
            if(!IntentUtils.openUri(Html40525.this, uri))
            {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            }

            lastUrl = uri.toString();
            return true;
         }
         else if("tel".equals(scheme))
         {
            // The phone number is pulled out and rebuilt, then opened with ACTION_DIAL, which
            // fills in the dialer without placing the call.
            uri = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432);
            startIntentForUri(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
            return true;
         }
         else if(!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme)))
         {
            uri = IntentFactory.buildUri(uri, 5432);
            launchExternalUri(uri, scheme);
            return true;
         }
         else if("mailto".equals(scheme))
         {
            uri = IntentFactory.buildUri(uri, 5418);
            startIntentForUri(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
            return true;
         }
         else if("geo".equals(scheme))
         {
            uri = IntentFactory.buildUri(uri, 5418);
            startIntentForUri(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
            return true;
         }
         else if("market".equals(scheme))
         {
            uri = IntentFactory.buildUri(uri, 5432);
            startIntentForUri(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
            return true;
         }
         else if("vnd.youtube".equals(scheme))
         {
            uri = IntentFactory.buildUri(uri, 5383);
            startIntentForUri(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
            return true;
         }
         else if(useExternalHandler)
         {
            Uri externalUri = null;
            String externalUrl = null;
            try
            {
               if(UriUtils.isWebUri(uri))
               {
                  lastUrl = url;
                  return false;
               }

               externalUri = IntentFactory.toExternalUri(uri);
               externalUrl = externalUri.toString();

               try
               {
                  IntentUtils.openUrl(view.getContext(), externalUrl);
               }
               catch(ActivityNotFoundException ane)
               {
                  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }

               lastUrl = externalUrl;
               return true;
            }
            catch (Exception e)
            {
               if(UriUtils.isWebUri(uri))
               {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
               }
               else if(externalUri != null)
               {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                  lastUrl = externalUrl;
                  return true;
               }
               else
               {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
               }

               lastUrl = url;
               return true;
            }
         }
         else if("file:///android_asset/webkit/".equals(url))
         {
            return false;
         }
         else if("about:blank".equalsIgnoreCase(url))
         {
            uri = Uri.parse(lastUrl);
            boolean isSpecialScheme = false;
            if(uri != null)
            {
               scheme = uri.getScheme();
               isSpecialScheme = "andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) ||
                     "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) ||
                     "sms".equals(scheme) || "smsto".equals(scheme);
            }

            if(isSpecialScheme) handleUrl(view, uri);
            else view.loadUrl(lastUrl);
            return true;
         }

         // Any other URL is recorded and loaded by the WebView.
         lastUrl = url;
         return false;
      }

      /**
       * Records lastUrl first, like launchExternalUri. A failure shows the given message unless
       * resourceId is 0, then returns false; the callers in handleUrl return true either way.
       */
      private boolean startIntentForUri(String action, Uri uri, int resourceId)
      {
         lastUrl = uri.toString();

         try
         {
            Intent externalIntent = new Intent(action, uri);
            startActivity(externalIntent);
            return true;
         }
         catch(Exception e)
         {
            if(resourceId != 0)
               Toast.makeText(getApplicationContext(), resourceId, Toast.LENGTH_SHORT).show();
         }

         return false;
      }

      @Override
      public void onLoadResource(WebView view, String url)
      {
      }

      @Override
      public void onPageFinished(WebView view, String url)
      {
         // Clears the loading state and spinner, then flushes cookies so they persist after each
         // page.
         isPageLoading = false;
         if(refreshItem != null) refreshItem.setActionView(null);

         CookieSyncManager.getInstance().sync();
         // When the blank page that replaced a failed load finishes, history is cleared so back
         // cannot return to the failed page.
         if(url.equals("about:blank"))
         {
            // Clear the back/forward history.
            view.clearHistory();
         }
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
         // about:blank is skipped so currentUrl keeps the failed URL for refresh and retry.
         if(!url.equals("about:blank")) currentUrl = url;
         isPageLoading = true;
         updateRefreshItem();
      }

      @Override
      @SuppressWarnings("deprecation")
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
      {
         // Older callback path that reports only the failing URL string.
         handleLoadError(view, failingUrl);
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
      {
         error.getErrorCode();
         // This callback also reports failures of sub-resources; handleLoadError ignores them
         // unless the URL equals currentUrl.
         handleLoadError(view, request.getUrl().toString());
      }

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
      {
         // Destroy the WebView once its render process is gone.
         if(webView != null)
         {
            // Returning true tells the system the app handled the renderer loss, so the app
            // process is not killed. Nulling the field makes the null checks elsewhere skip the
            // destroyed WebView.
            webView.destroy();
            webView = null;
         }

         return true;
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url)
      {
         return super.shouldInterceptRequest(view, url);
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
      {
         // API 24 and later pass a Uri directly; the older overload below parses a string first.
         return handleUrl(view, request.getUrl());
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
         // A null or empty URL is swallowed: nothing loads, and lastUrl records it.
         if(url == null || url.equals(""))
         {
            lastUrl = url;
            return true;
         }

         return handleUrl(view, Uri.parse(url));
      }
   }

   /**
    * Static, so one checker is shared by every instance of this activity.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   @Override
   protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

   @Override
   protected boolean isToolbarEnabled() { return true; }

   @Override
   protected boolean isDetailActivity() { return false; }

   @Override
   protected boolean getHandleCustomWindowColor() { return false; }
}
