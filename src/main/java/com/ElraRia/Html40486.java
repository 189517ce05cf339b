/*
 * Hosts a WebView activity that shows bundled or configured HTML pages, with JavaScript, storage,
 * cookies and zoom set up in onCreate before any page loads. Page loads pass through
 * ArchiveWebViewClient: onPageStarted records currentUrl and swaps the refresh menu item for a
 * spinner, onPageFinished restores it, and each link goes through handleUrl, which sends several
 * non-web schemes to outside apps and records lastUrl. A load error for the page being shown
 * blanks the WebView and, while the activity is in front, offers a retry dialog that reloads
 * currentUrl. ArchiveChromeClient answers geolocation prompts, parking the WebView callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult delivers the user's
 * answer. Lifecycle callbacks pause and resume the WebView and cookie syncing in step with the
 * activity.
 */
package com.ElraRia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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

public class Html40486 extends AndromoActivity {
   /**
    * Holds -1 until onCreate resolves the theme, so resolution happens at most once per instance.
    */
   int themeResId = -1;
   WebView webView;
   MenuItem refreshItem;
   /**
    * Last URL a page load started with, never about:blank; refresh reloads it and handleError uses
    * it to tell the shown page's errors from other errors.
    */
   private String currentUrl;
   /**
    * True between onResume and onPause; handleError shows its dialog only while this is set.
    */
   private boolean resumed;
   private int lastIndex = -1;

   // Behavior settings
   private boolean handleUnknownSchemes = false;
   /**
    * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can show the
    * spinner at once.
    */
   private boolean pageLoading = false;
   /**
    * With this false, onCreate leaves geolocation off in the settings and the prompt handler
    * denies every origin.
    */
   private boolean geolocationEnabled = false;
   /**
    * One switch for the four zoom and viewport settings applied in onCreate.
    */
   private boolean zoomEnabled = true;

   /**
    * Both permissions are requested together, and onRequestPermissionsResult grants access only if
    * both come back granted.
    */
   private final static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
   private final static int LOCATION_PERMISSION_REQUEST_CODE = 1;
   /**
    * Geolocation answer owed to the WebView while a permission request is in flight, with its
    * origin in pendingGeoOrigin.
    */
   private GeolocationPermissions.Callback pendingGeoCallback = null;
   private String pendingGeoOrigin = null;

   /**
    * Static, so one helper is shared by every instance of this activity.
    */
   private static ParentChecker reachabilityHelper = new ParentChecker();

   /**
    * Looks up a public no-argument WebView method by name through reflection and calls it; lookup,
    * access or invocation failures are swallowed, and nothing happens once webView is null, as
    * after onRenderProcessGone.
    */
   private void invokeWebViewMethod(String methodName) {
      if (webView != null) {
         try {
            Method m = WebView.class.getMethod(methodName);
            m.invoke(webView);
         } catch (NoSuchMethodException e) {
            // pass
         } catch (IllegalAccessException e) {
            // pass
         } catch (InvocationTargetException e) {
            // pass
         }
      }
   }

   /**
    * Replaces the refresh item's view with a spinning ProgressBar; onPageFinished puts the plain
    * icon back by setting the action view to null. Before the menu exists this does nothing, and
    * onCreateOptionsMenu catches up via pageLoading.
    */
   protected final void showRefreshIcon() {
      if (refreshItem != null) {
         refreshItem.setActionView(new android.widget.ProgressBar(Html40486.this));
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return (getString(R.string.Html40486_activity_title));
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return ("HTML Archive");
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return (false);
   }

   @Override
   public String[] getParentClassNamesArray() {
      Resources res = getResources();
      return res.getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared static helper, passing this activity and the fixed key "material".
      return reachabilityHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @SuppressLint("SetJavaScriptEnabled")
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Resolve the theme once.
      if (themeResId == -1) {
         themeResId = ThemeResolver.resolve(this);
      }

      setToolbarTitle(R.string.Html40486_activity_title);

      // Creates the CookieSyncManager instance first, because onResume, onPause and onPageFinished
      // use getInstance, which needs it to exist.
      CookieSyncManager.createInstance(this);

      // Configure the webview here.
      webView = (WebView) findViewById(R.id.webView1);
      // Both clients are attached before any loadUrl below, so the first load's callbacks already
      // reach them.
      webView.setWebChromeClient(new ArchiveChromeClient());
      if (geolocationEnabled) {
         webView.getSettings().setGeolocationEnabled(true);
      }
      webView.setWebViewClient(new ArchiveWebViewClient());
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);
      webView.getSettings().setDatabaseEnabled(true);
      // The path is built from the package name, for example package com.ElraRia gives
      // "/data/data/com.ElraRia/databases/".
      webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
      webView.getSettings().setDomStorageEnabled(true);

      // Enable the use of cookies.
      CookieManager.getInstance().setAcceptCookie(true);
      CookieManager.getInstance().setAcceptFileSchemeCookies(true);

      // Setup options for Android 5.0 and up.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         // Lets a secure page load some insecure content instead of blocking all of it;
         // third-party cookies are also accepted for this WebView.
         webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }

      // Setup options for Android 2.2 and up.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
         // ECLAIR_MR1 is API 7, so the strict greater-than applies this from API 8 upward.
         webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      // Setup zoom options.
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      // Pinch zoom stays available while the on-screen zoom buttons are hidden.
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      // Wide viewport with overview mode lays the page out at its own width and zooms out to fit,
      // and both follow zoomEnabled.
      webView.getSettings().setUseWideViewPort(zoomEnabled);

      // Setup download handler.
      webView.setDownloadListener(new DownloadListener() {
         @Override
         public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // If no app handles the MIME type, the URL is opened through IntentUtils instead.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Passing the MIME type lets the system choose a viewer for that file type; if none
            // exists, the URL goes to IntentUtils.openUrl.
            intent.setDataAndType(Uri.parse(url), mimetype);
            try {
               startActivity(intent);
            }
            catch (ActivityNotFoundException ex) {
               IntentUtils.openUrl(webView.getContext(), url);
            }
         }
      });       

      // If navigation state is being restored, configure and restore the webview.
      String webPage = "";
      final Intent intent = this.getIntent();
      if (intent != null) {
         // getStringExtra returns null when the extra is absent, which the next check treats like
         // an empty string.
         webPage = intent.getStringExtra("com.ElraRia.NAVIGATION_PAGE");
      }

      if ((webPage != null) && (!webPage.equals(""))) {
         // Load the WebView based on the calling activity request.
         String url = "file:///android_asset/Html40486" + webPage;
         webView.loadUrl(url);
      }
      else {
         if (savedInstanceState != null) {
            // Restores the back/forward list that onSaveInstanceState stored with saveState.
            webView.restoreState(savedInstanceState);
         }
         else {
            // Load the WebView.
            webView.loadUrl(getString(R.string.Html40486_webview_content));
         }
      }

      // Load content ad.
      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.webview_options_menu, menu);
      // Kept so the page callbacks can swap this item's action view.
      refreshItem = menu.findItem(R.id.refresh);
      // A load may have started before the menu was built, so the spinner is shown here in that
      // case.
      if (pageLoading) {
         showRefreshIcon();
      }
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      // Load content ad.
      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back first steps through WebView history and runs the default only when there is none.
      // Because onPageFinished clears history on about:blank, back leaves the activity after an
      // error page.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && this.webView.canGoBack()) {
         this.webView.goBack();
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      switch (menuItem.getItemId()) {
         case R.id.refresh:
            if (webView != null) {
               // After an error the WebView shows about:blank, and reload would repeat that;
               // currentUrl never holds about:blank, so reloading it retries the failed page.
               if (currentUrl != null) {
                  webView.loadUrl(currentUrl);
               }
               else {
                  // No page load has started yet, so nothing is recorded and the WebView reloads
                  // whatever it holds.
                  webView.reload();
               }
            }
            // The refresh item counts as handled even when webView is null.
            return true;
         default:
            return super.onOptionsItemSelected(menuItem);
      }
   }

   @Override
   public void onPause() {
      super.onPause();

      // Pause the webview.
      invokeWebViewMethod("onPause");

      // Cookie syncing stops while paused, and onResume starts it again.
      CookieSyncManager.getInstance().stopSync();
      resumed = false;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Handles only this activity's location request while a callback is pending; anything else
      // goes to the superclass.
      if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && pendingGeoCallback != null && pendingGeoOrigin != null) {
         // Granted only if every requested permission was granted.
         boolean locationPermissionGranted = grantResults.length > 0;
         for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
               locationPermissionGranted = false;
               break;
            }
         }
         // The final false asks the WebView not to retain the answer, so later prompts for the
         // origin come back here.
         pendingGeoCallback.invoke(pendingGeoOrigin, locationPermissionGranted, false);
         // Cleared so a later result with the same code cannot answer this prompt twice.
         pendingGeoCallback = null;
         pendingGeoOrigin = null;
      }
      else {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   @Override
   public void onResume() {
      super.onResume();

      // Resume the webview.
      invokeWebViewMethod("onResume");

      CookieSyncManager.getInstance().startSync();
      resumed = true;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Save the state of the WebView.
      if (webView != null) {
         // Writes the WebView history into the bundle that onCreate hands to restoreState.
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
   protected void setContentView() {
      // This layout must contain the webView1 and contentAdLayout views that onCreate looks up by
      // id.
      setContentView(R.layout.webview_main);
   }
   
   /**
    * Grows web database quotas on demand and decides geolocation prompts against the activity's
    * runtime location permissions.
    */
   final class ArchiveChromeClient extends WebChromeClient {
      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Grants twice the estimated size, for example an estimate of 1,000,000 bytes gives a
         // quota of 2,000,000.
         quotaUpdater.updateQuota(estimatedSize * 2);
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
         if (geolocationEnabled) {
            boolean hasFineLocationPermission = android.support.v4.content.ContextCompat.checkSelfPermission(Html40486.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasCoarseLocationPermission = android.support.v4.content.ContextCompat.checkSelfPermission(Html40486.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // Both permissions already held: allow the origin at once without asking the user.
            if (hasFineLocationPermission && hasCoarseLocationPermission) {
               callback.invoke(origin, true, false);
            }
            else {
               // Stored before asking, because the answer comes back later in
               // onRequestPermissionsResult or in the dialog listeners below.
               pendingGeoCallback = callback;
               pendingGeoOrigin = origin;
               // When neither permission needs an explanation, the system request is shown
               // directly; otherwise a dialog first explains why location is needed.
               if (!ActivityCompat.shouldShowRequestPermissionRationale(Html40486.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html40486.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                  ActivityCompat.requestPermissions(Html40486.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
               }
               else {
                  String message = getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialogInterface, int button) {
                        // OK goes on to the system request; Cancel denies the pending origin at
                        // once.
                        switch (button) {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Html40486.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                              pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                              break;
                        }
                     }
                  };
                  DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialogInterface) {
                        // Dismissing the dialog with back or an outside tap denies the origin, the
                        // same as Cancel.
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                     }
                  };
                  new android.support.v7.app.AlertDialog.Builder(Html40486.this)
                          .setMessage(message)
                          .setPositiveButton(android.R.string.ok, onClickListener)
                          .setNegativeButton(android.R.string.cancel, onClickListener)
                          .setOnCancelListener(onCancelListener)
                          .create()
                          .show();
               }
            }
         }
         else {
            // Geolocation is switched off, so every origin is denied.
            callback.invoke(origin, false, false);
         }
      }
   }

   /**
    * Tracks page loading for the refresh spinner, turns errors on the shown page into a blank page
    * with a retry dialog, and decides which links leave the WebView. lastUrl holds the last URL
    * this client handled or let through.
    */
   final class ArchiveWebViewClient extends WebViewClient {
      String lastUrl = "";

      /**
       * Reacts only when failingUrl equals currentUrl, so failed images or scripts with other URLs
       * leave the page alone. Loading about:blank does not overwrite currentUrl, which keeps the
       * failed URL for Retry and refresh.
       */
      private void handleError(final WebView view, String failingUrl) {
         if ((currentUrl != null) && (currentUrl.equals(failingUrl))) {
            view.loadUrl("about:blank");

            // Display a notification and reload page.
            if ((resumed) && (!isFinishing())) {
               android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html40486.this);
               builder.setTitle("No Internet connection");
               builder.setMessage("Please check your connection and try again.");
               builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     if (currentUrl != null) {
                        view.loadUrl(currentUrl);
                     }
                  }
               });
               builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                  }
               });
               builder.create().show();
            }
         }
      }

      /**
       * lastUrl is set before the launch, so a later about:blank can forward it again; any
       * exception, including no matching app, gives a toast and false.
       */
      private boolean launchIntentForUri(Uri uri, String scheme) {
         boolean success = true;
         lastUrl = uri.toString();
         try {
            Intent intent = IntentUtils.createIntent(uri, scheme);
            startActivity(intent);
         }
         catch (Exception ex) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            success = false;
         }
         return (success);
      }

      /**
       * Returns true when the URL has been dealt with here and the WebView must not load it, false
       * to let the WebView load it. Checks run in order: app URIs, known schemes, unknown-scheme
       * handling, the asset root, about:blank, then anything else.
       */
      private boolean handleUrl(WebView view, Uri uri) {
         // Get the URL scheme.
         String scheme = uri.getScheme();
         String uriString = uri.toString();
         // URIs that UriUtils.isAppUri accepts go to IntentUtils.openUri; a failure only shows a
         // toast and the URI still counts as handled.
         if (UriUtils.isAppUri(uri)) {
            if (!IntentUtils.openUri(Html40486.this, uri)) {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            }
            lastUrl = uri.toString();
            return (true);
         }
         if ("tel".equals(scheme)) {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
            return (true);
         }
         else if ((!handleUnknownSchemes) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
            return (true);
         }
         else if ("mailto".equals(scheme)) {
            startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
            return (true);
         }
         else if ("geo".equals(scheme)) {
            startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            return (true);
         }
         else if ("market".equals(scheme)) {
            startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            return (true);
         }
         else if ("vnd.youtube".equals(scheme)) {
            startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
            return (true);
         }
         else if (handleUnknownSchemes) {
            Uri chooserUri = null;
            String chooserUrl = null;
            try {
               if (UriUtils.isWebUri(uri)) {
                  lastUrl = uriString;
                  return (false);
               }
               chooserUri = IntentFactory.toExternalUri(uri);
               chooserUrl = chooserUri.toString();
               try {
                  IntentUtils.openUrl(view.getContext(), chooserUrl);
               }
               catch (ActivityNotFoundException ex) {
                  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }
               lastUrl = chooserUrl;
               return (true);
            }
            catch (Exception ex) {
               // The failure toast shows the formatted web URI, the converted URI if conversion
               // got that far, or else the original; every path here returns true.
               if (UriUtils.isWebUri(uri)) {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
               }
               else if (chooserUri != null) {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(chooserUri)), Toast.LENGTH_SHORT).show();
                  lastUrl = chooserUrl;
                  return (true);
               }
               else {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
               }
               lastUrl = uriString;
               return (true);
            }
         }
         else if (uriString.equals("file:///android_asset/webkit/")) {
            // The bundled asset root loads in the WebView without touching lastUrl.
            return (false);
         }

         // On a blank page, hand the last URL to an external app if its scheme is one handled
         // above, otherwise load it again.
         else if (uriString.equalsIgnoreCase("about:blank")) {
            // If lastUrl has one of the schemes below it goes back through handleUrl; otherwise,
            // as for an https page, lastUrl is loaded in place of the blank page.
            Uri fwdUri = null;
            Uri lastUri = Uri.parse(lastUrl);
            if (lastUri != null) {
               String uriScheme = lastUri.getScheme();
               boolean forwardRequest = ("andromo".equals(uriScheme) || "tel".equals(uriScheme) || "mailto".equals(uriScheme) || "geo".equals(uriScheme) || "market".equals(uriScheme) || "vnd.youtube".equals(uriScheme) || "sms".equals(uriScheme) || "smsto".equals(uriScheme));
               if (forwardRequest) {
                  fwdUri = lastUri;
               }
            }
            if (fwdUri != null) {
               // The forwarded URI is not about:blank, so this call cannot come back into this
               // branch.
               handleUrl(view, fwdUri);
            }
            else {
               view.loadUrl(lastUrl);
            }
            // about:blank itself is always consumed here and never loaded through this path.
            return (true);
         }
         // Any other URL is recorded and left for the WebView to load.
         lastUrl = uriString;
         return (false);
      }

      /**
       * Sets lastUrl, then starts the action; on any failure it toasts the given message unless
       * that id is 0, and returns false.
       */
      private boolean startIntentWithFallback(String intentAction, Uri uri, int toastMessageIfFailed) {
         boolean success = true;
         lastUrl = uri.toString();
         try {
            Intent intent = new Intent(intentAction, uri);
            startActivity(intent);
         }
         catch (Exception ex) {
            if (toastMessageIfFailed != 0) {
               Toast.makeText(getApplicationContext(), toastMessageIfFailed, Toast.LENGTH_SHORT).show();
            }
            success = false;
         }
         return (success);
      }

      @Override
      public void onLoadResource(WebView webView, String s) {
      }

      @Override
      public void onPageFinished(WebView view, String url) {
         // Loading is over: clear the flag and put the plain refresh icon back.
         pageLoading = false;
         if (refreshItem != null) {
            refreshItem.setActionView(null);
         }

         // Sync cookies.
         CookieSyncManager.getInstance().sync();

         // Clear the history when the browser loads a blank page.
         if (url.equals("about:blank")) {
            // The blank page shown after an error leaves no history, so back leaves the activity
            // instead of stepping onto the blank page.
            view.clearHistory();
         }
      }

      @Override
      public void onPageStarted(WebView webView, String s, Bitmap favicon) {
         // about:blank is not recorded, so currentUrl keeps the page that failed for Retry and
         // refresh.
         if (!s.equals("about:blank")) {
            currentUrl = s;
         }
         pageLoading = true;
         showRefreshIcon();
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         // The older error callback variant goes through the same check as the request-based one.
         handleError(view, failingUrl);
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
         int errorCode = error.getErrorCode();
         // The request URL is compared with currentUrl in handleError, so errors on sub-resources
         // are ignored.
         String failingUrl = request.getUrl().toString();
         handleError(view, failingUrl);
      }

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
         // webView here is the activity field, not a parameter; it is destroyed and nulled so
         // later null checks skip it, and returning true tells the system the app dealt with the
         // lost renderer so it is not killed.
         if (webView != null) {
            webView.destroy();
            webView = null;
         }
         return true;
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         // No requests are intercepted; every one goes to the default behaviour.
         return (super.shouldInterceptRequest(view, url));
      }

      @Override
      @TargetApi(Build.VERSION_CODES.N)
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         // The request-based variant passes the URI straight to handleUrl.
         return (handleUrl(view, request.getUrl()));
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
         // A null or empty URL is recorded in lastUrl and consumed, so the WebView loads nothing.
         if ((url != null) && (!url.equals(""))) {
            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
         }
         else {
            lastUrl = url;
         }
         return (true);
      }
   }
}
