/*
 * Hosts a WebView that shows bundled HTML pages or a configured URL, with a toolbar refresh
 * action, a content ad, downloads, geolocation prompts and special link schemes. onCreate
 * configures the WebView and picks the first page: an asset path from the intent extra, then saved
 * state, then a string resource. PageViewClient records the last started page in currentUrl and
 * the last link target in currentLoadingUrl, which drive refresh, Retry after an error, and replay
 * when about:blank is requested. pageLoading and refreshItem are shared by the client callbacks
 * and the options menu, so the spinner appears whichever of them runs first. Geolocation prompts
 * that need a runtime permission park their callback in two fields until
 * onRequestPermissionsResult answers request code 1.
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

public class Html40531 extends AndromoActivity {
   private static AndromoActivity.ParentChecker materialThemeChecker = new AndromoActivity.ParentChecker();
   /**
    * Both location permissions are requested together under request code 1, and
    * onRequestPermissionsResult allows location only if every entry comes back granted.
    */
   private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
   /**
    * -1 means not yet resolved; onCreate resolves it once through ThemeResolver and never resolves
    * it again.
    */
   int themeResId = -1;
   private int pageIndex = -1;
   WebView webView;
   private String currentUrl;
   /**
    * When true, handleUrlOverride sends every non-web link through IntentFactory.toExternalUri,
    * and sms links take that path instead of launchExternalIntent.
    */
   private boolean useExternalHandler = false;
   private boolean pageLoading = false;
   /**
    * While false, onCreate leaves WebView geolocation off and PageChromeClient denies every
    * location prompt at once.
    */
   private boolean geolocationEnabled = false;
   /**
    * One flag drives five zoom and viewport settings in onCreate, so turning it off also disables
    * wide viewport and overview mode.
    */
   private boolean zoomEnabled = true;
   MenuItem refreshItem;
   /**
    * True between onResume and onPause; handleLoadError checks it so no error dialog is shown
    * while the activity is in the background.
    */
   private boolean resumed;
   /**
    * Set together with pendingLocationOrigin while a permission request or rationale dialog is
    * open, and cleared once onRequestPermissionsResult answers it.
    */
   private GeolocationPermissions.Callback pendingLocationCallback = null;
   private String pendingLocationOrigin = null;

   /**
    * Looks up a public no-argument WebView method by name through reflection and calls it. A
    * missing method or a failing call is ignored, and a null webView, as after
    * onRenderProcessGone, skips the call entirely.
    */
   private void invokeWebViewMethod(String methodName) {
      if(this.webView != null) {
         try {
            WebView.class.getMethod(methodName).invoke(this.webView);
         } catch (NoSuchMethodException e) {
            // Method not available on this WebView version
         } catch (IllegalAccessException e) {
            // Ignored
         } catch (InvocationTargetException e) {
            // Ignored
         }
      }

   }

   /**
    * Swaps the refresh item for an indeterminate progress bar; onPageFinished restores it by
    * clearing the action view. Before the menu exists this does nothing, and onCreateOptionsMenu
    * catches up through pageLoading.
    */
   protected final void startRefreshAnimation() {
      if(this.refreshItem != null) {
         this.refreshItem.setActionView(new android.widget.ProgressBar(Html40531.this));
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Html40531_activity_title);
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
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return materialThemeChecker.isReachable(this, "material");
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
      if(this.themeResId == -1) {
         this.themeResId = ThemeResolver.resolve(this);
      }

      this.setToolbarTitle(R.string.Html40531_activity_title);
      // The CookieSyncManager singleton must exist before onResume, onPause and onPageFinished
      // call getInstance on it.
      CookieSyncManager.createInstance(this);
      this.webView = (WebView)this.findViewById(R.id.webView1);
      this.webView.setWebChromeClient(new Html40531.PageChromeClient());
      if(this.geolocationEnabled) {
         this.webView.getSettings().setGeolocationEnabled(true);
      }

      this.webView.setWebViewClient(new Html40531.PageViewClient());
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.webView.getSettings().setLightTouchEnabled(true);
      this.webView.getSettings().setDatabaseEnabled(true);
      WebSettings settings = this.webView.getSettings();
      // Gives e.g. /data/data/com.ElraRia/databases/ for this package.
      StringBuilder pathBuilder = new StringBuilder("/data/data/");
      settings.setDatabasePath(pathBuilder.append(this.getPackageName()).append("/databases/").toString());
      this.webView.getSettings().setDomStorageEnabled(true);
      CookieManager.getInstance().setAcceptCookie(true);
      CookieManager.getInstance();
      CookieManager.setAcceptFileSchemeCookies(true);
      // Mixed-content mode and third-party cookies only exist from Lollipop onward, so older
      // devices skip both calls.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
      }

      if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
         this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
      // Pinch zoom stays available through built-in controls while the on-screen zoom buttons are
      // hidden.
      this.webView.getSettings().setDisplayZoomControls(false);
      this.webView.getSettings().setSupportZoom(this.zoomEnabled);
      this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
      this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
      // Downloads are passed to another app as ACTION_VIEW with the server's MIME type; if no
      // activity accepts that type, IntentUtils.openUrl is tried with the bare URL.
      this.webView.setDownloadListener(new DownloadListener() {
         @Override
         public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            Intent viewIntent = new Intent("android.intent.action.VIEW");
            viewIntent.setDataAndType(Uri.parse(url), mimeType);

            try {
               Html40531.this.startActivity(viewIntent);
            } catch (ActivityNotFoundException e) {
               IntentUtils.openUrl(Html40531.this.webView.getContext(), url);
            }

         }
      });
      String navigationPage;
      Intent intent = this.getIntent();
      // A null intent yields an empty page name, which is treated exactly like a missing extra.
      if(intent != null) {
         navigationPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
      } else {
         navigationPage = "";
      }

      if(navigationPage != null && !navigationPage.equals("")) {
         StringBuilder urlBuilder = new StringBuilder("file:///android_asset/Html40531");
         String pageUrl = urlBuilder.append(navigationPage).toString();
         this.webView.loadUrl(pageUrl);
      } else if(savedInstanceState != null) {
         this.webView.restoreState(savedInstanceState);
      } else {
         WebView contentView = this.webView;
         String contentUrl = this.getString(R.string.Html40531_webview_content);
         contentView.loadUrl(contentUrl);
      }

      // Loads the content ad into its layout; onDelayedAdLoad repeats the same call later.
      AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
      this.refreshItem = menu.findItem(R.id.refresh);
      // A page can start loading before the menu is inflated, so the spinner is started here if
      // onPageStarted already ran.
      if(this.pageLoading) {
         this.startRefreshAnimation();
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back key navigates the WebView history first
      if(keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
         this.webView.goBack();
         return true;
      }

      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if(item.getItemId() != R.id.refresh) {
         return super.onOptionsItemSelected(item);
      } else {
         // Refresh loads currentUrl rather than calling reload(), so after an error it retries the
         // failed page instead of about:blank.
         if(this.webView != null) {
            if(this.currentUrl != null) {
               this.webView.loadUrl(this.currentUrl);
            } else {
               this.webView.reload();
            }
         }

         return true;
      }
   }

   @Override
   public void onPause() {
      super.onPause();
      this.invokeWebViewMethod("onPause");
      // Cookie syncing stops while paused and restarts in onResume.
      CookieSyncManager.getInstance().stopSync();
      this.resumed = false;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      boolean granted = true;
      // Only request code 1 with a parked callback and origin is handled here; anything else goes
      // to the superclass. An empty result array, as from an interrupted request, counts as
      // denied, and with results [GRANTED, DENIED] the loop stops at index 1 with granted false.
      if(requestCode == 1 && this.pendingLocationCallback != null && this.pendingLocationOrigin != null) {
         if(grantResults.length > 0) {
            int count = grantResults.length;
            int index = 0;

            while(true) {
               if(index >= count) {
                  break;
               }

               if(grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                  granted = false;
                  break;
               }

               ++index;
            }
         } else {
            granted = false;
         }

         // The last argument false keeps the WebView from remembering the decision, and clearing
         // both fields stops a later result from answering the same prompt twice.
         this.pendingLocationCallback.invoke(this.pendingLocationOrigin, granted, false);
         this.pendingLocationCallback = null;
         this.pendingLocationOrigin = null;
      } else {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      this.invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
      this.resumed = true;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.webView != null) {
         // Writes the back/forward history into the bundle that onCreate hands to restoreState
         // when no page extra is present.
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
      this.setContentView(R.layout.webview_main);
   }

   final class PageChromeClient extends WebChromeClient {
      @Override
      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Grants twice the estimated size, so a database estimated at 1,000,000 bytes gets a
         // quota of 2,000,000 bytes.
         quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
      }

      @Override
      public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
         if(Html40531.this.geolocationEnabled) {
            // With both permissions already held, the origin is allowed straight away and nothing
            // is parked.
            if(android.support.v4.content.ContextCompat.checkSelfPermission(Html40531.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html40531.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
               callback.invoke(origin, true, false);
            } else {
               // The callback is parked before any request, since onRequestPermissionsResult and
               // the dialog listeners answer it later through these fields.
               Html40531.this.pendingLocationCallback = callback;
               Html40531.this.pendingLocationOrigin = origin;
               // If the system asks for no rationale for either permission the request is made
               // directly; otherwise a dialog explains it first and only OK leads to the request.
               if(!ActivityCompat.shouldShowRequestPermissionRationale(Html40531.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Html40531.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                  ActivityCompat.requestPermissions(Html40531.this, Html40531.locationPermissions, 1);
               } else {
                  String message = Html40531.this.getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                        // Cancel denies the origin and breaks; neutral and other buttons do
                        // nothing; OK requests the permissions and leaves the answer to
                        // onRequestPermissionsResult.
                        switch(which) {
                           case DialogInterface.BUTTON_NEGATIVE:
                              Html40531.this.pendingLocationCallback.invoke(Html40531.this.pendingLocationOrigin, false, false);
                           case DialogInterface.BUTTON_NEUTRAL:
                           default:
                              break;
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Html40531.this, Html40531.locationPermissions, 1);
                        }

                     }
                  };
                  // Dismissing the dialog with Back or outside touch denies the origin, the same
                  // as the Cancel button.
                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                        Html40531.this.pendingLocationCallback.invoke(Html40531.this.pendingLocationOrigin, false, false);
                     }
                  };
                  (new android.support.v7.app.AlertDialog.Builder(Html40531.this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
               }
            }
         } else {
            callback.invoke(origin, false, false);
         }
      }
   }

   final class PageViewClient extends WebViewClient {
      /**
       * Holds the last URL handleUrlOverride let through or sent to another app, so a later
       * about:blank request can replay it.
       */
      String currentLoadingUrl = "";

      /**
       * Only a failure of currentUrl, the last page started, is handled, so errors on other URLs are
       * ignored. Loading about:blank keeps currentUrl unchanged, because onPageStarted skips that
       * URL, so Retry and refresh reload the failing page.
       */
      private void handleLoadError(final WebView view, String failingUrl) {
         if(Html40531.this.currentUrl != null && Html40531.this.currentUrl.equals(failingUrl)) {
            // The failed page is replaced by a blank one; onPageFinished then clears history so
            // Back does not return to the error page.
            view.loadUrl("about:blank");
            if(Html40531.this.resumed && !Html40531.this.isFinishing()) {
               android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html40531.this);
               dialogBuilder.setTitle("No Internet connection");
               dialogBuilder.setMessage("Please check your connection and try again.");
               dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     if(Html40531.this.currentUrl != null) {
                        view.loadUrl(Html40531.this.currentUrl);
                     }

                  }
               });
               dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                  }
               });
               dialogBuilder.create().show();
            }
         }

      }

      /**
       * Records the target, then starts an intent with the given action. Any exception counts as
       * failure and shows the given message when its id is nonzero; the result tells whether the
       * activity started.
       */
      private boolean launchActivityForUri(String action, Uri uri, int errorMessageId) {
         this.currentLoadingUrl = uri.toString();

         boolean launched;
         try {
            Intent intent = new Intent(action, uri);
            Html40531.this.startActivity(intent);
            launched = true;
         } catch (Exception e) {
            if(errorMessageId != 0) {
               Toast.makeText(Html40531.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
               launched = false;
            } else {
               launched = false;
            }
         }

         return launched;
      }

      /**
       * Same pattern as launchActivityForUri, but the intent comes from IntentUtils.createIntent
       * and every failure shows the generic no-app message.
       */
      private boolean launchExternalIntent(Uri uri, String scheme) {
         this.currentLoadingUrl = uri.toString();

         boolean launched;
         try {
            Intent intent = IntentUtils.createIntent(uri, scheme);
            Html40531.this.startActivity(intent);
            launched = true;
         } catch (Exception e) {
            Toast.makeText(Html40531.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            launched = false;
         }

         return launched;
      }

      @Override
      public final void onLoadResource(WebView view, String url) {
      }

      @Override
      public final void onPageFinished(WebView view, String url) {
         Html40531.this.pageLoading = false;
         if(Html40531.this.refreshItem != null) {
            Html40531.this.refreshItem.setActionView(null);
         }

         // Cookies are flushed after each finished page so they persist across restarts.
         CookieSyncManager.getInstance().sync();
         // Clearing history after the blank error page leaves onKeyDown with no failed entry to go
         // back to.
         if(url.equals("about:blank")) {
            view.clearHistory();
         }

      }

      @Override
      public final void onPageStarted(WebView view, String url, Bitmap favicon) {
         // about:blank is never stored as currentUrl, so refresh and Retry keep the real page.
         if(!url.equals("about:blank")) {
            Html40531.this.currentUrl = url;
         }

         Html40531.this.pageLoading = true;
         // Called for every page start, so the spinner runs until onPageFinished clears it.
         Html40531.this.startRefreshAnimation();
      }

      @Override
      public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         // Both error callbacks funnel into handleLoadError by URL. The request-based one also
         // fires for subresources, and those are ignored unless their URL equals currentUrl.
         this.handleLoadError(view, failingUrl);
      }

      @Override
      @TargetApi(Build.VERSION_CODES.N)
      public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
         error.getErrorCode();
         this.handleLoadError(view, request.getUrl().toString());
      }

      @Override
      public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
         boolean handled;
         // The crashed WebView is destroyed and dropped; returning true reports the crash as
         // handled so the app process keeps running. The other methods that touch webView check it
         // for null first.
         if(Html40531.this.webView != null) {
            Html40531.this.webView.destroy();
            Html40531.this.webView = null;
         }

         handled = true;
         return handled;
      }

      @Override
      public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      @Override
      @TargetApi(Build.VERSION_CODES.N)
      public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         return this.handleUrlOverride(view, request.getUrl());
      }

      @Override
      public final boolean shouldOverrideUrlLoading(WebView view, String url) {
         // A null or empty URL is blocked by returning true and is recorded without being loaded.
         boolean handled = true;
         if(url != null && !url.equals("")) {
            handled = this.handleUrlOverride(view, Uri.parse(url));
         } else {
            this.currentLoadingUrl = url;
         }

         return handled;
      }

      /**
       * Checks the link in a fixed order: app links, then each special scheme, then the
       * external-handler mode, then the asset and about:blank cases, and finally a plain load.
       * Returning true means the link was handled or blocked, and false lets the WebView load it.
       */
      private boolean handleUrlOverride(WebView view, Uri uri) {
         String scheme = uri.getScheme();
         String url = uri.toString();
         // App links always end here, with a toast naming the link when IntentUtils.openUri
         // reports failure.
         if(UriUtils.isAppUri(uri)) {
            if(!IntentUtils.openUri(Html40531.this, uri)) {
               Toast.makeText(Html40531.this.getApplicationContext(), Html40531.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            }

            this.currentLoadingUrl = uri.toString();
            return true;
         }

         if("tel".equals(scheme)) {
            // The phone number is pulled out of the link and opened in the dialer rather than
            // called directly.
            this.launchActivityForUri("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
            return true;
         }

         // sms and smsto links get their own intent only while useExternalHandler is false;
         // otherwise they reach the external-handler block below.
         if(!Html40531.this.useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            this.launchExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
            return true;
         }

         // Mail, map, store and video links each open through ACTION_VIEW on a URI rebuilt by
         // IntentFactory.buildUri, with a scheme-specific toast if no app accepts it.
         if("mailto".equals(scheme)) {
            this.launchActivityForUri("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
            return true;
         }

         if("geo".equals(scheme)) {
            this.launchActivityForUri("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            return true;
         }

         if("market".equals(scheme)) {
            this.launchActivityForUri("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;
         }

         if("vnd.youtube".equals(scheme)) {
            this.launchActivityForUri("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
            return true;
         }

         if(Html40531.this.useExternalHandler) {
            String externalUrl = null;
            Uri externalUri = null;

            // Web links stay in the WebView by returning false. Any other link is converted and
            // opened outside; a failing conversion breaks out of this block to the report below.
            openExternal: {
               try {
                  if(UriUtils.isWebUri(uri)) {
                     this.currentLoadingUrl = url;
                     return false;
                  }

                  externalUri = IntentFactory.toExternalUri(uri);
                  externalUrl = externalUri.toString();
               } catch (Exception e) {
                  break openExternal;
               }

               try {
                  try {
                     // A missing target app only produces a toast, and the link is still reported
                     // as handled.
                     IntentUtils.openUrl(view.getContext(), externalUrl);
                  } catch (ActivityNotFoundException e) {
                     Toast.makeText(Html40531.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                  }

                  this.currentLoadingUrl = externalUrl;
                  return true;
               } catch (Exception e) {
                  // Falls through to the error message below
               }
            }

            // The link could not be opened externally: report it
            Object[] formatArgs;
            // A web link is shown in its formatted display form; a converted link that failed to
            // open is reported by its converted form; otherwise the raw link is named.
            if(UriUtils.isWebUri(uri)) {
               formatArgs = new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))};
            } else {
               if(externalUri != null) {
                  Toast.makeText(Html40531.this.getApplicationContext(), Html40531.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                  this.currentLoadingUrl = externalUrl;
                  return true;
               }

               formatArgs = new Object[]{UriUtils.toDisplayString(uri)};
            }

            Toast.makeText(Html40531.this.getApplicationContext(), Html40531.this.getString(R.string.failed_to_open_url, formatArgs), Toast.LENGTH_SHORT).show();
            this.currentLoadingUrl = url;
            return true;
         }

         if("file:///android_asset/webkit/".equals(url)) {
            return false;
         }

         if("about:blank".equalsIgnoreCase(url)) {
            // Replay the last URL, handing special schemes back to this method
            Uri previousUri = Uri.parse(this.currentLoadingUrl);
            // If the stored link used one of the listed special schemes, it goes back through this
            // method, so a stored "tel:123" opens the dialer again; any other stored link is
            // loaded in the WebView.
            boolean specialScheme = false;
            if(previousUri != null) {
               String previousScheme = previousUri.getScheme();
               if("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                  specialScheme = true;
               }
            }

            if(specialScheme) {
               this.handleUrlOverride(view, previousUri);
            } else {
               view.loadUrl(this.currentLoadingUrl);
            }

            return true;
         }

         // Ordinary links are recorded for replay and left for the WebView to load.
         this.currentLoadingUrl = url;
         return false;
      }
   }
}
