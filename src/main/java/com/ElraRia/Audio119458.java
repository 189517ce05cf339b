/*
 * Runs a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView under a control panel, and drives playback by sending intents to AudioService,
 * while staying bound to that service so it can query its state. Loading, expanding and saving the
 * playlist go through Audio119458_PlaylistManager as started services, and their results come back
 * as local broadcasts to PlaylistManagerReceiver, which swaps in the new list and syncs it to the
 * service. onStart binds both services and registers three receivers, and onStop saves, unbinds
 * and unregisters them. Context-menu group ids route to set-as-sound with a permission chain, to
 * sharing, to track info lookups and to cache downloads.
 */
package com.ElraRia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's ItemClickListener and ContextMenuListener, so a row tap arrives in
 * onItemClick and a long press arrives in onCreateItemContextMenu. It is also the click listener
 * for every control panel button wired in onCreate.
 */
public class Audio119458 extends AndromoActivity
      implements View.OnClickListener,
                 PlaylistAdapter.ItemClickListener,
                 PlaylistAdapter.ContextMenuListener
{
   private static boolean resumeEnabled = true;
   /**
    * Static, so one checker serves every instance. isParentReachable asks it with the "material"
    * key.
    */
   private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

   /**
    * Holds the last swatch color that was not -1. onToolbarSwatchReady also paints the control
    * panel background with it.
    */
   private int toolbarSwatchColor;

   /**
    * Set only in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so nearly
    * every use is guarded by a null check or by isPlayingThisPlaylist.
    */
   private AudioService audioService;
   /**
    * Created and registered in onStart, then unregistered and nulled in onStop. A null value means
    * no registration is active.
    */
   private AudioServiceReceiver audioServiceReceiver;

   /**
    * True between the cache connection callback and onStop or a disconnect. onStart binds only
    * when this is false.
    */
   private boolean cacheServiceBound;
   /**
    * Obtained from the binder in cacheServiceConnection. The context menu falls back to starting
    * AudioCacheService with an intent while this is null.
    */
   private AudioCacheService audioCacheService;

   /**
    * Same lifecycle as audioServiceReceiver. It listens for the two SetRingtoneService result
    * actions.
    */
   private SetRingtoneReceiver setRingtoneReceiver;

   /**
    * Same lifecycle as audioServiceReceiver. It receives the loaded, not-loaded, saved, expanded
    * and error broadcasts from the playlist manager.
    */
   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * Obtained once in onCreate. Every receiver in this class is registered with it, so these
    * broadcasts stay inside the app process.
    */
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Started each time the cache service connects and cancelled in onStop. Its doInBackground
    * reads playlist, audioService and audioCacheService from this activity.
    */
   private Audio119458.CacheRefreshTask cacheRefreshTask;

   // Holds the view of the track info dialog between the onCreateDialog and onPrepareDialog calls.
   // Used by onPrepareDialog to find views
   private View trackInfoView;

   /**
    * Read from the dialog's scroll view in onSaveInstanceState and applied by a posted scrollTo in
    * onPrepareDialog. Each new lookup result resets it to 0.
    */
   int     trackInfoScrollY; // remembers the scroll position of track info dialog

   // Contents of track info dialogs - saved across config changes
   String  trackInfoTitle;
   /**
    * Filled either by showTrackInfo or by the TrackInfoListener in onPrepareDialog. When a value
    * is null or empty, onPrepareDialog hides that section's heading, line and text.
    */
   String  trackInfoAlbum;
   String  trackInfoArtist;
   String  trackInfoYear;
   String  trackInfoShoutcast;
   String  trackInfoDescription;

   /**
    * Set before showDialog(3), because onPrepareDialog reads it to start the lookup. A non-null
    * value means a lookup is pending. It is saved as a parcelable and cleared when a result
    * arrives or the progress dialog is cancelled.
    */
   AudioItem trackInfoItem; // For getting track info via thread
   /**
    * Holds the running lookup so that cancelling the progress dialog or onDestroy can call
    * cancel(true) on it. It is nulled as soon as a result comes back.
    */
   TrackInfoTask trackInfoTask;

   // Last status HTML seen for a live stream. May be accessed from multiple threads.
   volatile String lastBadUrl;

   /**
    * True when the resource arrays describe a playlist that the manager must expand. It gates
    * loading from file in onCreate, reloading in onRestart and saving in onStop.
    */
   private boolean playlistExpandable;
   /**
    * When true, the next refreshListAdapter or service connection starts track 0, then clears it.
    * onCreate resets it to false.
    */
   private boolean reloadPending;
   /**
    * Set true in onRetainCustomNonConfigurationInstance and set false again in onPause.
    */
   private boolean retainingInstance;

   /**
    * Assumed to exist in audio_main. onCreate and several handlers call it without a null check.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager listLayoutManager;

   /**
    * Found in onCreateOptionsMenu only while needsRefresh is true, and null otherwise. It hosts
    * the ProgressBar action view during expansion.
    */
   private MenuItem refreshMenuItem;
   /**
    * True when a refresh spinner was asked for before refreshMenuItem existed. onCreateOptionsMenu
    * starts the spinner once the item is found, and the flag survives recreation through the
    * bundle.
    */
   private boolean refreshInProgress;
   /**
    * Decides whether the refresh item stays in the options menu. It is set for expandable
    * playlists and restored from the bundle.
    */
   private boolean needsRefresh;
   /**
    * True while the track info dialog is meant to be visible. The OK button and cancel clear it,
    * and it is saved so that recreation knows the dialog was up.
    */
   boolean showingTrackInfo;

   /**
    * Replaced wholesale by PlaylistManagerReceiver. After onServiceConnected it may be the very
    * instance the service holds, so changes to its index or order are seen by the service too.
    */
   private Playlist playlist;

   private PlaylistLoader playlistLoader;

   /**
    * The seekbar field and trackTitleView are nulled in onStop and looked up again lazily. Their
    * setters find the view only when the field is null.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;

   private TextView trackTitleView;

   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * -1 means not yet resolved. onCreate resolves it once, and the share fallbacks use it to get
    * the name shown in the shared text.
    */
   int themeId = -1;

   // Values kept while a permission is requested
   private int pendingRequestCode = -1;
   /**
    * -1 in both means nothing is pending. The request code is 1 for ringtone, 2 for notification
    * and 3 for alarm, and the target is the playlist index of the chosen track.
    */
   private int pendingPermissionTarget = -1;

   private PlayerType playerType = PlayerType.STREAM;
   /**
    * A single Toast is reused by showToast, so a quick run of mode changes replaces the text
    * instead of queuing several toasts.
    */
   private Toast toast = null;

   // Colors assigned to the widgets. Used to highlight widgets.
   private int activeColor = 0xDFFFFFFF;
   /**
    * Both are recomputed by applyToolbarColors. The shuffle and repeat indicators use activeColor
    * for an on mode and inactiveColor for off.
    */
   private int inactiveColor = 0xDFFFFFFF;

   /**
    * True only between onServiceConnected and a disconnect or onStop. playTrackAt binds on demand
    * when this is false.
    */
   private boolean serviceBound = false;
   /**
    * Stops onStart from issuing a second bindService while one is still in flight. onStop resets
    * it together with serviceBound.
    */
   private boolean serviceBindRequested = false;

   private boolean ringtoneEnabled = true;
   private boolean notificationSoundEnabled = true;
   private boolean alarmSoundEnabled = true;
   private boolean shareEnabled = true;
   private boolean optionsShareEnabled = true;
   /**
    * Flipped on every blinker tick, so the current time view alternates between visible and
    * invisible.
    */
   private boolean titleBlinkVisible = false;

   /**
    * Created while the activity is constructed on the main thread, so runnables posted from the
    * background lookup callbacks run on the UI thread, where dialogs and views may be touched.
    */
   private final Handler uiHandler = new Handler();

   private int displayRotation = -1;

   /**
    * The last text passed to setTrackTitle, kept even when the view is missing. It is saved in the
    * bundle and compared against the no_track string to decide whether a title should be replaced
    * or blanked.
    */
   private String statusText;

   /**
    * Read from the launching intent on a fresh start only. onServiceConnected or
    * refreshListAdapter consumes it once and then sets it back to -1.
    */
   private int autoPlayTrack = -1;

//--------------------------------------------------------------------------------------------------

private ServiceConnection audioServiceConnection = new ServiceConnection()
{
   // Runs on the main thread once binding completes. The playlist sync below needs both the
   // activity's playlist and the service, so a playlist that arrives later is synced instead by
   // PlaylistManagerReceiver.
   @Override public void onServiceConnected(ComponentName className, IBinder iBinder)
   {
      // The binder carries a reference that can yield null. Every use below checks audioService,
      // so a null service leaves the screen in its no-track state.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
      serviceBound = true;
      // Refreshes before the playlist is synced, so the seek bar and buttons reflect what the
      // service is already doing.
      refreshPlaybackUi();

      // A reconnect while this playlist is paused resumes the blinking time display that onStop
      // turned off.
      if (audioService != null && isPlayingThisPlaylist()
            && audioService.getState() == AudioService.PlaybackState.Paused)
         startBlinking();

      // A service whose playlist is non-empty and equal by isSamePlaylist keeps its own instance,
      // and the activity adopts it so the current index and shuffle order follow the service. An
      // empty or missing service playlist gets the activity's list. A non-empty but different
      // playlist is left alone.
      if (playlist != null && audioService != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null && servicePlaylist.size() != 0)
         {
            // Use the service's copy when it holds the same playlist
            if (playlist.isSamePlaylist(servicePlaylist))
            {
               playlist = servicePlaylist;
               // Zeroing startPosition and turning auto-play off makes adopting or handing over a
               // playlist change no playback.
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) adapter.setPlaylist(servicePlaylist);
            }
         }
         else
         {
            // Same reset as in the adopt branch, so handing the list over starts nothing by
            // itself.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
         }

         // A requested track wins over a pending reload. Both are consumed here so
         // refreshListAdapter does not start playback a second time. For example, an AutoPlayTrack
         // extra of 2 plays index 2 and then resets autoPlayTrack to -1.
         if (autoPlayTrack >= 0)
         {
            playTrackAt(autoPlayTrack);
            autoPlayTrack = -1;
            reloadPending = false;
         }
         else if (reloadPending)
         {
            playTrackAt(0);
            reloadPending = false;
         }
      }

      // Runs after the possible playlist swap, because getShuffleMode and getRepeatMode may fall
      // back to the playlist's modes.
      updateModeIndicators();
   }
   //--------------------------------------------------------------------------------------------------

   @Override public void onServiceDisconnected(ComponentName name)
   {
      // Only the flag is cleared. audioService keeps its reference, so later calls still reach the
      // old object until onDestroy.
      serviceBound = false;
   }
};
//--------------------------------------------------------------------------------------------------

private ServiceConnection cacheServiceConnection = new ServiceConnection()
{
   // The cache refresh can start only here, because CacheRefreshTask reads audioCacheService,
   // which is null until this callback.
   @Override public void onServiceConnected(ComponentName className, IBinder iBinder)
   {
      audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
      cacheServiceBound = true;

      // Selects the shared cache file first, then merges the entries from this activity's own file
      // into it.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteCache("Audio119458_cache.dat");
      // audioActivity is set before execute because doInBackground dereferences it immediately on
      // its worker thread.
      cacheRefreshTask = new CacheRefreshTask();
      cacheRefreshTask.audioActivity = Audio119458.this;
      cacheRefreshTask.execute();
   }

   //--------------------------------------------------------------------------------------------------

   @Override public void onServiceDisconnected(ComponentName name)
   {
      // playlistLoader is cleared along with the flag. audioCacheService itself keeps its
      // reference.
      cacheServiceBound = false;
      playlistLoader = null;
   }
};
//--------------------------------------------------------------------------------------------------

// Blinks the current time while playback is paused
private Blinker titleBlinker = new Blinker(new Runnable()
{
   // Each tick flips the visibility once. A start while visible therefore hides the time on the
   // first tick.
   @Override public void run()
   {
      if (currentTimeView != null)
      {
         // Skipped while currentTimeView is still null. The view is found lazily by
         // setCurrentTimeText, so blinking has no effect before the first time update.
         currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
         titleBlinkVisible = !titleBlinkVisible;
      }
   }
});
//--------------------------------------------------------------------------------------------------

// Updates the seek bar and current time once a second while playing
private Runnable progressUpdater = new Runnable()
{
   // Re-posts itself after 1000 ms only while the service reports isPlaying. A pause or stop ends
   // the loop without any explicit removal.
   @Override public void run()
   {
      if (audioService != null)
      {
         if (seekBar != null)
         {
            // -1 means the service has no position. The bar then gets -1 and the text shows "0:00"
            // instead of a formatted time.
            int currentMsecs = audioService.getPosition();
            if (currentMsecs != -1)
            {
               seekBar.setProgress(currentMsecs);
               setCurrentTimeText(TimeFormatter.format(currentMsecs));
            }
            else
            {
               seekBar.setProgress(currentMsecs);
               setCurrentTimeText("0:00");
            }

            // The seek bar's own handler carries the next tick. Once seekBar is nulled in onStop,
            // the next run skips all updates and does not re-post.
            if (audioService.isPlaying())
               seekBar.postDelayed(progressUpdater, 1000L);
         }
      }
   }
};
//--------------------------------------------------------------------------------------------------

   @Override public String[] getParentClassNamesArray()
   {
      // Feeds the parent-navigation check with the class names listed in the activity_000_classes
      // array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }
//--------------------------------------------------------------------------------------------------

   // Returns the label for the track used in Share
   private String getTrackLabel(AudioItem item)
   {
      // Builds "title (artist, album, year)" from whichever parts are present. For example, title
      // "Song", artist "A", no album and year "1999" gives "Song (A, 1999)", while title "Song"
      // with only an album "B" gives "Song (B)".
      String s = ""; // Return string
      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            String artist = item.artist;
            String album  = item.album;
            String year   = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum  = (album  != null && album.length() > 0);
            boolean hasYear   = (year   != null && year.length() > 0);
            // The parentheses are added only when at least one of artist, album or year is
            // non-empty, so a bare title stays bare.
            if (hasArtist || hasAlbum || hasYear)
            {
               // Title and Artist and Album and year
               title += " (";
               if (hasArtist)
               {
                  title += artist;
                  if (hasAlbum) title += ", " + album;
                  if (hasYear)  title += ", " + year;
               }
               else if (hasAlbum)
               {
                  title += album;
                  if (hasYear)  title += ", " + year;
               }
               else if (hasYear)
               {
                  title += year;
               }
               title += ")";
            }
            s = title;
            // Remote items get their URI appended after a space, so the shared text carries a
            // link, for example "Song (A) " followed by the URI.
            if (item.isRemote()) // Live streams return false for this
            {
               // Separate title from URI with a space
               if (s.length() > 0) s += " ";
               s += item.uri;
            }
         }
         else // Track has no title
         {
            // Without a title the URI alone is used. When the URI is also empty, the label part
            // stays empty.
            String uri = item.uri;
            if (uri != null && uri.length() > 0)
               s = item.uri;
         }
      }
      // The label is always wrapped in the listening_to format string, including when it is empty.
      return getString(R.string.listening_to, s);
   }
//--------------------------------------------------------------------------------------------------

   // requestCode and permissionTarget are kept until the permission is granted or denied.
   private void requestStorageAndSetAs(int requestCode, final int permissionTarget)
   {
      // Stored before the check because the rationale dialog's callback and
      // onRequestPermissionsResult both read these fields later instead of the arguments.
      pendingRequestCode = requestCode;
      pendingPermissionTarget = permissionTarget;

      // With storage permission already granted, the sound is set at once and the pending state is
      // cleared. Codes other than 1, 2 or 3 fall through the switch and do nothing.
      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED)
      {
         switch (requestCode)
         {
            case 1 : setAsRingtoneType(permissionTarget, RingtoneManager.TYPE_RINGTONE);     break;
            case 2 : setAsRingtoneType(permissionTarget, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3 : setAsRingtoneType(permissionTarget, RingtoneManager.TYPE_ALARM);        break;
         }
         pendingRequestCode = -1;
         pendingPermissionTarget = -1;
      }
      else // Permission not yet granted, request from user
      {
         // The user denied the permission before, explain why it is needed
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // The rationale path shows a yes/no dialog first. Only "yes" goes on to the system
            // permission request, reusing the stored pendingRequestCode.
            String message = getString(R.string.file_save_permission_request);

            showConfirmDialog(message, new DialogInterface.OnClickListener()
            {
               @Override public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The permission result comes back to onRequestPermissionsResult with the
                        // same request code, which maps it to the ringtone, notification or alarm
                        // type.
                        ActivityCompat.requestPermissions(Audio119458.this,
                           new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                           pendingRequestCode);
                     break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     // "No" and any other button are treated as a cancel, dropping the pending
                     // action so a later grant does not act on a stale track index.
                     default: // Cancel - reset state
                        pendingRequestCode = -1;
                        pendingPermissionTarget = -1;
                     break;
                  }
               }
            },
               new DialogInterface.OnCancelListener()
            {
               @Override public void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1; // Same as cancel
                  pendingPermissionTarget = -1;
               }
            });
         }
         else
         {
            // A first request, or one without a rationale, goes straight to the system dialog. The
            // pending fields stay set until onRequestPermissionsResult resets them.
            ActivityCompat.requestPermissions(this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               requestCode);
         }
      }
   }
//--------------------------------------------------------------------------------------------------

   private void loadPlaylistFromFile(long maxAgeMillis)
   {
      // Runs asynchronously
      Intent intent = new Intent("com.ElraRia.Audio119458.PlaylistManager.action.LOAD",
         null, this, Audio119458_PlaylistManager.class);
      // The manager reads this file name. Its outcome comes back as a PLAYLIST_LOADED or
      // PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver falls back to expandPlaylist in
      // the second case.
      intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119458_playlist.json");
      intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      // Callers pass either 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day, or 0 while
      // track info is pending.
      startService(intent);
   }
//--------------------------------------------------------------------------------------------------

private void showTrackInfo(final AudioItem item, final DownloadResult result)
{
   // Posted because removeDialog must not be called from the thread of the finished task
   trackInfoTask = null;
   // The task fields are cleared on the calling thread before the post, so onSaveInstanceState no
   // longer treats a lookup as pending.
   trackInfoItem = null; // All done with the track
   if (uiHandler != null)
   {
      // Everything that touches dialogs runs in the posted runnable on the main thread.
      uiHandler.post(new Runnable()
      {
         @Override public void run()
         {
            // Dismisses and discards the progress dialog, so the next showDialog(3) creates a
            // fresh one.
            removeDialog(3); // Getting info dialog

            String status, title;
            // DownloadResult.empty() and null both mean there is no status data, and only the
            // playlist title is shown. Any other result adds the song title and the listener and
            // bitrate lines.
            if (result != null && result != DownloadResult.empty())
            {
               // The platform line separator joins the lines. Title "Radio" with song "Tune"
               // becomes "Radio", a blank line, then "Tune".
               String brk = System.getProperty("line.separator");
               title = item.title;
               if (result.getSongTitle().length() > 0) title += brk + brk + result.getSongTitle();

               // A non-zero result.status selects the online text, and zero selects the offline
               // text. Current and unique listeners share one format string.
               status = getString((result.status != 0) ? R.string.metadata_status_online :
                                                 R.string.metadata_status_offline) + brk +
                           getString(R.string.metadata_current_listeners,
                              result.currentListeners, result.uniqueListeners) + brk +
                           getString(R.string.metadata_peak_listeners,    result.peakListeners) + brk +
                           getString(R.string.metadata_max_listeners,     result.maxListeners) + brk +
                           getString(R.string.metadata_bitrate,           result.bitrate);
            }
            else
            {
               // With an empty status, onPrepareDialog hides the status section and shows only the
               // title and description.
               title = item.title;
               status = "";
            }

            // Artist, album and year are set to empty for this path, so their sections are hidden
            // in the dialog.
            trackInfoTitle  = title;
            trackInfoShoutcast = status;
            trackInfoArtist = "";
            trackInfoAlbum  = "";
            trackInfoYear   = "";
            trackInfoDescription = item.description; // Description from playlist
            trackInfoScrollY = 0;

            // The flag is set before showDialog(2), because onPrepareDialog fills the views only
            // while showingTrackInfo is true.
            showingTrackInfo = true;
            showDialog(2); // Track info dialog

            isNewStatusUrl(item.uri);
         }
      });
   }
}
//--------------------------------------------------------------------------------------------------

@Override protected Dialog onCreateDialog(int type)
{
   // Id 2 is the track info dialog and id 3 is the progress dialog shown during a lookup. The
   // platform calls this once per id until removeDialog, while onPrepareDialog runs on every
   // showDialog.
   Dialog dialog = null;
   switch (type)
   {
      case 2 : // Track info
         // The inflated view is kept in trackInfoView because onPrepareDialog and
         // onSaveInstanceState look up its children later.
         trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView) // Set created view as dialog content
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               // Both closing paths clear showingTrackInfo, so a recreated activity does not
               // reopen a dialog the user dismissed.
               @Override public void onClick(DialogInterface dialog, int which)
               {
                  showingTrackInfo = false;
               }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override public void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            })
            .create();
      break;

      case 3 : // Getting track info
         String message = getString(R.string.getting_track_info);
         ProgressDialog progress = new ProgressDialog(this);
         dialog = progress;
         progress.setMessage(message);
         progress.setIndeterminate(true);

         // Cancelling the progress dialog stops the lookup with cancel(true) and drops the item,
         // so no info dialog follows. Nothing happens when no task is running.
         progress.setOnCancelListener(new DialogInterface.OnCancelListener()
         {
            @Override public void onCancel(DialogInterface dialog)
            {
               // Cancel metadata task if we have one.
               if (trackInfoTask != null)
               {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  trackInfoItem = null; // All done with the track
                  // Removing the dialog rather than only dismissing it makes the next
                  // showDialog(3) build a new dialog.
                  removeDialog(3);
               }
            }
         });
      break;

      // Any other id is passed to the superclass unchanged.
      default :
          dialog = super.onCreateDialog(type);
      break;
   }
   return dialog;
}
//--------------------------------------------------------------------------------------------------

@Override public boolean onCreateOptionsMenu(Menu menu)
{
   // The menu is inflated first, then the share and refresh items are kept, promoted or removed
   // according to the activity's flags.
   boolean retVal = false;
   MenuInflater inflater = getMenuInflater();
   inflater.inflate(R.menu.audio_list_options_menu, menu);

   // With sharing on, the share item is always shown as an action with the share icon. With
   // sharing off, it is removed from the menu entirely.
   if (optionsShareEnabled)
   {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
         item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
   }
   else
      menu.removeItem(R.id.share);

   // The refresh item is kept only for expandable playlists. A spinner requested before the menu
   // existed is started now that the item is found.
   if (needsRefresh)
   {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) startRefreshProgress();
   }
   else
   {
      // The field is nulled along with the item, so startRefreshProgress only records a pending
      // request and never touches a removed item.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
   }

   // The superclass's result is ORed in. This method's own result is always false, so the returned
   // value is the superclass's.
   retVal |= super.onCreateOptionsMenu(menu);
   return retVal;
}
//--------------------------------------------------------------------------------------------------

private boolean canWriteSettings()
{
   boolean result;
    // From Android 6.0 (API 23) changing system sounds needs the WRITE_SETTINGS grant, which
    // Settings.System.canWrite reports. Earlier versions always report true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // Marshmallow
    {
       result = Settings.System.canWrite(this);
    }
    else result = true;
   return result;
}
//--------------------------------------------------------------------------------------------------

private boolean hasTelephony()
{
   // No telephony manager counts as telephony, otherwise the phone type must not be NONE
   TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
   // A device whose phone type is PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, reports no
   // telephony and gets no ringtone item.
   boolean retValue = (tm == null);
   if (!retValue) retValue = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   return retValue;
}
//--------------------------------------------------------------------------------------------------

private static boolean isExternalStorageMounted()
{
   // Compares against MEDIA_MOUNTED, so a read-only mount or a missing card counts as not mounted.
   return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
}
//--------------------------------------------------------------------------------------------------

private void updateShuffleIndicator(Playlist.ShuffleMode mode)
{
   // Looked up on every call instead of cached. A layout without the indicator makes this a no-op.
   ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
   if (shuffleView != null)
   {
      switch (mode)
      {
         case SEQUENTIAL :
            shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
         break;

         // SHUFFLE only recolors the icon with activeColor and keeps the current drawable. Every
         // other mode resets the drawable and uses inactiveColor.
         case SHUFFLE :
            shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
         break;

         default :
            shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
         break;
      }
   }
}
//--------------------------------------------------------------------------------------------------

private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
{
   // Set the shuffle mode of the playlist and the player's playlist, possibly displaying a notice.
   Playlist p = playlist;
   // The activity's playlist takes the new mode, and turning shuffle on reorders it at once.
   if (p != null)
   {
      p.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) p.shuffle();
   }

   // The service's playlist takes the same mode. It is reshuffled only when its order differs from
   // the activity's list, so a list that already has that order is not shuffled a second time.
   p = null;
   if (audioService != null) p = audioService.getPlaylist();
   if (p != null)
   {
      p.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameOrder(playlist))) p.shuffle();
   }

   // The indicator is updated from the argument, not read back from a playlist, so it changes even
   // when no playlist is loaded.
   updateShuffleIndicator(mode);

   // Save shuffle mode in local prefs
   SharedPreferences prefs = getPrefs();
   if (prefs != null)
   {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null)
      {
         // Stored by enum name under PLAYLIST_MODE, which getSavedShuffleMode reads back with
         // valueOf. commit writes synchronously before the toast.
         ed.putString("PLAYLIST_MODE", mode.name());
         ed.commit();
      }
   }

   if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
}
//--------------------------------------------------------------------------------------------------

private void updateRepeatIndicator(Playlist.RepeatMode mode)
{
   // Each mode picks its drawable and color. ONE_TRACK switches to the repeat-one icon, and OFF
   // and ALL_TRACKS use the plain repeat icon with inactive and active colors.
   ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
   if (repeatView != null)
   {
      switch (mode)
      {
         case OFF :
            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
         break;

         case ONE_TRACK :
            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
         break;

         case ALL_TRACKS :
            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
         break;

         default :
            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
         break;
      }
   }
}
//--------------------------------------------------------------------------------------------------

private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
{
   // The service and the activity playlist are updated separately, because they may be different
   // Playlist instances.
   if (audioService != null) audioService.setRepeatMode(mode); // Set current playlist repeat mode
   if (playlist != null) playlist.repeatMode = mode;           // Set saved playlist repeat mode
   updateRepeatIndicator(mode);

   // Save repeat mode in local prefs
   SharedPreferences prefs = getPrefs();
   if (prefs != null)
   {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null)
      {
         // Saved by name under REPEAT_MODE, the key getSavedRepeatMode reads back.
         ed.putString("REPEAT_MODE", mode.name());
         ed.commit();
      }
   }

   if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
}
//--------------------------------------------------------------------------------------------------

private void updateModeIndicators()
{
   // Uses the getters, so saved preferences decide what is shown before the playlist or the
   // service does.
   updateShuffleIndicator(getShuffleMode());
   updateRepeatIndicator(getRepeatMode());
}
//--------------------------------------------------------------------------------------------------

private void showConfirmDialog(String message,
                               DialogInterface.OnClickListener clickListener,
                               DialogInterface.OnCancelListener cancelListener)
{
   // The same click listener serves "yes" and "no", so callers switch on the which argument. A
   // back press or outside tap goes to the cancel listener instead.
   new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.yes, clickListener)
         .setNegativeButton(android.R.string.no, clickListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
}
//--------------------------------------------------------------------------------------------------

// Asks the user to allow modifying system settings before setting a sound
private void requestSettingsWriteAndSetAs(int requestCode, int permissionTarget)
{
   // Stored first because onActivityResult with request code 50 continues from these fields after
   // the user returns from system settings.
   pendingRequestCode = requestCode;
   pendingPermissionTarget = permissionTarget;
   showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
   {
      @Override public void onClick(DialogInterface dialog, int which)
      {
         switch (which)
         {
            case DialogInterface.BUTTON_POSITIVE:
            {
               // Opens the system screen where the user grants this package permission to modify
               // system settings. The package is named through a package: URI.
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               intent.setData(Uri.parse("package:com.ElraRia"));
               // Request code 50 is the one onActivityResult checks before resuming the pending
               // set-as action.
               startActivityForResult(intent, 50);
            }
            break;
            case DialogInterface.BUTTON_NEGATIVE:
            default: // Cancel - reset state
               pendingRequestCode = -1;
               pendingPermissionTarget = -1;
            break;
         }
      }
   },
      new DialogInterface.OnCancelListener()
   {
      @Override public void onCancel(DialogInterface dialog)
      {
         pendingRequestCode = -1;
         pendingPermissionTarget = -1;
      }
   });
}
//--------------------------------------------------------------------------------------------------

private boolean isNewStatusUrl(String url)
{
   // True for any non-null value that differs from lastBadUrl. A null lastBadUrl makes every
   // non-null value new.
   return url != null && !url.equals(lastBadUrl);
}
//--------------------------------------------------------------------------------------------------

private boolean cachedFileExists(String fileName)
{
   // False when the cache service is not bound or the name is null or empty. Otherwise the file at
   // the path the cache service reports for that name must exist on disk.
   return audioCacheService != null && fileName != null && fileName.length() > 0
         && new File(audioCacheService.getItemPath(fileName)).exists();
}
//--------------------------------------------------------------------------------------------------

// Hands the new playlist to the service, keeping the service's current track where possible
private void syncServicePlaylist(Playlist newPlaylist)
{
   // Does nothing without a service or a new list. With a service but no current service playlist,
   // the new list is handed over directly.
   if (audioService != null && newPlaylist != null)
   {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
         // Both callers assign playlist = newPlaylist before calling, so this compares the
         // service's list with the new one. A match skips the index search.
         if (!servicePlaylist.matches(playlist))
         {
            // A service playing a different playlist is left untouched, and the new list is not
            // handed to it.
            if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

            // The service playlist's index is trusted only while newPlaylist's item there is the
            // service's current item. Otherwise the current item is looked up in newPlaylist, first
            // as the same item and then by uri.
            int index = servicePlaylist.getCurrentIndex();
            // Example: the service sits at index 3 and newPlaylist's item 3 is the service's
            // current item, so 3 is kept. Otherwise the current item is searched in newPlaylist,
            // and a -1 result leaves newPlaylist's own index unchanged.
            if (!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
            {
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null)
               {
                  index = newPlaylist.indexOf(currentItem);
                  if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
               }
               else index = -1;
            }
            if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
         }
         // Copies the service's playback state into the new list, so the adapter can mark the
         // playing or paused row.
         newPlaylist.playbackState = audioService.getState();
      }
      // startPosition is zeroed on every handover, as in the other places that call setPlaylist.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
   }
}
//--------------------------------------------------------------------------------------------------

@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
{
   // Only request code 50, the write-settings screen, is handled here. Every code is still passed
   // to the superclass afterwards.
   if (requestCode == 50) // Write settings request
   {
      // If writing settings was granted, proceed with the pending Set As action
      if (canWriteSettings())
      {
         // A grant continues into requestStorageAndSetAs, which may still ask for storage
         // permission before the sound is finally set.
         if (pendingRequestCode != -1 && pendingPermissionTarget != -1)
            requestStorageAndSetAs(pendingRequestCode, pendingPermissionTarget);
      }
      else // permission denied, reset request parameters
      {
         // Returning without the grant drops the pending action, so a later unrelated grant cannot
         // set a sound.
         pendingRequestCode = -1;
         pendingPermissionTarget = -1;
      }
   }

   super.onActivityResult(requestCode, resultCode, data);
}
//--------------------------------------------------------------------------------------------------

@Override public void onBackPressed()
{
   super.onBackPressed();
}
//--------------------------------------------------------------------------------------------------

private void updatePlayPauseButtons(boolean isPlaying)
{
   // The pause button shows only while the service is playing this activity's playlist. Exactly
   // one of play and pause is visible whenever both views exist.
   isPlaying = isPlaying && isPlayingThisPlaylist();
   if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
   if (playButton != null)
   {
      int visibility = View.VISIBLE;
      if (isPlaying) visibility = View.GONE;
      playButton.setVisibility(visibility);
   }

   if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
   if (pauseButton != null)
   {
      int visibility = View.VISIBLE;
      if (!isPlaying) visibility = View.GONE;
      pauseButton.setVisibility(visibility);
   }
}
//--------------------------------------------------------------------------------------------------

@Override public void onClick(View view)
{
   // Playback commands go to the service as intents built from the service's own action names,
   // started with startService. The state changes return through AudioServiceReceiver broadcasts.
   if (view != null)
   {
      int viewId = view.getId();
      if (viewId == R.id.play)
      {
         if (audioService != null)
         {
            // Play always hands the activity's playlist to the service first, so pressing play
            // switches the service to this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Sends the current index, or 0 when no playlist is loaded.
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (viewId == R.id.pause)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (viewId == R.id.stop)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (viewId == R.id.prev)
      {
         // If we are playing this playlist, tell the service to play the prev track. Otherwise
         // simply move to prev track.
         if (isPlayingThisPlaylist())
         {
            // Skipping while this playlist is playing is left to the service. Its TRACK_CHANGED
            // and STATE_CHANGED broadcasts update the screen.
            Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null)
         {
            // When not playing, only the current index moves and the list is redrawn to show the
            // new selection. Nothing starts playing.
            playlist.previous();
            RecyclerView.Adapter adap = recyclerView.getAdapter();
            if (adap != null) adap.notifyDataSetChanged();
         }
         else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (viewId == R.id.next)
      {
         // If we are playing this playlist, tell the service to play the next track. Otherwise
         // simply move to next track.
         if (isPlayingThisPlaylist())
         {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null)
         {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adap = recyclerView.getAdapter();
            if (adap != null) adap.notifyDataSetChanged();
         }
         else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (viewId == R.id.indicator_shuffle)
      {
         // Toggles between the two modes. Any mode other than SEQUENTIAL counts as on and is
         // turned off.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (viewId == R.id.indicator_repeat)
      {
         // Cycle between off, one track and all tracks
         Playlist.RepeatMode mode = getRepeatMode();
         // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast for each
         // step.
         switch (mode)
         {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

            case ONE_TRACK :
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

            case ALL_TRACKS :
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
         }
      }
   }
}
//----------------------------------------------------------------------------------------------------------------

private void startBlinking()
{
   // Starting is safe to repeat. Blinking stops only through stopBlinking, which also leaves the
   // time visible.
   if (titleBlinker != null) titleBlinker.start();
}
//--------------------------------------------------------------------------------------------------

private void stopBlinking()
{
   // Restores visibility after stopping, so the time is not left hidden by an odd number of ticks.
   if (titleBlinker != null && currentTimeView != null)
   {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
   }
}
//--------------------------------------------------------------------------------------------------

@Override public boolean onContextItemSelected(MenuItem item)
{
   // Context items carry the track index as item id and the action as group id. The group ids here
   // must match those added in onCreateItemContextMenu and by the adapter.
   int trackIndex = item.getItemId(); // the array position, 0..n
   // Group ids 1 to 3 set a sound, 4 shares, 6 shows track info, and 11 to 19 are download and
   // playback actions. Every handled group returns true, even when it did nothing.
   if (trackIndex != -1)
   {
      int groupId = item.getGroupId();
      Intent intent = null;
      switch (groupId)
      {
         case 1 : // Ringtone
            if (ringtoneEnabled)
            {
               // Write-settings is checked before storage. For example, ringtone on a device
               // without the grant shows the settings dialog, then onActivityResult with code 50
               // calls requestStorageAndSetAs(1, index), which ends in setAsRingtoneType.
               if (canWriteSettings()) requestStorageAndSetAs(1, trackIndex);
               else requestSettingsWriteAndSetAs(1, trackIndex);
            }
         break;

         case 2 : // Notification sound
            if (notificationSoundEnabled)
            {
               if (canWriteSettings()) requestStorageAndSetAs(2, trackIndex);
               else requestSettingsWriteAndSetAs(2, trackIndex);
            }
         break;

         case 3 : // Alarm sound
            if (alarmSoundEnabled)
            {
               if (canWriteSettings()) requestStorageAndSetAs(3, trackIndex);
               else requestSettingsWriteAndSetAs(3, trackIndex);
            }
         break;

         case 4 : // Share track info
            if (shareEnabled)
            {
               // Sharing reads the tapped row's item, not the playing item. A missing playlist or
               // item shows an error toast and starts no activity.
               if (playlist != null)
               {
                  AudioItem playItem = playlist.getItem(trackIndex);
                  if (playItem != null)
                  {
                     String shareInfo = getTrackLabel(playItem);
                     // An empty label falls back to the listening_to text with the name that
                     // ThemeResolver returns.
                     if (shareInfo.length() == 0)
                     {
                        shareInfo = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, shareInfo);
                  }
                  else
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
               else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               if (intent != null) startActivity(intent);
            }
         break;

         case 6 : // Show track info
            if (playlist != null)
            {
               AudioItem playItem = playlist.getItem(trackIndex);
               if (playItem != null)
               {
                  // The item is stored before showDialog(3), because onPrepareDialog for id 3
                  // reads it to choose and start the lookup.
                  trackInfoItem = playItem;
                  showDialog(3); // Getting info dialog
               }
            }
         break;

         case 11 : // Download and play when done
            if (playlist != null)
            {
               AudioItem playItem = playlist.getItem(trackIndex);
               // Only downloadable items that are not live streams are offered download-and-play.
               // Other rows are consumed without effect.
               if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream())
               {
                  // Each PendingIntent gets a fresh request code from IdGenerator. With flags 0, a
                  // matching earlier PendingIntent with the same code would be reused with its old
                  // extras.
                  int id = IdGenerator.next();
                  Playlist currentPlaylist = this.playlist;

                  String episodeTitle = playItem.title;
                  // The play intent travels inside a PendingIntent that the cache service fires
                  // once the download finishes. It names the track index, the playlist owner and
                  // the manager action prefix.
                  Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY", null,
                     this, AudioService.class);
                  playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
                  playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null)
                     playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", currentPlaylist.ownerClassName);

                  playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio119458_PlaylistManager.getActionPrefix());

                  if (episodeTitle != null && !episodeTitle.isEmpty())
                     playIntent.putExtra("com.ElraRia.extra.TITLE", episodeTitle);

                  // Lets the service reload the playlist if it is gone
                  Intent load = Audio119458_PlaylistManager.createLoadIntent(this, "Audio119458_playlist.json");
                  // The nested load PendingIntent lets the service recreate the playlist from the
                  // saved JSON file when it has none at play time.
                  playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, IdGenerator.next(), load, 0));
                  PendingIntent pIntent = PendingIntent.getService(this,
                        id, playIntent, 0);
                  // When getService gives no PendingIntent, an error toast is shown and no
                  // download starts.
                  if (pIntent != null)
                  {
                     // A bound cache service is called directly. Otherwise AudioCacheService is
                     // started with a DOWNLOAD intent that carries the same URI, an auto-play flag
                     // and the play PendingIntent.
                     if (audioCacheService != null)
                     {
                        audioCacheService.downloadWithOptions(playItem.uri, false, true, pIntent);
                     }
                     else
                     {
                        intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ElraRia.extra.FROM_URI", playItem.uri);
                        intent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                        intent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", pIntent);
                        startService(intent);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  }
                  else  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
         break;

         case 12 : // Download
            if (playlist != null)
            {
               AudioItem playItem = playlist.getItem(trackIndex);
               if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream())
               {
                  // Plain download follows the same bound-or-start pattern, with auto-play set to
                  // false and no play intent.
                  if (audioCacheService != null) audioCacheService.downloadFile(playItem.uri);
                  else
                  {
                     intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.ElraRia.extra.FROM_URI", playItem.uri);
                     intent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
         break;

         // Cancel needs the bound cache service. Without it, nothing is sent.
         case 13 : // Cancel
            if (playlist != null && audioCacheService != null)
            {
               AudioItem playItem = playlist.getItem(trackIndex);
               if (playItem != null) audioCacheService.cancelDownload(playItem.uri);
            }
         break;

         // Groups 14 and 15 both play the tapped row through playTrackAt.
         case 14 : // Play
         case 15 :
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
         break;

         case 16 : // Pause
            // Pause and stop act only when the service plays this playlist and
            // isCurrentIndex(trackIndex) holds for the chosen row. Otherwise the item is consumed
            // without effect.
            if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
               // Pause is sent only when the tapped row is the service's current item in this
               // playlist. startPosition and auto-play are reset before the intent.
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         break;

         case 17 : // Stop
            if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         break;

         // Restart needs the service. When the tapped row is playing here, it seeks to 0 and also
         // resets the cached position. Any other row only gets its saved position zeroed, which
         // requires the cache service.
         case 18 : // Restart from the beginning
            if (audioService != null && playlist != null)
            {
               boolean invalidateAdapter = false;
               boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
               if (playingPlaylist)
               {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null)
                     audioCacheService.setItemPosition(playlist.getUri(trackIndex), 0);
                  invalidateAdapter = true;
               }
               else if (audioCacheService != null) // Just change the saved position
               {
                  audioCacheService.setItemPosition(playlist.getUri(trackIndex), 0);
                  invalidateAdapter = true;
               }
               // Redraws only when a position actually changed, so rows show their reset progress.
               if (invalidateAdapter)
               {
                  RecyclerView.Adapter adap = recyclerView.getAdapter();
                  if (adap != null) adap.notifyDataSetChanged();
               }
            }
         break;

         case 19 : // Delete
            if (playlist != null)
            {
               AudioItem playItem = playlist.getItem(trackIndex);
               if (playItem != null)
               {
                  // Delete removes the cached file for the row's URI, either through the bound
                  // service or through a DELETE intent.
                  if (audioCacheService != null) audioCacheService.deleteCachedFile(playItem.uri);
                  else
                  {
                     intent = new Intent("com.ElraRia.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.ElraRia.extra.FROM_URI", playItem.uri);
                     startService(intent);
                  }
               }
            }
         break;

         default :
            // Unknown groups go to the superclass, so menu items this class did not add keep their
            // default handling.
            return super.onContextItemSelected(item);
      }
      return true;
   }
   // An item id of -1 means there is no track row, and the superclass handles it.
   return super.onContextItemSelected(item);
}
//--------------------------------------------------------------------------------------------------

private void showToast(String message)
{
   // Null or empty messages are ignored. Otherwise the shared Toast's text is replaced and shown
   // again.
   if (message != null && message.length() > 0)
   {
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
         toast.setText(message);
         toast.show();
      }
   }
}
//--------------------------------------------------------------------------------------------------

private void setAsRingtoneType(int trackIndex, int ringtoneType)
{
   // The checks run in this order: storage mounted, playlist present, index valid, item not a live
   // stream, telephony for ringtones. Each failure shows its own toast and sends nothing.
   if (isExternalStorageMounted())
   {
      if (playlist != null)
      {
         AudioItem item = null;
         if (playlist.isValidIndex(trackIndex)) item = playlist.getItem(trackIndex);
         if (item != null)
         {
            if (item.type.isLiveStream())
            {
               Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                  Toast.LENGTH_LONG).show();
               return;
            }
            // Only the ringtone type needs telephony. Notification and alarm sounds are allowed on
            // devices without a phone.
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;
            }
            // SetRingtoneService receives the item, the playlist folder and the type. Its outcome
            // arrives as a RINGTONE_SET or ERROR broadcast.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
         }
         else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
   }
   else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
      Toast.LENGTH_LONG).show();
}
//--------------------------------------------------------------------------------------------------

private String getRingtoneTypeName(int ringtoneType)
{
   int resId;
   // Alarm is tested first. Ringtone and notification come from the switch, and any other type
   // throws, for example "Invalid type: 7".
   if (ringtoneType != RingtoneManager.TYPE_ALARM)
   {
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE :     resId = R.string.ringtone;           break;
         case RingtoneManager.TYPE_NOTIFICATION : resId = R.string.notification_sound; break;
         default :
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      }
   }
   else resId = R.string.alarm_sound;
   return getString(resId);
}
//--------------------------------------------------------------------------------------------------

private void setTotalTimeText(String s)
{
   // Finds the view on first use, so calls before the layout exists or after onStop are silently
   // skipped.
   if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
   if (totalTimeView != null) totalTimeView.setText(s);
}
//--------------------------------------------------------------------------------------------------

private void setCurrentTimeText(String s)
{
   if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
   if (currentTimeView != null) currentTimeView.setText(s);
}
//--------------------------------------------------------------------------------------------------

private void setTrackTitle(String s)
{
   // statusText is recorded even when the view is missing, so the value saved in the bundle stays
   // current.
   statusText = s;
   if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
   if (trackTitleView != null) trackTitleView.setText(s);
}
//--------------------------------------------------------------------------------------------------

private void playTrackAt(int index)
{
   // The playlist's current index moves even when playback cannot start, for example while the
   // service is not yet bound.
   if (playlist != null) playlist.setCurrentIndex(index);
   PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
   // Playback starts only when the adapter has an item at that index and the service is bound.
   if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
   {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
      startService(intent);
      // Nulling the cached title view makes refreshPlaybackUi take the title from the service on
      // its next run.
      trackTitleView = null;
      // When not bound, the service is bound with the same intent, and onServiceConnected performs
      // the UI refresh.
      if (!serviceBound)
      {
         serviceBindRequested = true;
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         return;
      }
      refreshPlaybackUi();
   }
}
//--------------------------------------------------------------------------------------------------

private static String getEventName()
{
   // Always returns "audio_event".
   return "Audio".toLowerCase() + "_event";
}
//--------------------------------------------------------------------------------------------------

private void expandPlaylist()
{
   // Expansion asks the manager to build the playlist from the resource arrays and save it
   // afterwards. PLAYLIST_EXPANDED or ERROR comes back to PlaylistManagerReceiver.
   Intent intent = new Intent("com.ElraRia.Audio119458.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio119458_PlaylistManager.class);
   // The template playlist carries the same id and owner as the non-expandable path in onCreate,
   // and the current modes, so the expanded result matches the lists built there.
   Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
   expander.id = "Audio119458/playlist_128";
   expander.source = Playlist.PlaylistSource.AUTOMATIC;
   expander.shuffleMode = getShuffleMode();
   expander.repeatMode = getRepeatMode();
   expander.ownerClassName = getClass().getName();
   // The template is handed over through the manager's static current playlist. The intent only
   // carries resource ids and the file name.
   Audio119458_PlaylistManager.setCurrentPlaylist(expander.build());
   intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio119458_track_files);
   intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio119458_track_titles);
   intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio119458_track_descriptions);
   intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio119458_track_types);
   intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
      "Audio119458_playlist.json");
   intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
   startService(intent);
   // Shows the spinner, or marks it pending when the menu is not ready. PLAYLIST_EXPANDED or
   // ERROR_EXPANDING stops it.
   startRefreshProgress();
}
//--------------------------------------------------------------------------------------------------

private void refreshListAdapter()
{
   // Nothing happens before onCreate has found the list.
   if (recyclerView == null) return;

   // The adapter is created once. Later calls only swap its playlist, so the RecyclerView keeps
   // its adapter instance.
   if (recyclerView.getAdapter() == null)
   {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
         R.layout.audio_list_row_audio119458));
   }
   else
   {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
   }
   // The saved scroll position is restored after every adapter update, including updates from
   // playlist broadcasts.
   restoreListPosition();

   if (playlist != null && audioService != null)
   {
      if (autoPlayTrack >= 0)
      {
         boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
         // Auto-play starts when the service is stopped, or when it is paused on a different
         // playlist. For example, with autoPlayTrack at 2, a stopped service plays index 2. A
         // service playing another list is not interrupted, and the request is still cleared.
         if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) playTrackAt(autoPlayTrack);
         autoPlayTrack = -1;
      }
      else
      {
         // With no auto-play and no pending reload, the method returns early.
         if (!reloadPending) return;
         boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
         if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) playTrackAt(0);
      }
      reloadPending = false;
   }
}
//--------------------------------------------------------------------------------------------------

private SharedPreferences getPrefs()
{
   // A private preferences file shared by name. It holds REPEAT_MODE and PLAYLIST_MODE, while the
   // list position lives in the activity's own getPreferences(0) file.
   return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
}
//--------------------------------------------------------------------------------------------------

private Playlist.RepeatMode getRepeatMode()
{
   // getSavedRepeatMode turns a missing key into OFF, so the playlist and service fallbacks run
   // only when getPrefs returns null.
   Playlist.RepeatMode mode = getSavedRepeatMode();
   if (mode == null)
   {
      if (playlist != null) mode = playlist.repeatMode;
      else if (audioService != null) mode = audioService.getRepeatMode();
      else mode = Playlist.RepeatMode.OFF;
   }
   return mode;
}
//--------------------------------------------------------------------------------------------------

private Playlist.ShuffleMode getShuffleMode()
{
   // Same precedence as getRepeatMode: saved preference, then playlist, then service, then
   // SEQUENTIAL.
   Playlist.ShuffleMode mode = getSavedShuffleMode();
   if (mode == null)
   {
      if (playlist != null) mode = playlist.shuffleMode;
      else if (audioService != null) mode = audioService.getShuffleMode();
      else mode = Playlist.ShuffleMode.SEQUENTIAL;
   }
   return mode;
}
//--------------------------------------------------------------------------------------------------

private Playlist.RepeatMode getSavedRepeatMode()
{
   SharedPreferences prefs = getPrefs();
   // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
   // name.
   return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
         : null;
}
//--------------------------------------------------------------------------------------------------

private Playlist.ShuffleMode getSavedShuffleMode()
{
   SharedPreferences prefs = getPrefs();
   // A missing PLAYLIST_MODE key becomes SEQUENTIAL. An unknown stored name throws from valueOf.
   return prefs != null
         ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
}
//--------------------------------------------------------------------------------------------------

private void restoreListPosition()
{
   SharedPreferences prefs = getPreferences(0);
   if (prefs != null)
   {
      // Defaults to row 0 when no position was saved.
      int position = prefs.getInt("listIndex", 0);
      if (listLayoutManager != null) listLayoutManager.scrollToPosition(position);
   }
}
//--------------------------------------------------------------------------------------------------

private void saveListPosition()
{
   if (listLayoutManager != null)
   {
      // The first fully visible row is saved. -1, for example when no row is fully visible, is
      // stored as 0.
      int position = listLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) position = 0;
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null)
         {
            // The playback state and current track are written alongside the list position in the
            // same commit.
            ed.putInt("listIndex", position);
            if (playlist != null)
            {
               ed.putString("playerState", playlist.playbackState.name());
               ed.putInt("currentTrack", playlist.getCurrentIndex());
            }
            ed.commit();
         }
      }
   }
}
//--------------------------------------------------------------------------------------------------

private void resetSeekBar()
{
   if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
   if (seekBar != null) seekBar.setProgress(0);
   setCurrentTimeText("0:00");
}
//--------------------------------------------------------------------------------------------------

private boolean isPlayingThisPlaylist()
{
   // True only when the service is bound, a playlist is loaded, and isSamePlaylist matches the
   // service's list. Most playback UI decisions hang on this.
   return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
}
//--------------------------------------------------------------------------------------------------

private void startRefreshProgress()
{
   boolean pending;
   // Example: onCreate calls this before the menu exists, so refreshInProgress becomes true, and
   // onCreateOptionsMenu calls it again once the item is found, showing the ProgressBar and
   // clearing the flag.
   if (refreshMenuItem != null)
   {
      refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
      pending = false;
   }
   else pending = true; // Start when the menu item is ready
   refreshInProgress = pending;
}
//--------------------------------------------------------------------------------------------------

private void stopRefreshProgress()
{
   // Clears the pending flag as well, so a menu created later does not start a stale spinner.
   if (refreshMenuItem != null) refreshMenuItem.setActionView(null);
   refreshInProgress = false;
}
//--------------------------------------------------------------------------------------------------

private void refreshPlaybackUi()
{
   // The seek bar is looked up fresh each time, because onStop nulls the field.
   seekBar = (SeekBar) findViewById(R.id.seekbar);
   if (seekBar != null)
   {
      // The live state is shown only while the service plays this playlist. Otherwise the controls
      // fall back to the disabled, zeroed no-track state.
      if (audioService != null && isPlayingThisPlaylist())
      {
         seekBar.setEnabled(true);
         if (audioService.hasTrack())
         {
            // The bar's range is the track duration as reported by the service, and positions use
            // the same unit.
            seekBar.setMax(audioService.getDuration());
            // The title is taken from the service only when there is no view yet, no text, or the
            // no_track placeholder, so an error message set earlier stays visible.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
               setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();
            String s;
            if (position != -1)
            {
               seekBar.setProgress(position);
               s = TimeFormatter.format(position);
            }
            else
            {
               seekBar.setProgress(0);
               s = "0:00";
            }
            setCurrentTimeText(s);
            int duration = audioService.getDuration();
            // A duration of -1 is shown as "0:00".
            setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
            // Starts the once-a-second progress loop, which continues only while the service keeps
            // playing.
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
         }
         else seekBar.setProgress(0);

         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
         {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
               // Only user drags seek. Progress set from code, such as by progressUpdater, does
               // not feed back into seekTo.
               if (fromUser && audioService != null)
               {
                  if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                  setCurrentTimeText(TimeFormatter.format(progress));
               }
            }

            @Override public void onStartTrackingTouch(SeekBar bar) {}

            @Override public void onStopTrackingTouch(SeekBar bar) {}
         });
         // Returns before the reset block, which is reached only when this playlist is not the
         // service's.
         updatePlayPauseButtons(audioService.isPlaying());
         return;
      }

      // Disabling the bar, zeroing times, showing no_track and stopping the blink keep the panel
      // in a consistent idle state.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      // Redraws the rows so no item stays marked as playing.
      RecyclerView.Adapter adap = recyclerView.getAdapter();
      if (adap != null) adap.notifyDataSetChanged();
   }
}
//--------------------------------------------------------------------------------------------------

private void savePlaylist()
{
   // The playlist reaches the manager through setCurrentPlaylist, not through the intent. The SAVE
   // intent only names the file, and a PLAYLIST_SAVED broadcast follows.
   Intent intent = new Intent("com.ElraRia.Audio119458.PlaylistManager.action.SAVE", null,
      this, Audio119458_PlaylistManager.class);
   intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
      "Audio119458_playlist.json");
   Audio119458_PlaylistManager.setCurrentPlaylist(playlist);
   startService(intent);
}
//--------------------------------------------------------------------------------------------------

@Override public void onItemClick(int index)
{
   // Negative indexes from the adapter are ignored.
   if (index < 0) return;
   playTrackAt(index);
   getEventName();
   getActivityTitleForAnalytics();
}
//--------------------------------------------------------------------------------------------------

public void onCreateSavedInstanceState() {}
//--------------------------------------------------------------------------------------------------

@Override public void onCreate(Bundle savedInstanceState)
{
   // Setup order matters. The control panel is inflated before buttons are looked up, the list
   // before playlists are attached, and the bundle is read before the playlist source is chosen.
   super.onCreate(savedInstanceState);

   // Obtained before any receiver is registered in onStart.
   localBroadcastManager = LocalBroadcastManager.getInstance(this);

   setToolbarTitle(R.string.Audio119458_activity_title);

   // Load the music control panel
   ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
   if (stub != null)
   {
      // The control panel is inflated first, because the play, pause and mode buttons below live
      // in it. With View.NO_ID the inflated root keeps the id from its own layout.
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID, the inflated root keeps the music_controls id that onToolbarSwatchReady
      // looks up.
      stub.setInflatedId(View.NO_ID);
      // A failed inflation hides the stub, and the later button lookups then find nothing and skip
      // wiring.
      if (stub.inflate() == null) stub.setVisibility(View.GONE); // If inflation failed
   }

   // Buttons missing from the layout stay unwired without errors.
   if (playButton  == null) playButton  = (ImageButton) findViewById(R.id.play);
   if (playButton  != null) playButton.setOnClickListener(this);
   if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
   if (pauseButton != null) pauseButton.setOnClickListener(this);
   ImageButton prevButton   = (ImageButton) findViewById(R.id.prev);  if (prevButton        != null) prevButton.setOnClickListener(this);
   ImageButton nextButton   = (ImageButton) findViewById(R.id.next);  if (nextButton        != null) nextButton.setOnClickListener(this);

   ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle); if (shuffleView != null) shuffleView.setOnClickListener(this);
   ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat); if (repeatView != null) repeatView.setOnClickListener(this);

   recyclerView = (RecyclerView) findViewById(R.id.recycler);
   recyclerView.setHasFixedSize(true);

   // A vertical LinearLayoutManager is kept in a field for saving and restoring the scroll
   // position.
   listLayoutManager = new LinearLayoutManager(this);
   recyclerView.setLayoutManager(listLayoutManager);

   // Only resolved while still -1.
   if (themeId == -1) themeId = ThemeResolver.resolve(this);

   boolean trackInfoPending;
   // Restores the track info state, the last bad status URL, the title text and the refresh flags
   // after recreation.
   if (savedInstanceState != null)
   {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      // The "LastBad7Html" key holds lastBadUrl, so a stream that failed before is not asked again
      // after rotation.
      lastBadUrl = savedInstanceState.getString("LastBad7Html");

      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved item means a lookup was running, and it counts as pending even when the dialog
      // flag was false.
      if (trackInfoItem != null) trackInfoPending = true;

      trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // Showing the saved text at once avoids a flash of the no_track text before the service
      // connects.
      if (statusText != null) setTrackTitle(statusText);

      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
   }
   else trackInfoPending = false;

   // Get the intent that started this activity
   Intent intent = getIntent();
   // AutoPlayTrack is read only on a fresh start, so rotating the screen does not restart
   // playback.
   if (intent != null && savedInstanceState == null)
   {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
   }

   // A reload is never requested at creation. Only autoPlayTrack can start playback from here.
   reloadPending = false;
   // While the manager is already loading or expanding, for example after a rotation, no second
   // request is made, and the pending broadcast delivers the list.
   if (!Audio119458_PlaylistManager.isLoadingOrExpanding(this))
   {
      // Decided from the track types and files arrays. An expandable list needs the manager, and a
      // plain one is built right here.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio119458_track_types, R.array.Audio119458_track_files);

      if (playlistExpandable)
      {
         // Keeps the refresh item in the menu. The load below accepts a saved file up to 24 * 60 *
         // 60 * 1000 = 86,400,000 ms old, or 0 while track info is pending.
         needsRefresh = true;
         // Use a saved playlist up to a day old unless track info is being shown
         loadPlaylistFromFile(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L);
      }
      else
      {
         // A plain list is built synchronously from the four resource arrays and attached at once,
         // without any broadcast.
         Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
         // The same id as expandPlaylist uses for the expandable path.
         expander.id = "Audio119458/playlist_128";

         Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio119458_track_files,
            R.array.Audio119458_track_titles, R.array.Audio119458_track_descriptions,
            R.array.Audio119458_track_types);

         tracks.source = Playlist.PlaylistSource.AUTOMATIC;
         tracks.shuffleMode = getShuffleMode();
         tracks.repeatMode = getRepeatMode();

         // Owner is used as an id for the playlist
         tracks.ownerClassName = getClass().getName();

         playlist = tracks.build();
         // Attaches the list now. Auto-play waits for the service, which is normally not bound yet
         // at this point.
         refreshListAdapter();
      }
   }
   else
   {
      // After recreation the flags already came from the bundle. Only a fresh start computes them
      // here.
      if (savedInstanceState == null)
      {
         needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio119458_track_types,
            R.array.Audio119458_track_files);
      }

      // Shows a pending spinner so the user sees an expansion still running from before.
      if (Audio119458_PlaylistManager.isExpanding(this)) startRefreshProgress();
   }

   // Control stream with volume up/down control
   setVolumeControlStream(AudioManager.STREAM_MUSIC);

   // Loads an ad into the content layout when it exists.
   LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
   AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

   // Stores the display rotation at creation.
   final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
   if (display != null) displayRotation = display.getRotation();

   // -1 makes applyToolbarColors take the icon color from the toolbar theme.
   applyToolbarColors(-1);
}
//--------------------------------------------------------------------------------------------------

@Override public void onCreateItemContextMenu(ContextMenu contextMenu, int index)
{
   // Item ids carry the row index and group ids the action, matching onContextItemSelected. An
   // invalid index adds nothing.
   if (playlist != null && playlist.isValidIndex(index))
   {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
         contextMenu.setHeaderTitle(item.title); // display track title at top of menu
         // Track info is offered only for rows with an item. Others only get the generic menu
         // title.
         contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

      // The ringtone entry also requires telephony, unlike the notification and alarm entries.
      if (ringtoneEnabled && hasTelephony())
         contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);

      if (notificationSoundEnabled)
         contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

      if (alarmSoundEnabled)
         contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

      if (shareEnabled)
         contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
   }
}
//--------------------------------------------------------------------------------------------------

@Override protected String getActivityTypeForAnalytics()
{
   return "Audio";
}
//--------------------------------------------------------------------------------------------------

@Override protected String getActivityTitleForAnalytics()
{
   return getString(R.string.Audio119458_activity_title);
}
//--------------------------------------------------------------------------------------------------

@Override protected boolean isDetailActivity()
{
   return false;
}
//--------------------------------------------------------------------------------------------------

@Override protected boolean isParentReachable()
{
   // Asks the shared checker with the "material" key whether a parent screen can be reached.
   return parentHelper.isReachable(this, "material");
}
//--------------------------------------------------------------------------------------------------

@Override protected boolean isToolbarEnabled()
{
   return true;
}
//--------------------------------------------------------------------------------------------------

@Override public void onDelayedAdLoad()
{
   // Reloads the content ad after the superclass's delayed ad handling.
   super.onDelayedAdLoad();
   LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
   AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
}
//--------------------------------------------------------------------------------------------------

@Override public void onDestroy()
{
   // Cancels the running lookup and drops the pending item, so nothing is saved or resumed for it
   // after destroy.
   if (trackInfoTask != null)
   {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
   }

   trackInfoItem = null;

   // The reference is dropped here. Unbinding already happened in onStop.
   audioService = null;
   super.onDestroy();
}
//--------------------------------------------------------------------------------------------------

@Override public boolean onOptionsItemSelected(MenuItem item)
{
   // Handled items return true. A false value passes the item on to the superclass.
   boolean retVal = true;
   int id = item.getItemId();
   switch (id)
   {
      case R.id.goto_current_track :
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;

      case R.id.refresh :
         // The scroll position is saved before expansion, so refreshListAdapter can restore it
         // when the expanded list arrives.
         saveListPosition();
         expandPlaylist();

         getEventName();
         getActivityTitleForAnalytics();
      break;

      // The repeat menu items need a loaded playlist. Without one they are passed to the
      // superclass.
      case R.id.repeat_mode_all :
         if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
         else retVal = false;
      break;

      case R.id.repeat_mode_off :
         if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
         else retVal = false;
      break;

      case R.id.repeat_mode_single:
         if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
         else retVal = false;
      break;

      case R.id.share :
      {
         String shareInfo = "";
         // Prefers the service's now-playing text, skipping the no_track placeholder, and appends
         // the URI of a remote current item. Without a service track, the playlist's current item
         // label is used.
         if (audioService != null && audioService.hasTrack())
         {
            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0 &&
                  !trackName.equals(getString(R.string.no_track)))
               shareInfo = getString(R.string.listening_to, trackName);

            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isRemote()) // Live streams cannot be shared
            {
               if (shareInfo.length() > 0) shareInfo += " ";
               shareInfo += currentItem.uri;
            }
         }
         else if (playlist != null && playlist.getCurrentIndex() != -1)
            shareInfo = getTrackLabel(playlist.getCurrentItem());

         // Both sources can yield an empty string, and then the listening_to text uses the name
         // from ThemeResolver.
         if (shareInfo.length() == 0)
         {
            shareInfo = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
         }

         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, shareInfo);
         startActivity(intent);
      }
      break;

      // Both shuffle items change the mode, then return false so the superclass also sees them.
      case R.id.shuffle_mode_off :
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         retVal = false;
      break;

      case R.id.shuffle_mode_on :
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         retVal = false;
      break;

      // Sends the stop action only when the service is bound.
      case R.id.stop :
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      break;

      default :
         retVal = false;
      break;
   }
   return retVal || super.onOptionsItemSelected(item);
}
//--------------------------------------------------------------------------------------------------

@Override public void onPause()
{
   // Saves the list position on every pause, so the position survives process death as well.
   super.onPause();
   saveListPosition();
   // Cleared here and set again only if the platform asks for a retained instance.
   retainingInstance = false;
}
//--------------------------------------------------------------------------------------------------

@Override protected void onPrepareDialog(int id, Dialog dialog)
{
   // Id 2 only fills views and never starts work. Id 3 starts the lookup each time the progress
   // dialog is shown.
   super.onPrepareDialog(id, dialog);
   switch (id)
   {
      case 2: // Track info
         // Runs only while the dialog is meant to be shown and its view exists. Otherwise the
         // views keep their old contents.
         if (showingTrackInfo && trackInfoView != null)
         {
            // An empty title shows the track_has_no_title string.
            TextView titleView  = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null)
            titleView.setText(((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                               trackInfoTitle : getString(R.string.track_has_no_title)));

            View      artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View      artistLine    = trackInfoView.findViewById(R.id.artist_line);
            TextView  artistView    = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each of the five sections follows the same rule: non-empty text shows the heading,
            // divider and text, and otherwise all three are hidden.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
               if (artistLine    != null) artistLine.setVisibility(View.VISIBLE);
               if (artistView    != null)
               {
                  artistView.setText(trackInfoArtist);
                  artistView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null) artistHeading.setVisibility(View.GONE);
               if (artistLine    != null) artistLine.setVisibility(View.GONE);
               if (artistView    != null) artistView.setVisibility(View.GONE);
            }

            View      albumHeading  = trackInfoView.findViewById(R.id.album_heading);
            View      albumLine     = trackInfoView.findViewById(R.id.album_line);
            TextView  albumView     = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeading  != null) albumHeading.setVisibility(View.VISIBLE);
               if (albumLine     != null) albumLine.setVisibility(View.VISIBLE);
               if (albumView     != null)
               {
                  albumView.setText(trackInfoAlbum);
                  albumView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeading  != null) albumHeading.setVisibility(View.GONE);
               if (albumLine     != null) albumLine.setVisibility(View.GONE);
               if (albumView     != null) albumView.setVisibility(View.GONE);
            }

            View      yearHeading   = trackInfoView.findViewById(R.id.year_heading);
            View      yearLine      = trackInfoView.findViewById(R.id.year_line);
            TextView  yearView      = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeading   != null) yearHeading.setVisibility(View.VISIBLE);
               if (yearLine      != null) yearLine.setVisibility(View.VISIBLE);
               if (yearView      != null)
               {
                  yearView.setText(trackInfoYear);
                  yearView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeading   != null) yearHeading.setVisibility(View.GONE);
               if (yearLine      != null) yearLine.setVisibility(View.GONE);
               if (yearView      != null) yearView.setVisibility(View.GONE);
            }

            View      shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View      shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView  shoutcastView    = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
               if (shoutcastLine    != null) shoutcastLine.setVisibility(View.VISIBLE);
               if (shoutcastView    != null)
               {
                  shoutcastView.setText(trackInfoShoutcast);
                  shoutcastView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
               if (shoutcastLine    != null) shoutcastLine.setVisibility(View.GONE);
               if (shoutcastView    != null) shoutcastView.setVisibility(View.GONE);
            }

            View      descHeading   = trackInfoView.findViewById(R.id.description_heading);
            View      descLine      = trackInfoView.findViewById(R.id.description_line);
            TextView  descView      = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descHeading   != null) descHeading.setVisibility(View.VISIBLE);
               if (descLine      != null) descLine.setVisibility(View.VISIBLE);
               if (descView      != null)
               {
                  descView.setText(trackInfoDescription);
                  descView.setVisibility(View.VISIBLE);
                  // The saved scroll offset is applied in a posted runnable, because the
                  // description must be laid out before scrollTo can reach that offset.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (descHeading   != null) descHeading.setVisibility(View.GONE);
               if (descLine      != null) descLine.setVisibility(View.GONE);
               if (descView      != null) descView.setVisibility(View.GONE);
            }
         }
      break;

      case 3: // Getting track info
      {
         // Starts the lookup for trackInfoItem. Live streams use Downloader, assets use
         // AssetInfoTask, and everything else uses RemoteInfoTask. Every path returns.
         final AudioItem item = trackInfoItem;
         if (item != null)
         {
            // Live streams are checked for a new status URL first, so a URL stored in lastBadUrl
            // skips the network.
            if (item.type.isLiveStream())
            {
               if (isNewStatusUrl(item.uri))
               {
                  // Re-stored for the duration of the download, so onSaveInstanceState still sees
                  // a pending lookup.
                  trackInfoItem = item;
                  Downloader.DownloadListener listener = new Downloader.DownloadListener()
                  {
                     @Override public void onDownloaded(DownloadResult result)
                     {
                        showTrackInfo(item, result);
                     }

                     @Override public void onError(String url, int code)
                     {
                        // An unreachable server (-1) or a malformed URL (-3) is kept, so that
                        // stream is not asked again.
                        if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION)
                        {
                           lastBadUrl = url;
                        }
                     }
                  };
                  Downloader task = new Downloader(listener);
                  // Kept in trackInfoTask so the progress dialog's cancel can stop it.
                  trackInfoTask = task;
                  task.execute(new String[]{item.uri});
                  return;
               }
               // A known-bad stream URL shows the title and description at once, through the empty
               // result.
               showTrackInfo(item, DownloadResult.empty());
               return;
            }

            // Assets and remote files share one listener. It clears the task state on the calling
            // thread and posts all dialog work to the UI thread.
            trackInfoItem = item;
            TrackInfoListener listener = new TrackInfoListener()
            {
               @Override public void onTrackInfo(final TrackInfo trackInfo)
               {
                  trackInfoTask = null;
                  trackInfoItem = null;
                  if (uiHandler != null)
                  {
                     uiHandler.post(new Runnable()
                     {
                        @Override public void run()
                        {
                           removeDialog(3);
                           trackInfoTitle = item.title;
                           // A null trackInfo leaves artist, album and year empty, so their
                           // sections are hidden.
                           trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                           trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                           trackInfoYear = trackInfo != null ? trackInfo.year : "";
                           trackInfoShoutcast = "";
                           trackInfoDescription = item.description;
                           trackInfoScrollY = 0;
                           showingTrackInfo = true;
                           showDialog(2);
                        }
                     });
                  }
               }
            };
            // Assets are opened from the APK. Example: folder "audio" and uri "a.mp3" give
            // "audio/a.mp3", while a null or empty folder uses "a.mp3" alone.
            if (item.isAsset())
            {
               AssetInfoTask task = new AssetInfoTask(listener);
               trackInfoTask = task;
               try
               {
                  String fileName = item.uri;
                  // A missing playlist is turned into an IOException, so it takes the same
                  // fallback path as an unreadable asset.
                  if (playlist == null) throw new IOException("Playlist not loaded");
                  String folder = playlist.folder;
                  String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               }
               catch (IOException e)
               {
                  // On failure, showTrackInfo with a null result still shows the title and
                  // description, and the progress dialog is removed.
                  e.printStackTrace();
                  trackInfoTask = null;
                  trackInfoItem = null;
                  if (uiHandler != null)
                  {
                     uiHandler.post(new Runnable()
                     {
                        @Override public void run()
                        {
                           showTrackInfo(item, null);
                        }
                     });
                  }
                  return;
               }
            }
            // Everything that is neither a live stream nor an asset is looked up by URI with
            // RemoteInfoTask.
            RemoteInfoTask task = new RemoteInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
            return;
         }
         // Reached only when there is no item. The progress dialog is removed and a toast says no
         // info is available.
         if (uiHandler != null)
         {
            uiHandler.post(new Runnable()
            {
               @Override public void run()
               {
                  removeDialog(3);
                  Toast.makeText(Audio119458.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
               }
            });
         }
      }
      break;
   }
}
//--------------------------------------------------------------------------------------------------

@Override public boolean onPrepareOptionsMenu(Menu menu)
{
   // Checks the submenu entry matching the current shuffle and repeat modes each time the menu
   // opens.
   MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
   if (subMenuItem != null)
   {
      SubMenu shuffleMenu = subMenuItem.getSubMenu();
      if (shuffleMenu != null)
      {
         Playlist.ShuffleMode mode = getShuffleMode();
         MenuItem item = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                          R.id.shuffle_mode_off : R.id.shuffle_mode_on);
         if (item != null) item.setChecked(true);
      }
   }

   subMenuItem = menu.findItem(R.id.repeat_mode);
   if (subMenuItem != null)
   {
      SubMenu repeatMenu = subMenuItem.getSubMenu();
      if (repeatMenu != null)
      {
         Playlist.RepeatMode mode = getRepeatMode();
         // Starts from repeat_mode_off, so OFF and any unlisted mode check the off entry.
         int repeatMenuItemId  = R.id.repeat_mode_off;
         switch (mode)
         {
            case ONE_TRACK :  repeatMenuItemId = R.id.repeat_mode_single; break;
            case ALL_TRACKS : repeatMenuItemId = R.id.repeat_mode_all; break;
         }
         MenuItem item = repeatMenu.findItem(repeatMenuItemId);
         if (item != null) item.setChecked(true);
      }
   }

   return super.onPrepareOptionsMenu(menu);
}
//--------------------------------------------------------------------------------------------------

/*
     Called when the user has responded to a runtime permission request dialog.
*/
@Override public void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions,
                                                 int[] grantResults)
{
   // Codes 1 to 3 match requestStorageAndSetAs. An empty grantResults array means the request was
   // cancelled, and nothing is set.
   switch (requestCode)
   {
      case 1: // Ringtone
         // If request is cancelled the result array will be empty.
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setAsRingtoneType(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
      break;

      case 2: // Notification sound
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setAsRingtoneType(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
      break;

      case 3: // Alarm sound
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setAsRingtoneType(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
      break;

      // Other request codes go to the superclass, but the pending fields below are still reset.
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
   }
   // Reset state
   pendingRequestCode = -1;
   // The reset runs for every code, so a denial also drops the pending track.
   pendingPermissionTarget = -1;
}
//--------------------------------------------------------------------------------------------------

@Override protected void onRestart()
{
   super.onRestart();

   // Only expandable playlists are refreshed on restart. The manager's status decides between
   // expanding again and loading the saved file.
   if (playlistExpandable)
   {
      AdLoader.reset();

      PlaylistStatus status = Audio119458_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED)
      {
         expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
         // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to one day old is reused.
         long timeout = 24 * 60 * 60 * 1000L;
         loadPlaylistFromFile(timeout);
      }
   }
}
//----------------------------------------------------------------------------------------------------------------

@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
{
   super.onRestoreInstanceState(savedInstanceState);
}
//--------------------------------------------------------------------------------------------------

@Override public void onResume()
{
   super.onResume();
}
//--------------------------------------------------------------------------------------------------

@Override public Object onRetainCustomNonConfigurationInstance()
{
   // Records that a configuration change is retaining this instance before deferring to the
   // superclass.
   retainingInstance = true;
   return super.onRetainCustomNonConfigurationInstance();
}
//--------------------------------------------------------------------------------------------------

@Override public void onSaveInstanceState(Bundle outState)
{
   super.onSaveInstanceState(outState);

   // The item is saved only while a lookup is pending. onCreate then treats the dialog as pending.
   if (trackInfoItem != null)
   {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
   }

   outState.putString("LastBad7Html", lastBadUrl);

   outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
   // The scroll offset is read from the live dialog view, so it is current even if the user
   // scrolled after the text was filled.
   if (showingTrackInfo && trackInfoView != null)
   {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
         trackInfoScrollY  = scrollView.getScrollY();
         outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
   }
   outState.putString("TrackInfoTitle",       trackInfoTitle);
   outState.putString("TrackInfoAlbum",       trackInfoAlbum);
   outState.putString("TrackInfoArtist",      trackInfoArtist);
   outState.putString("TrackInfoYear",        trackInfoYear);
   outState.putString("TrackInfoShoutcast",   trackInfoShoutcast);
   outState.putString("TrackInfoDescription", trackInfoDescription);
   // The pending spinner and menu flags are saved, so a recreated activity restores the refresh
   // item and its spinner.
   outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
   outState.putBoolean("NeedRefreshAction", needsRefresh);
   outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
   outState.putString("StatusText", statusText);
}
//--------------------------------------------------------------------------------------------------

@Override public void onStart()
{
   super.onStart();

   // Reads the player type preference on every start.
   playerType = PodcastPreferences.getPlayerType(this);

   // Bind to the service if not bound or being bound
   if (!serviceBound && !serviceBindRequested)
   {
      // Binds with BIND_AUTO_CREATE, which creates the service if needed. The START intent also
      // carries a player type extra.
      serviceBindRequested = true;
      Intent intent = new Intent("com.ElraRia.audio.action.START",
            null, this, AudioService.class);
      intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
   }
   // The cache service is bound whenever no binding is active. Its connection callback starts
   // CacheRefreshTask.
   if (!cacheServiceBound)
   {
      bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
   }

   // Each receiver is registered only when its field is null, and onStop nulls it after
   // unregistering, so registrations never pile up.
   if (audioServiceReceiver == null)
   {
      IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
      filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
      filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
      filter.addAction("com.ElraRia.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
   }

   if (setRingtoneReceiver == null)
   {
      IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
   }

   if (playlistManagerReceiver == null)
   {
      IntentFilter filter = new IntentFilter("com.ElraRia.Audio119458.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ElraRia.Audio119458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ElraRia.Audio119458.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ElraRia.Audio119458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ElraRia.Audio119458.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
   }

   // Runs before the service connects, so the panel usually shows the idle state until
   // onServiceConnected refreshes it.
   refreshPlaybackUi();
}
//--------------------------------------------------------------------------------------------------

@Override public void onStop()
{
   super.onStop();

   // Saves only expandable playlists, and only when the manager is not already saving or
   // expanding.
   if (playlistExpandable
      && !Audio119458_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

   // The cache refresh is cancelled, and its onPostExecute skips the redraw after cancellation.
   if (cacheRefreshTask != null)
   {
      cacheRefreshTask.cancel(true);
      cacheRefreshTask = null;
   }

   // Unbind so the service connection is not leaked
   if (serviceBound)
   {
      // Only a completed binding is unbound, and both service flags are reset together.
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
   }
   if (cacheServiceBound)
   {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
   }

   if (audioServiceReceiver != null)
   {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
   }

   if (setRingtoneReceiver != null)
   {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
   }

   if (playlistManagerReceiver != null)
   {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
   }

   // Nulling the cached views makes the setters look them up again after restart.
   trackTitleView = null;
   seekBar = null;

   // Stops the blink with the time left visible, and clears any spinner or pending spinner
   // request.
   stopBlinking();
   stopRefreshProgress();
}
//----------------------------------------------------------------------------------------------------------------

@Override protected void onToolbarSwatchReady(int swatchColor, int titleColor)
{
   // -1 means there is no swatch. The control panel then keeps its background, while the colors
   // are still applied.
   if (swatchColor != -1)
   {
      toolbarSwatchColor = swatchColor;
      LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicLayout != null) musicLayout.setBackgroundColor(toolbarSwatchColor);
   }

   // Applies the title color from the swatch as the active icon color.
   applyToolbarColors(titleColor);
}
//----------------------------------------------------------------------------------------------------------------

private void applyToolbarColors(int activeIconColor)
{
   // Without a toolbar theme, resolveResourceId gives 0 and activeColor keeps its value.
   if (activeIconColor == -1)
   {
      // If no theme the id will be 0
      int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      // Example: with a toolbar theme, activeColor becomes that theme's primary text color.
      // Without one, resolveResourceId gives 0 and activeColor keeps 0xDFFFFFFF.
      if (themeAttr != 0)
      {
         activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeAttr));
         activeColor = activeIconColor;
      }
   }
   else activeColor = activeIconColor;

   // inactiveColor starts equal to activeColor and changes only when a toolbar theme supplies a
   // secondary text color.
   inactiveColor = activeColor;
   int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
   if (themeAttr != 0)
   {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttr), activeColor);
   }

   // Transport controls and time labels take activeColor, while both mode indicators start in
   // inactiveColor until updateModeIndicators recolors them by mode.
   ImageView view = (ImageView) findViewById(R.id.play);         if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
   view           = (ImageView) findViewById(R.id.pause);        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
   TextView title = (TextView)  findViewById(R.id.track_title);  if (title != null) title.setTextColor(activeColor);
   TextView current = (TextView) findViewById(R.id.time_current); if (current != null) current.setTextColor(activeColor);
   view           = (ImageView) findViewById(R.id.prev);         if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
   view           = (ImageView) findViewById(R.id.next);         if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
   view           = (ImageView) findViewById(R.id.indicator_shuffle); if (view  != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
   view           = (ImageView) findViewById(R.id.indicator_repeat);  if (view  != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
   TextView time  = (TextView)  findViewById(R.id.time_total);   if (time != null) time.setTextColor(activeColor);
}
//--------------------------------------------------------------------------------------------------

@Override protected boolean getHandleCustomWindowColor() { return false; }
@Override protected void onUserLeaveHint() {}
/**
 * Supplies the audio_main layout that onCreate's lookups depend on.
 */
@Override protected void setContentView() { setContentView(R.layout.audio_main); }

//--------------------------------------------------------------------------------------------------

public class SetRingtoneReceiver extends BroadcastReceiver
{
   /**
    * Registered in onStart for the RINGTONE_SET and ERROR actions.
    */
   @Override public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      // Nothing is done for either result
      if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action))
      {
      }
   }
}
//--------------------------------------------------------------------------------------------------

public class PlaylistManagerReceiver extends BroadcastReceiver
{
   @Override public void onReceive(Context context, Intent intent)
   {
      // Each playlist broadcast is told apart by its action string. PLAYLIST_SAVED falls through
      // with no effect.
      String action = intent.getAction();
      if ("com.ElraRia.Audio119458.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
         // The service gets the new playlist only if it has none or the same one
         boolean updateService = !(audioService == null
               || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

         // The modes are read before the playlist is replaced, so the user's saved choices
         // override whatever the loaded file held.
         Playlist.RepeatMode repeatMode = getRepeatMode();
         Playlist.ShuffleMode shuffleMode = getShuffleMode();
         // The new list is taken from the manager's static current playlist, not from the intent.
         // A null value changes nothing.
         Playlist newPlaylist = Audio119458_PlaylistManager.getCurrentPlaylist();
         if (newPlaylist != null)
         {
            playlist = newPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Syncing runs before the adapter update, so the current index taken from the service
            // is already set when rows are drawn.
            syncServicePlaylist(playlist);
            refreshListAdapter();
            updateModeIndicators();
            // Writes the loaded list back with the applied modes.
            savePlaylist();
            // updateService was computed before the swap. It is true when the service had no
            // playlist or the same one as the old list, so a service playing another list keeps
            // it.
            if (updateService)
            {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
            }

            refreshPlaybackUi();

            // A list that loads while the service is paused on it starts the blinking time, as a
            // reconnect does.
            if (audioService != null && isPlayingThisPlaylist()
                  && audioService.getState() == AudioService.PlaybackState.Paused)
               startBlinking();
         }
      }
      else if ("com.ElraRia.Audio119458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
         // A missing or outdated saved file leads to a full expansion from the resource arrays.
         expandPlaylist();
      }
      else if ("com.ElraRia.Audio119458.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
         // Handled like a load, except that the list is not saved again here and the spinner stops
         // even when no list arrived.
         boolean updateService = !(audioService == null
               || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

         Playlist.RepeatMode repeatMode = getRepeatMode();
         Playlist.ShuffleMode shuffleMode = getShuffleMode();
         Playlist newPlaylist = Audio119458_PlaylistManager.getCurrentPlaylist();
         if (newPlaylist != null)
         {
            playlist = newPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            syncServicePlaylist(playlist);
            refreshListAdapter();
            updateModeIndicators();
            if (updateService)
            {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
            }
         }

         stopRefreshProgress();
      }
      else if (!"com.ElraRia.Audio119458.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.ElraRia.Audio119458.PlaylistManager.broadcast.ERROR".equals(action))
      {
         // valueOf throws for a status name that is not a PlaylistStatus constant. Only
         // ERROR_EXPANDING has an effect and stops the spinner.
         String status = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
         if (status != null)
         {
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            switch (playlistStatus)
            {
               case ERROR_EXPANDING:
                  stopRefreshProgress();
               break;
               default:
               break;
            }
         }
      }
   }
}
//--------------------------------------------------------------------------------------------------

public class AudioCacheServiceReceiver extends BroadcastReceiver
{
   @Override public void onReceive(Context context, Intent intent)
   {
   }
}
//--------------------------------------------------------------------------------------------------

public class AudioServiceReceiver extends BroadcastReceiver
{
   @Override public void onReceive(Context context, Intent intent)
   {
      // Broadcasts are ignored unless the service is playing this activity's playlist, so another
      // screen's playback never changes this panel.
      String action = intent.getAction();

      // Ignore broadcasts while another playlist is playing
      if (!isPlayingThisPlaylist()) return;

      if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action))
      {
         String stateName = intent.getStringExtra("com.ElraRia.extra.STATE");
         intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
         // The STATE extra is converted by valueOf, so it must be a PlaybackState constant name.
         switch (AudioService.PlaybackState.valueOf(stateName))
         {
            // Preparing shows the pause button, stops the blink and zeroes the position before
            // playback starts.
            case Preparing:
               if (audioService != null)
                  setTrackTitle(audioService.getNowPlayingText());
               updatePlayPauseButtons(true);
               stopBlinking();
               if (seekBar != null) seekBar.setProgress(0);
               setCurrentTimeText("0:00");
            break;

            // Stopped resets the bar and blanks the title, unless it already shows the no_track
            // text.
            case Stopped:
               resetSeekBar();
               updatePlayPauseButtons(false);
               stopBlinking();
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  setTrackTitle("");
            break;

            // Playing does a full refresh, which also restarts the once-a-second progress loop.
            case Playing:
               refreshPlaybackUi();
               updatePlayPauseButtons(true);
               stopBlinking();
            break;

            // Paused shows the play button and blinks the current time.
            case Paused:
               updatePlayPauseButtons(false);
               startBlinking();
            break;

            default:
            break;
         }

         // Every state change redraws the rows so the adapter can mark the current item's state.
         RecyclerView.Adapter adap = recyclerView.getAdapter();
         if (adap != null) adap.notifyDataSetChanged();
      }
      else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action))
      {
         if (seekBar != null)
         {
            // A missing SEEK_POSITION extra counts as 0.
            int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
         }
      }
      else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
         String nowPlayingText = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
         // An empty or missing text falls back to the no_track string.
         if (nowPlayingText == null || nowPlayingText.length() == 0)
            nowPlayingText = getString(R.string.no_track);
         else
         {
            // Blank the text while stopped
            boolean isStopped = audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped;
            if (isStopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
               nowPlayingText = "";
         }
         setTrackTitle(nowPlayingText);
      }
      else if (!"com.ElraRia.broadcast.TRACK_CHANGED".equals(action)
            && "com.ElraRia.broadcast.ERROR".equals(action))
      {
         // Only ERROR shows its message as the title. TRACK_CHANGED is deliberately excluded.
         String errorMessage = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
         if (errorMessage != null) setTrackTitle(errorMessage);
      }
   }
}
//--------------------------------------------------------------------------------------------------

// Brings the cache state of the playlist's items up to date
final class CacheRefreshTask extends AsyncTask<Object, Void, Object>
{
   /**
    * audioActivity must be set before execute. doInBackground takes the activity's playlist and
    * audio service once, at the start of the pass, so the main thread replacing them does not mix
    * two lists.
    */
   Audio119458 audioActivity;

   /**
    * Runs on the AsyncTask worker thread and calls the cache service from there. It returns a
    * Boolean telling onPostExecute whether the list needs a redraw.
    */
   @Override protected Object doInBackground(Object[] params)
   {
      Playlist playlist = audioActivity.playlist;
      AudioService audioService = audioActivity.audioService;
      boolean updateRV = false;
      if (playlist != null && audioActivity.audioCacheService != null)
      {
         // When the network allows downloads, items left QUEUED are downloaded again during the
         // pass.
         boolean queued = NetworkState.isDownloadAllowed();

         if (audioService != null)
         {
            boolean playlistsCompatible = playlist.isSamePlaylist(audioService.getPlaylist());

            // When the lists differ, the placeholder item never matters, because every use of
            // isItemCurrentItem below also requires playlistsCompatible.
            AudioItem currentItem = playlistsCompatible ? audioService.getCurrentItem() : AudioItem.empty();
            int epCount = playlist.size();
            for (int index = 0; index < epCount; index++)
            {
               // Checked before each item, so cancel(true) from onStop ends the pass early.
               if (isCancelled())
                  break;

               AudioItem item = playlist.getItem(index);
               if (item != null)
               {
                  String url = item.uri;
                  boolean isItemCurrentItem = item.matches(currentItem);
                  // Only items that the cache service reports as downloaded are reconciled with
                  // the files on disk.
                  if (audioActivity.audioCacheService.isItemDownloaded(url))
                  {
                     CacheItem ai = audioActivity.audioCacheService.getItem(url);
                     // A pinned item stays pinned only while its file still exists.
                     if (ai.cached)
                     {
                        // A pinned item whose file is gone is unpinned, for example after the file
                        // was deleted outside the app.
                        if (!audioActivity.cachedFileExists(ai.fileName))
                        {
                           audioActivity.audioCacheService.setItemCached(url, false); // not pinned
                           updateRV = true;
                        }
                     }
                     else if (ai.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        // A downloaded, unpinned item is pinned when its file exists. Otherwise
                        // its state drops to NONE.
                        if (audioActivity.cachedFileExists(ai.fileName))
                           audioActivity.audioCacheService.setItemCached(url, true); // pinned
                        else
                           audioActivity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE); // File is gone
                        updateRV = true;
                     }

                     // A queued item is restarted only while downloads are allowed. A PLAYING or
                     // STREAMING mark on any row that is not the service's current item in this
                     // playlist becomes STOPPED.
                     CacheItem.CacheState state = ai.state;
                     if (queued && state == CacheItem.CacheState.QUEUED)
                     {
                        if (item.isDownloadable() && !item.type.isLiveStream())
                           audioActivity.audioCacheService.downloadFile(item.uri);
                     }
                     else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                           && (!playlistsCompatible || !isItemCurrentItem))
                     {
                        audioActivity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                        updateRV = true;
                     }
                  }

                  // The current item takes its state from the service: STREAMING or PLAYING while
                  // playing, PAUSED while paused. When stopped, continue leaves its stored state
                  // unchanged.
                  if (playlistsCompatible && isItemCurrentItem)
                  {
                     CacheItem.CacheState state;
                     if (audioService.isPlaying())
                        state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                     else if (audioService.isPaused())
                        state = CacheItem.CacheState.PAUSED;
                     else continue;
                     audioActivity.audioCacheService.setItemStatus(url, state);
                     updateRV = true;
                  }
               }
            }
         }
         else
         {
            // Without a service, only the file and pin reconciliation runs, and no play states are
            // touched.
            int epCount = playlist.size();
            for (int index = 0; index < epCount; index++)
            {
               if (isCancelled()) break;

               AudioItem item = playlist.getItem(index);
               if (item != null)
               {
                  String url = item.uri;
                  if (audioActivity.audioCacheService.isItemDownloaded(url))
                  {
                     CacheItem ai = audioActivity.audioCacheService.getItem(url);
                     if (ai.cached)
                     {
                        if (!audioActivity.cachedFileExists(ai.fileName))
                        {
                           audioActivity.audioCacheService.setItemCached(url, false); // not pinned
                           updateRV = true;
                        }
                     }
                     else if (ai.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        if (audioActivity.cachedFileExists(ai.fileName))
                           audioActivity.audioCacheService.setItemCached(url, true); // pinned
                        else
                           audioActivity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE); // File is gone
                        updateRV = true;
                     }
                  }
               }
            }
         }
      }
      else if (playlist != null)
      {
      }
      // Autoboxed to a Boolean, which onPostExecute unboxes.
      return updateRV;
   }
   //--------------------------------------------------------------------------------------------------

   @Override protected void onPostExecute(Object result)
   {
      boolean updateScreen = (Boolean) result;
      // Skips the redraw after cancellation, when nothing changed, or when the list view is
      // missing.
      if (!isCancelled() && updateScreen && audioActivity.recyclerView != null)
      {
         RecyclerView.Adapter adap = audioActivity.recyclerView.getAdapter();
         if (adap != null) adap.notifyDataSetChanged();
      }
   }
   //--------------------------------------------------------------------------------------------------

   @Override protected void onCancelled()
   {
   }
}
//--------------------------------------------------------------------------------------------------

}
