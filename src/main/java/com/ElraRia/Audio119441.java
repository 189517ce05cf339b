/*
 * Drives a playlist screen for an audio player: it builds or loads a playlist, shows it in a
 * RecyclerView, and sends play, pause, stop, previous, next, seek, shuffle and repeat requests to
 * a bound AudioService as start intents. onStart binds the audio and cache services and registers
 * three local broadcast receivers; onStop saves an expandable playlist, cancels the cache sync and
 * undoes the bindings and registrations it finds in place. Loading and expansion run in a separate
 * playlist-manager service, whose broadcasts replace the shared playlist field and push the new
 * list into the audio service. AudioService broadcasts update the seek bar, times, title and
 * play/pause buttons only while that service holds a playlist matching this one. Context-menu
 * actions cover track-info dialogs, setting a track as ringtone, notification or alarm sound after
 * the settings and storage permissions, sharing, and cache downloads, while shuffle and repeat
 * modes persist in shared preferences.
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

import com.ElraRia.AudioService.PlaybackState;
import com.ElraRia.CacheItem.CacheState;
import com.ElraRia.Playlist.RepeatMode;
import com.ElraRia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to the adapter as item-click and context-menu listener and to every
 * control button as click listener, so all user input for the screen ends up in onItemClick,
 * onCreateItemContextMenu, onContextItemSelected and onClick below.
 */
public class Audio119441 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Ids for the managed-dialog API. showDialog, onCreateDialog and onPrepareDialog dispatch on
   * them, and removeDialog with the same id discards the cached instance so the next showDialog
   * builds a fresh one.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Context-menu group ids. onCreateItemContextMenu adds items with one of these as group and the
   * playlist position as item id, and onContextItemSelected switches on the group. The first three
   * double as permission request codes 1, 2 and 3, which ensureStoragePermission and
   * onRequestPermissionsResult map back to the ringtone, notification and alarm types.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_ALARM_SOUND = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  /**
   * Groups 11 to 19 drive one row's download, cache and playback control in onContextItemSelected;
   * each needs a position id other than -1 to get there.
   */
  private static final int MENU_GROUP_DOWNLOAD_THEN_PLAY = 11;
  private static final int MENU_GROUP_ADD_TO_CACHE = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_PLAY_ORIGINAL = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_RESET_POSITION = 18;
  private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

  private static boolean autoScrollEnabled = true;
  /**
   * Set from the binder when the audio service connects and cleared in onDestroy. Clicks, menu
   * actions and broadcasts can arrive before the connection, which is why nearly every playback
   * path checks it for null first.
   */
  private AudioService audioService;
  /**
   * serviceBound follows the connection callbacks; bindRequested keeps onStart from calling
   * bindService again while a bind is outstanding. onStop resets both after unbinding, and
   * playTrack binds on its own when it finds no bound service.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private View trackInfoView;
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private AudioServiceReceiver audioServiceReceiver; // local broadcast receiver
  private SetRingtoneReceiver ringtoneReceiver;      // local broadcast receiver
  private PlaylistManagerReceiver playlistReceiver;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Track to start once both the playlist and the service are ready, read from the launching
   * intent's AutoPlayTrack extra on a fresh start; -1 means none. Whichever of the connection
   * callback and refreshList finds both present consumes it and sets it back to -1.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * Asks for playback from track 0 under the same readiness conditions as autoPlayTrackIndex, and
   * is cleared in the same places once served.
   */
  private boolean autoPlayPending;
  /**
   * Reconcile task created each time the cache service connects; onStop cancels it so it cannot
   * keep reading the activity after the screen is stopped.
   */
  private Audio119441.CacheSyncTask cacheTask;
  /**
   * The list this screen shows. It is replaced wholesale, by the service's instance when the two
   * match on connect or by the manager's list on a load or expand broadcast, so callbacks read the
   * field fresh rather than keeping an old reference.
   */
  private Playlist playlist;
  private PlaylistLoader playlistLoader;
  private LocalBroadcastManager localBroadcastManager;
  protected RecyclerView recyclerView;
  /**
   * Connection to the audio service. On connect it reconciles this screen's playlist with the
   * service's and serves any pending auto-play; on disconnect it only clears the bound flag,
   * leaving audioService set until onDestroy.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The service instance is read through the binder's serviceRef; the checks that follow allow
      // for audioService being null.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      // Controls are redrawn first, against the playlist as it stands before the reconcile below,
      // so the seek bar and title show the service's state from the moment of connection.
      updatePlaybackUi();
      // A paused track of this list is marked by blinking the current-time view, the same cue the
      // Paused broadcast triggers.
      if (audioService != null && isCurrentPlaylistPlaying()
        && audioService.getState() == PlaybackState.Paused) {
        startTitleBlink();
      }

      // Reconcile the two lists. If the service already holds a non-empty list that matches this
      // one, the screen adopts the service's instance so both share the current index and state;
      // if the service has none or an empty one, it gets ours. A non-empty list that does not
      // match is left with the service.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            // Start position 0 and autoplay off are set on every hand-over in this class, so
            // adopting or giving a list does not carry over a resume point.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        // Pending auto-play is served here when the service connects after the playlist was built;
        // refreshList serves it in the opposite order. Unlike refreshList, this path plays without
        // looking at the service's current state.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Indicators are redrawn after the reconcile; the saved preferences decide first, and the
      // playlist or service values are only a fallback when no preferences object is available.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }
    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared here; audioService keeps its last reference, so code that tests
      // audioService for null still treats the service as present.
      serviceBound = false;
    }
  };
  /**
   * -1 until onCreate resolves it; its only use is the theme name in the fallback share text.
   */
  int themeId = -1;
  private int toolbarColor;
  /**
   * Carry a ringtone-type request (1, 2 or 3) and the row it was made for across the asynchronous
   * permission prompt and the system write-settings screen; -1 in both means nothing is pending.
   * The decline, cancel, grant and result paths all reset them to -1.
   */
  private int permissionRequestCode = -1;
  private int pendingItemPosition = -1;
  /**
   * Last text passed to setTrackTitle, kept even if the view is missing. It is saved across
   * recreation and compared with the no-track string to tell whether a real title is showing.
   */
  private String statusText;
  private static final String MIME_TYPE = "text/plain";
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  /**
   * Connection to the cache service. On connect it points the service at its current data file,
   * merges in this screen's older cache file, and only after both calls starts a fresh
   * CacheSyncTask.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheServiceBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDeleteCache("Audio119441_cache.dat");
      cacheTask = new CacheSyncTask();
      // doInBackground reads every activity field through this reference without a null check, so
      // it has to be assigned before execute.
      cacheTask.activity = Audio119441.this;
      cacheTask.execute();
    }
    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      playlistLoader = null;
    }
  };
  /**
   * True when the track resources must be expanded by the playlist manager instead of being built
   * directly. It decides whether onCreate loads from the manager, whether onStop saves, and
   * whether onRestart reloads or re-expands.
   */
  private boolean playlistExpandable;
  /**
   * Tints for the controls until applyThemeColors replaces them. The primary tint marks active
   * controls and text; the secondary tint marks inactive shuffle and repeat indicators.
   */
  private int primaryIconColor = 0xDFFFFFFF;
  private int secondaryIconColor = 0xDFFFFFFF;
  private boolean retainingInstance;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh spinner can be asked for before the options menu exists. refreshMenuItem is the
   * item to put the spinner on, and startProgressWhenReady remembers an early request so
   * onCreateOptionsMenu can start it once the item is found.
   */
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; it is true for playlists that go through the
   * playlist manager and is saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * One toast reused by showToast, so a new message replaces the text of the previous one instead
   * of creating another toast.
   */
  private Toast toast = null;
  /**
   * Switches for the optional context-menu and options-menu entries. onCreateItemContextMenu uses
   * them to decide what to add, and onContextItemSelected checks them again before acting.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareOptionEnabled = true;
  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Contents of the track-info dialog. They are filled just before showDialog, read by
   * onPrepareDialog on every show, and saved in onSaveInstanceState so a recreated activity can
   * redraw the same dialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while the progress dialog shows. Non-null means a fetch is
   * about to start or in flight; it is saved so a recreated activity can restart the fetch, and
   * onCreate treats it as an active dialog.
   */
  AudioItem pendingInfoItem;
  /**
   * True from the moment the info dialog is shown until its OK button or a cancel clears it.
   */
  boolean showingTrackInfo;
  /**
   * Handle on the running info fetch, kept so cancelling the progress dialog or destroying the
   * activity can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URI of the last live stream whose metadata fetch came back null or empty; later requests for
   * that URI skip the network. It is volatile so a write from the download callback is seen on the
   * main thread whichever thread the callback ran on, and it is saved across recreation.
   */
  volatile String lastBadUrl;
  /**
   * Scroll offset of the info dialog's text, captured in onSaveInstanceState and reapplied in
   * onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Paused indicator. Each tick flips the current-time view between visible and invisible using
   * titleBlinkVisible; stopTitleBlink stops the ticks and forces the view visible, since the last
   * tick may have hidden it.
   */
  private Blinker titleBlinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });
  private boolean titleBlinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run on
   * the UI thread, which the dialog and toast calls in those runnables need.
   */
  private final Handler handler = new Handler();
  /**
   * Polls the service once a second while it plays. It reschedules itself on the seek bar only
   * while isPlaying holds, so a pause or stop ends the loop without explicit cancellation;
   * updatePlaybackUi and the Playing broadcast start it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getPosition();
        // -1 means the service has no position; the time label then shows 0:00 rather than
        // formatting -1.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };
  /**
   * Builds the share text for one item. With a title, whichever of album, artist and year are
   * non-empty follow in parentheses, in that order, comma-separated; a remote item's URI is then
   * appended after a space. Without a title the URI alone is used. For example title Song, no
   * album, artist Band and year 1999 give Song (Band, 1999), which is then placed into the
   * listening_to string.
   */
  private String describeTrack(AudioItem item) {
    String descr = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        // The nested branches decide only where the first comma goes: the first present field gets
        // no leading comma, each later one gets ", ".
        if (haveAlbum || haveArtist || haveYear) {
          descr = title + " (";
          if (haveAlbum) {
            descr += album;
            if (haveArtist) descr += ", " + artist;
            if (haveYear) descr += ", " + year;
          }
          else if (haveArtist) {
            descr += artist;
            if (haveYear) descr += ", " + year;
          }
          else if (haveYear) descr += year;
          descr += ")";
        }
        else {
          descr = title;
        }
        // The URI is added only in the titled branch; in the untitled branch the URI is already
        // the whole description.
        if (item.isRemote()) {
          if (descr.length() > 0) descr += " ";
          descr += item.uri;
        }
      }
      else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          descr = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, descr);
  }
  /**
   * Runs the ringtone action for request code 1, 2 or 3 once WRITE_EXTERNAL_STORAGE is granted.
   * The code and row are stored first so onRequestPermissionsResult, or the rationale dialog, can
   * finish the job after the asynchronous prompt.
   */
  private void ensureStoragePermission(int requestCode, int position) {
    permissionRequestCode = requestCode;
    pendingItemPosition = position;
    // Already granted: act now and clear the pending pair here, because no permission callback
    // will arrive to clear it.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      switch (requestCode) {
        case 1: setAsRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
        case 2: setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
        case 3: setAsRingtone(position, RingtoneManager.TYPE_ALARM); break;
      }
      permissionRequestCode = -1;
      pendingItemPosition = -1;
    }
    else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      showConfirmDialog(getString(R.string.file_save_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int button) {
            switch (button) {
              case DialogInterface.BUTTON_POSITIVE:
                // The stored field is used because the click arrives later; it holds the same code
                // that was passed in.
                ActivityCompat.requestPermissions(Audio119441.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  permissionRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Declining drops the pending request, so an unrelated result later cannot act on
                // the stored row.
                permissionRequestCode = -1;
                pendingItemPosition = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            permissionRequestCode = -1;
            pendingItemPosition = -1;
          }
        });
    }
    else {
      ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
  }
  /**
   * Asks the playlist-manager service to load the saved JSON playlist; the outcome comes back as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter making the receiver expand
   * instead. The age limit is passed through as an extra: onCreate passes a day normally and 0
   * while a track-info dialog is active, onRestart a day.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent intent = new Intent("com.ElraRia.Audio119441.PlaylistManager.action.LOAD",
      null, this, Audio119441_PlaylistManager.class);
    String filename = "Audio119441_playlist.json";
    intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }
  /**
   * Finishes a live-stream info fetch. The in-flight state is cleared at once, then on the UI
   * thread the progress dialog is removed, the dialog fields are filled and the info dialog is
   * shown. A result with a song title puts it under the item title after a blank line; any
   * non-empty result adds a block of online status, listener counts, peak and maximum listeners
   * and bitrate.
   */
  private void showTrackInfo(final AudioItem item, final DownloadResult result) {
    trackInfoTask = null;
    pendingInfoItem = null;
    if (handler != null) handler.post(new Runnable() {
      @Override
      public final void run() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        String shoutcastInfo;
        // A null result, or the DownloadResult.empty() value, leaves only the item title and an
        // empty statistics block.
        if (result != null && result != DownloadResult.empty()) {
          String newline = System.getProperty("line.separator");
          trackInfoTitle = result.getSongTitle().length() > 0
            ? item.title + newline + newline + result.getSongTitle()
            : item.title;
          // A status other than 0 selects the online text, 0 the offline text; the listener and
          // bitrate lines follow, each on its own line.
          shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
            + newline
            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
            + newline
            + getString(R.string.metadata_peak_listeners, result.peakListeners)
            + newline
            + getString(R.string.metadata_max_listeners, result.maxListeners)
            + newline
            + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
          trackInfoTitle = item.title;
          shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are cleared so values from an earlier file-track dialog are not
        // shown for a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
        isDifferentFromLastBad(item.uri);
      }
    });
  }
  /**
   * SHUFFLE keeps the current drawable and tints it with the primary colour; SEQUENTIAL and any
   * other mode reset the drawable and use the secondary tint.
   */
  private void updateShuffleIndicator(ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  /**
   * Applies a shuffle mode to the screen's playlist and to the service's playlist, redraws the
   * indicator, saves the mode and optionally shows a toast.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      // Turning shuffle on reshuffles the local list straight away; turning it off only changes
      // the mode field.
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    // The service's list is reshuffled only when there is no local list or its order differs from
    // the local one, so a list that already shares this order, such as the instance adopted on
    // connect, is not reshuffled a second time.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        boolean differentOrder = playlist == null || !servicePlaylist.hasSameOrder(playlist);
        if (differentOrder) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    // commit writes synchronously, so getShuffleMode reads the new value right after this call;
    // the key is PLAYLIST_MODE, not a shuffle-named key.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }
  /**
   * ONE_TRACK switches to the repeat-one drawable with the primary tint; ALL_TRACKS keeps the
   * plain drawable with the primary tint; OFF and any other mode use the plain drawable with the
   * secondary tint.
   */
  private void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (repeatMode) {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  /**
   * Unlike shuffle, the service gets the mode through its own setRepeatMode rather than through
   * its playlist. The mode is then stored under REPEAT_MODE with commit, so getRepeatMode sees it
   * immediately.
   */
  private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }
  /**
   * One listener serves both buttons, so callers switch on the button constant; the cancel
   * listener covers back or outside taps, which fire neither button.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener buttonListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.yes, buttonListener)
      .setNegativeButton(android.R.string.no, buttonListener)
      .setOnCancelListener(onCancelListener)
      .create()
      .show();
  }
  /**
   * Shows exactly one of play and pause. Pause is shown only when playing is true and the service
   * is on this list, so playback of another list shows play here. Both views are looked up once
   * and cached in fields.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean playingThisPlaylist = playing && isCurrentPlaylistPlaying();
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      if (playingThisPlaylist) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      if (playingThisPlaylist) pauseButton.setVisibility(View.VISIBLE);
      else pauseButton.setVisibility(View.GONE);
    }
  }
  /**
   * False without a cache service or with a null or empty name; otherwise the name is resolved to
   * a path by the cache service and the file is checked on disk.
   */
  private boolean cachedFileExists(String filePath) {
    return cacheService != null && filePath != null && filePath.length() > 0
      && new File(cacheService.getItemPath(filePath)).exists();
  }
  /**
   * Returns false for a null URI, so a missing URI takes the same path as a known-bad one.
   */
  private boolean isDifferentFromLastBad(String uri) {
    return uri != null && !uri.equals(lastBadUrl);
  }
  /**
   * Writing system settings needs a user grant on API 23 and later. On yes, the system screen for
   * this package opens with request code 50, and onActivityResult continues into
   * ensureStoragePermission with the stored code and row.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    permissionRequestCode = requestCode;
    pendingItemPosition = position;
    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialogInterface, int button) {
          switch (button) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.ElraRia"));
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              permissionRequestCode = -1;
              pendingItemPosition = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialogInterface) {
          permissionRequestCode = -1;
          pendingItemPosition = -1;
        }
      });
  }
  /**
   * Hands a freshly loaded or expanded list to the service while keeping the service's place. A
   * null service list lets the new list be set as is. If the service list matches the screen's
   * playlist field it is replaced directly; if it matches neither that field nor the new list, the
   * method returns and the service keeps its own.
   */
  private void applyPlaylistToService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int currentIndex = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only if the new list holds the service's current
          // item at that index. Otherwise the item is looked up in the new list, first by item and then by URI.
          // A failed lookup leaves -1, which isValidIndex rejects.
          if (currentIndex == -1
            || !newPlaylist.isValidIndex(currentIndex) || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem serviceCurrentItem = audioService.getCurrentItem();
            if (serviceCurrentItem != null) {
              currentIndex = newPlaylist.indexOf(serviceCurrentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(serviceCurrentItem.uri);
              }
            }
            else currentIndex = -1;
          }
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The service's playback state is copied onto the new list before the service adopts it,
        // so the list's state matches what the service is doing.
        newPlaylist.playbackState = audioService.getState();
      }
      // Reached for a null service list too; start position is reset as on every hand-over.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }
  /**
   * Ignores null or empty text. The toast is created once with empty text; later calls only change
   * its text and show it again.
   */
  private void showToast(final String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  /**
   * Opaque white (0xFFFFFFFF) is treated as no colour supplied: the primary tint then comes from
   * the toolbar theme's primary text colour, and stays as it was if the theme attribute resolves
   * to 0. The secondary tint starts equal to the primary and is derived from the theme when the
   * attribute exists.
   */
  private void applyThemeColors(int primaryColor) {
    if (primaryColor == 0xFFFFFFFF) {
      int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
        primaryIconColor = primaryColor;
      }
    }
    else primaryIconColor = primaryColor;
    secondaryIconColor = primaryIconColor;
    int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), primaryIconColor);
    }
    // Play, pause, previous, next, title and both times get the primary tint; the shuffle and
    // repeat indicators get the secondary tint, which updateShuffleIndicator and
    // updateRepeatIndicator later switch per mode.
    ImageView img = (ImageView)findViewById(R.id.play);
    if (img != null) img.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    img = (ImageView)findViewById(R.id.pause);
    if (img != null) img.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    TextView txt = (TextView)findViewById(R.id.track_title);
    if (txt != null) txt.setTextColor(primaryIconColor);
    txt = (TextView)findViewById(R.id.time_current);
    if (txt != null) txt.setTextColor(primaryIconColor);
    img = (ImageView)findViewById(R.id.prev);
    if (img != null) img.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    img = (ImageView)findViewById(R.id.next);
    if (img != null) img.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    img = (ImageView)findViewById(R.id.indicator_shuffle);
    if (img != null) img.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
    img = (ImageView)findViewById(R.id.indicator_repeat);
    if (img != null) img.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
    txt = (TextView)findViewById(R.id.time_total);
    if (txt != null) txt.setTextColor(primaryIconColor);
  }
  /**
   * Checks everything before handing the copy to SetRingtoneService: external storage mounted, a
   * playlist, a valid row with an item, and not a live stream. Each failed check shows its own
   * long toast and nothing is started.
   */
  private void setAsRingtone(int position, int type) {
    AudioItem item;
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null) {
          if (!item.type.isLiveStream()) {
            // Only the phone ringtone needs telephony; notification and alarm sounds are allowed
            // on devices without a phone.
            if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
            else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
              Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
        Toast.LENGTH_LONG).show();
    }
  }
  /**
   * Looks the view up on first use and caches it; a missing view means the text is dropped.
   */
  private void setTotalTime(String time) {
    if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }
  /**
   * Moves the local list to index, then, when the adapter has an item at that row and the service
   * is known, pushes the list to the service and sends a play intent carrying the index. Without a
   * service nothing is sent, although the local index has already moved.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    if ((playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes setTrackTitle look it up again on its next call.
      trackTitleView = null;
      // The same play intent is used to bind when no connection exists; the connection callback
      // then redraws the controls, otherwise they are redrawn here at once.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }
  private void setCurrentTime(String time) {
    if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }
  /**
   * Lower-cases the activity type, giving audio_event.
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }
  /**
   * Throws for anything but the three RingtoneManager types; setAsRingtone is only ever called
   * here with one of them.
   */
  private String getRingtoneTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
  }
  /**
   * statusText is updated even when the view is missing, so the saved state and the no-track
   * comparisons follow the last requested text.
   */
  private void setTrackTitle(final String title) {
    statusText = title;
    if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
  /**
   * Asks the playlist manager to expand the track resources into a full playlist and save it. The
   * manager answers with PLAYLIST_EXPANDED or an ERROR broadcast, and the receiver stops the
   * spinner started at the end of this method.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.ElraRia.Audio119441.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio119441_PlaylistManager.class);
    // A skeleton playlist with the same id, modes and owner class is placed in the manager's
    // static holder before the service is started, so it is in place when the service handles the
    // intent.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    String key = "Audio119441/playlist_106";
    expander.id = key;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Playlist currentPlaylist = expander.build();
    Audio119441_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119441_track_files);
    intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119441_track_titles);
    intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119441_track_descriptions);
    intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119441_track_types);
    intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119441_playlist.json");
    intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);  // save once expanded
    startService(intent);
    startRefreshAnimation();
  }
  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
   * saved scroll position.
   */
  private void refreshList() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
        playlist, R.layout.audio_list_row_audio119441));
    }
    else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }
    // Pending auto-play starts only if the service is stopped, or paused on another list; a list
    // that is playing, or paused on this same list, is left alone. The request is cleared in every
    // case, so it runs at most once.
    restoreListPosition();
    if (playlist != null) {
      if (audioService != null) {
        if (autoPlayTrackIndex >= 0) {
          boolean playlistMatches = playlist.matches(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
            playTrack(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          boolean playlistMatches = playlist.matches(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }
  }
  /**
   * Named preferences file holding the shuffle and repeat modes; the list position uses the
   * activity's own getPreferences file instead.
   */
  private SharedPreferences getPrefs() {
    SharedPreferences prefs = getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
    return prefs;
  }
  /**
   * loadSavedRepeatMode returns a non-null mode whenever the preferences object exists, because
   * OFF is the default, so the playlist, service and OFF fallbacks apply only when
   * getSharedPreferences returns null.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = loadSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) repeatMode = playlist.repeatMode;
      else if (audioService != null) repeatMode = audioService.getRepeatMode();
      else repeatMode = RepeatMode.OFF;
    }
    return repeatMode;
  }
  /**
   * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL;
   * the preference defaults to SEQUENTIAL when nothing has been saved.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = loadSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) shuffleMode = playlist.shuffleMode;
      else if (audioService != null) shuffleMode = audioService.getShuffleMode();
      else shuffleMode = ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }
  private RepeatMode loadSavedRepeatMode() {
    RepeatMode value = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String key = "REPEAT_MODE";
      String defaultValue = RepeatMode.OFF.name();
      String modeName = prefs.getString(key, defaultValue);
      // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
      value = RepeatMode.valueOf(modeName);
    }
    return value;
  }
  private ShuffleMode loadSavedShuffleMode() {
    ShuffleMode value = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String key = "PLAYLIST_MODE";
      String defaultValue = ShuffleMode.SEQUENTIAL.name();
      String modeName = prefs.getString(key, defaultValue);
      value = ShuffleMode.valueOf(modeName);
    }
    return value;
  }
  /**
   * Scrolls to the row saveListPosition stored, or to row 0 when nothing was stored.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }
  /**
   * Stores the first fully visible row, together with the playlist's playback state and current
   * index, in the activity's own preferences.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
      // example with one row taller than the screen; 0 is stored instead.
      if (index == -1) index = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  /**
   * Looks the seek bar up again if onStop dropped it, then resets progress and the current-time
   * label.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  /**
   * True whenever the service holds a list matching this screen's, whether it is playing, paused
   * or stopped.
   */
  private boolean isCurrentPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }
  /**
   * Before API 23 no grant is needed, so the answer is true.
   */
  private boolean canWriteSettings() {
    boolean write = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      write = Settings.System.canWrite(this);
    }
    return write;
  }
  /**
   * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports none, and that is
   * what hides the ringtone entry and blocks setting a ringtone.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  private void startTitleBlink() {
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
  /**
   * Puts a ProgressBar in the refresh item's action view; with no item yet, the request is
   * remembered for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }
  /**
   * Also clears any deferred request, so a menu built later does not start a spinner for work that
   * has already ended.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    startProgressWhenReady = false;
  }
  /**
   * Redraws the controls from the service state.
   */
  private void updatePlaybackUi() {
    // Looked up again on every call because onStop sets the field to null.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      // No service, or the service is on another list: controls are disabled and reset to zero and
      // no-track, blinking stops, and the rows are redrawn.
      if (audioService == null || !isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Otherwise the seek bar's maximum is the track duration, and progress and both times come
      // from the service, with -1 shown as 0:00.
      seekBar.setEnabled(true);
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());
        // The service's now-playing text is taken only when no title is shown yet or the no-track
        // text shows, so a title set later by a broadcast is not overwritten.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int duration = audioService.getDuration();
        String durationStr = duration != -1 ? TimeFormatter.format(duration) : "0:00";
        setTotalTime(durationStr);
        // Starts the once-a-second updater; it stops on its own once the service stops playing.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        seekBar.setProgress(0);
      }
      // The listener is installed again on each redraw; it captures no state, so replacing it
      // changes nothing for the user.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only user drags seek, and only while the service is on this list; otherwise just the
          // time label follows the thumb.
          if (fromUser && audioService != null) {
            if (isCurrentPlaylistPlaying()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
          }
        }
        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {}
      });
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }
  /**
   * Publishes the current playlist through the manager's static holder and asks the manager to
   * write it to the JSON file; a PLAYLIST_SAVED broadcast reports completion.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.ElraRia.Audio119441.PlaylistManager.action.SAVE",
      null, this, Audio119441_PlaylistManager.class);
    intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
      "Audio119441_playlist.json");
    // Set before startService, so the manager finds this list when it handles the save intent.
    Audio119441_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  /**
   * Does nothing until currentTimeView has been looked up; otherwise stops the blinker and forces
   * the view visible, since the last tick may have hidden it.
   */
  private void stopTitleBlink() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  /**
   * Negative positions, such as a row the adapter no longer has a position for, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }
  /**
   * Item ids are the row position so onContextItemSelected can find the track again. Track info is
   * offered only when the row has an item; the ringtone entry needs its switch and a
   * telephony-capable device; no entries are added for an invalid row.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
    Playlist currentPlaylist = playlist;
    if (currentPlaylist != null && currentPlaylist.isValidIndex(itemPosition)) {
      AudioItem item = currentPlaylist.getItem(itemPosition);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GROUP_TRACK_INFO, itemPosition, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(MENU_GROUP_RINGTONE, itemPosition, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(MENU_GROUP_NOTIFICATION_SOUND, itemPosition, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(MENU_GROUP_ALARM_SOUND, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(MENU_GROUP_SHARE, itemPosition, 0, R.string.audio_context_menu_share);
      }
    }
  }
  @Override
  protected String getActivityTitleForAnalytics() {
    String title = getString(R.string.Audio119441_activity_title);
    return title;
  }
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  @Override
  public String[] getParentClassNamesArray() {
    String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
    return classNames;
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
  /**
   * Request 50 returns from the write-settings screen. With the grant and a pending request, the
   * storage step follows, which may prompt again; without the grant the pending request is
   * dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (permissionRequestCode != -1 && pendingItemPosition != -1) {
            ensureStoragePermission(permissionRequestCode, pendingItemPosition);
          }
        }
        else {
          permissionRequestCode = -1;
          pendingItemPosition = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  /**
   * Routes the control bar's clicks by view id.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands the screen's list to the service and plays its current index, or 0 without
          // a playlist, on the music player type.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          Playlist currentPlaylist = playlist;
          int current = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
          intent.putExtra("com.ElraRia.extra.TRACK_INDEX", current);
          intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // Previous and next go to the service only when it is on this list; otherwise they move
        // the local index and redraw rows without starting playback, so the next play starts from
        // the new row.
        if (isCurrentPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else {
          Playlist currentPlaylist = playlist;
          if (currentPlaylist != null) {
            currentPlaylist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else {
          Playlist currentPlaylist = playlist;
          if (currentPlaylist != null) {
            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with a toast.
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
        // toast.
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the playlist position set in onCreateItemContextMenu. -1 means the item did not
    // come from that menu, so it goes to super.
    int position = item.getItemId();
    if (position != -1) {
      int menuGroup = item.getGroupId();
      // Each handled group returns true at the end; unknown groups go to super.
      switch (menuGroup) {
        // Only stores the item and shows the progress dialog; onPrepareDialog then starts the
        // actual fetch.
        case MENU_GROUP_TRACK_INFO:
          if (playlist != null) {
            AudioItem selItem = playlist.getItem(position);
            if (selItem != null) {
              pendingInfoItem = selItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        case MENU_GROUP_RINGTONE:
          if (ringtoneMenuEnabled) {
            // If settings cannot be written yet, the system screen is shown first, and its result
            // re-enters ensureStoragePermission through onActivityResult; the notification and
            // alarm cases below follow the same path.
            if (canWriteSettings()) ensureStoragePermission(MENU_GROUP_RINGTONE, position);
            else requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
          }
          break;
        case MENU_GROUP_NOTIFICATION_SOUND:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) ensureStoragePermission(MENU_GROUP_NOTIFICATION_SOUND, position);
            else requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
          }
          break;
        case MENU_GROUP_ALARM_SOUND:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) ensureStoragePermission(MENU_GROUP_ALARM_SOUND, position);
            else requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, position);
          }
          break;
        case MENU_GROUP_SHARE:
          if (shareMenuEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem selItem = playlist.getItem(position);
              if (selItem != null) {
                String trackDescription = describeTrack(selItem);
                // An empty description falls back to the listening_to text filled with the theme's
                // name.
                final String body = trackDescription.length() == 0
                  ? getString(R.string.listening_to, ThemeResolver.getName(this, themeId))
                  : trackDescription;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType(MIME_TYPE);
                intent.putExtra(Intent.EXTRA_TEXT, body);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // Download first, then play. The cache service is given a deferred play command to fire
        // once the download finishes, built from the row index, the playlist id, the manager
        // prefix and an optional title.
        case MENU_GROUP_DOWNLOAD_THEN_PLAY:
          if (playlist != null) {
            AudioItem selItem = playlist.getItem(position);
            if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
              // Each PendingIntent gets a fresh request code from IdGenerator, so it is not merged
              // with an earlier one for the same component; with flags 0 a matching earlier one
              // would be returned with its old extras.
              int pendingIntentId = IdGenerator.next();
              Playlist currentPlaylist = playlist;
              final String title = selItem.title;

              Intent playerIntent = new Intent("com.ElraRia.audio.action.PLAY",
                null, this, AudioService.class);
              playerIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
              playerIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                playerIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playerIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                Audio119441_PlaylistManager.getPackagePrefix());
              if (title != null && !title.isEmpty()) {
                playerIntent.putExtra("com.ElraRia.extra.TITLE", title);
              }

              // A pending load intent rides along with the play intent, so the saved playlist can
              // be loaded again before playing.
              Intent loadIntent = Audio119441_PlaylistManager.createLoadIntent(this,
                "Audio119441_playlist.json");
              PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(),
                loadIntent, 0);

              playerIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                playlistLoadIntent);
              PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId,
                playerIntent, 0);
              // A null PendingIntent means the play command could not be built; the user gets a
              // toast and no download starts.
              if (pendingIntent != null) {
                // A bound cache service is called directly; otherwise the same request is sent as
                // a DOWNLOAD intent with autoplay on, which starts the service if needed.
                if (cacheService != null) {
                  cacheService.downloadWithOptions(selItem.uri,
                    false, true,
                    pendingIntent);
                }
                else {
                  Intent intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.ElraRia.extra.FROM_URI", selItem.uri);
                  intent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                  intent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                  .show();
              }
            }
          }
          break;
        // Same two routes as above, without autoplay: the file is only added to the cache.
        case MENU_GROUP_ADD_TO_CACHE:
          if (playlist != null) {
            AudioItem selItem = playlist.getItem(position);
            if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
              if (cacheService == null) {
                Intent intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ElraRia.extra.FROM_URI", selItem.uri);
                intent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                startService(intent);
              }
              else {
                cacheService.downloadFile(selItem.uri);
              }
            }
          }
          break;
        // Needs the bound cache service; there is no intent route for cancelling.
        case MENU_GROUP_CANCEL_DOWNLOAD:
          if (playlist != null && cacheService != null) {
            AudioItem selItem = playlist.getItem(position);
            if (selItem != null) {
              cacheService.cancelDownload(selItem.uri);
            }
          }
          break;
        case MENU_GROUP_PLAY:
        case MENU_GROUP_PLAY_ORIGINAL: {
          playTrack(position);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        }
        // Pause and stop act only on the row that is the current track of the list the service is
        // on, so picking them on another row does nothing.
        case MENU_GROUP_PAUSE: {
          if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case MENU_GROUP_STOP: {
          if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        // On the current track of this list, the service seeks to 0 and the cache's stored
        // position for the URI is reset; on any other row only the stored position is reset, which
        // needs the cache service. Rows are redrawn only when something changed.
        case MENU_GROUP_RESET_POSITION: {
          if (audioService != null && playlist != null) {
            boolean changed = false;
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setItemPosition(playlist.getUri(position), 0);
              }
              changed = true;
            }
            else if (cacheService != null) {
              cacheService.setItemPosition(playlist.getUri(position), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) adapter.notifyDataSetChanged();
            }
          }
          break;
        }
        // Deletes the cached copy, through the bound service when there is one and otherwise
        // through a DELETE intent.
        case MENU_GROUP_DELETE_FROM_CACHE:
          if (playlist != null) {
            AudioItem selItem = playlist.getItem(position);
            if (selItem != null) {
              if (cacheService == null) {
                Intent intent = new Intent("com.ElraRia.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ElraRia.extra.FROM_URI", selItem.uri);
                startService(intent);
              }
              else {
                cacheService.deleteCachedFile(selItem.uri);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    else {
      return super.onContextItemSelected(item);
    }
  }
  /**
   * Builds the controls, wires the click listeners, restores dialog and title state, then decides
   * how to get the playlist. When the manager is idle, a non-expandable playlist is built from
   * resources at once and shown, and an expandable one is loaded from the saved file, falling back
   * to expansion through the broadcast; when the manager is busy, only flags and the spinner are
   * set and a broadcast delivers the list later.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio119441_activity_title);

    // Inflates the control bar into the stub; NO_ID as inflated id leaves the inflated view's own
    // id unchanged.
    ViewStub floatingToolbarStub = (ViewStub)findViewById(R.id.music_controls);
    if (floatingToolbarStub != null) {
      floatingToolbarStub.setLayoutResource(R.layout.music_controls);
      floatingToolbarStub.setInflatedId(View.NO_ID);
      View floatingToolbar = floatingToolbarStub.inflate();
      if (floatingToolbar == null) floatingToolbarStub.setVisibility(View.GONE);
    }
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) nextButton.setOnClickListener(this);

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) repeatButton.setOnClickListener(this);

    // No null check here; later code calls recyclerView without one as well, so the audio_main
    // layout has to contain this view.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Kept if already resolved, so only the first onCreate for this instance resolves it.
    if (themeId == -1) {
      themeId = ThemeResolver.resolve(this);
    }
    boolean trackInfoActive;
    // Restored state wins over the intent. trackInfoActive becomes true when a dialog showed or a
    // fetch was pending, which makes the playlist load below use a limit of 0.
    if (savedInstanceState != null) {
      trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoActive;
      // The keys read here must match the ones onSaveInstanceState writes.
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingInfoItem != null) trackInfoActive = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      trackInfoActive = false;
    }
    Intent intent = getIntent();
    // Auto-play is read only on a fresh start, so recreation after rotation does not start the
    // track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // No new request is sent while the manager reports a load or expansion still under way.
    if (!Audio119441_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio119441_track_types,
        R.array.Audio119441_track_files);
      // Resources that need no expansion become a playlist here with the saved modes, and
      // refreshList shows it and serves any pending auto-play.
      if (!playlistExpandable) {
        String key = "Audio119441/playlist_106";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = key;
        expander = expander.fromResources(this,
          R.array.Audio119441_track_files,
          R.array.Audio119441_track_titles,
          R.array.Audio119441_track_descriptions,
          R.array.Audio119441_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
      else {
        long maxAge = !showingTrackInfo && !trackInfoActive
                ? 24 * 60 * 60 * 1000L // 1 day
                : 0L;
        // The refresh item is kept for playlists that go through the manager.
        needRefreshAction = true;
        loadPlaylist(maxAge);
      }
    }
    else {
      // On a fresh start while the manager is busy, expandability is still worked out so the
      // refresh item appears; after recreation the saved flags are used instead.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio119441_track_types,
          R.array.Audio119441_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Only an expansion shows the spinner; a plain load does not.
      if (Audio119441_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    // No null check on the window manager; only the display is checked.
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // Opaque white makes applyThemeColors take its tints from the toolbar theme;
    // onToolbarSwatchReady calls it again with the toolbar's colour.
    applyThemeColors(0xFFFFFFFF);
  }
  /**
   * Builds each dialog once per id until removeDialog discards it; onPrepareDialog fills it before
   * every show.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
      // reach the text and scroll views. Both OK and cancel clear showingTrackInfo, so a later
      // recreation does not show the dialog again.
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this)
          .inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int n) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
        String message = getString(R.string.getting_track_info);
        gettingTrackInfoDialog.setMessage(message);
        gettingTrackInfoDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the fetch, drops the pending item and removes the
        // dialog, but only when a task exists; otherwise the dialog stays as it is.
        gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        dialog = gettingTrackInfoDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }
  /**
   * Inflates the options menu and keeps or removes the share and refresh items according to their
   * flags.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    int resourceId = R.menu.audio_list_options_menu;
    inflater.inflate(resourceId, menu);
    if (shareOptionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needRefreshAction; its reference lets
    // startRefreshAnimation attach the spinner, and a request made before the menu existed is
    // honoured here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) startRefreshAnimation();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menu);
  }
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
  }
  /**
   * Cancels any info fetch still running, drops the pending item and the service reference, and
   * stops the blinker before the activity goes away.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingInfoItem = null;
    audioService = null;
    // The blinker would otherwise keep ticking on this activity's views after it is gone.
    if (titleBlinker != null) {
      titleBlinker.stop();
    }
    super.onDestroy();
  }
  /**
   * Handles the options menu; items that do not set handled also go to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    RepeatMode repeatMode;
    ShuffleMode shuffleMode;
    String toastMessage;
    boolean handled = false;
    switch (item.getItemId()) {
      // The current track is not searched for; the user only gets a toast saying there is none.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      // Share prefers the service's now-playing text, plus the URI of a remote item; otherwise the
      // playlist's current track is described; otherwise a generic line with the theme name is
      // sent.
      case R.id.share: {
        String bodyText = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0
            && !title.equals(getString(R.string.no_track))) {
            bodyText = getString(R.string.listening_to, title);
          }
          AudioItem serviceItem = audioService.getCurrentItem();
          if (serviceItem != null && serviceItem.isRemote()) {
            if (bodyText.length() > 0) bodyText += " ";
            bodyText = bodyText + serviceItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          bodyText = describeTrack(playlist.getCurrentItem());
        }
        final String shareText = bodyText.length() == 0
          ? getString(R.string.listening_to, ThemeResolver.getName(this, themeId))
          : bodyText;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(MIME_TYPE);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      // The shuffle items do not set handled, so after applying the mode the item also goes to
      // super.
      case R.id.shuffle_mode_on:
        shuffleMode = ShuffleMode.SHUFFLE;
        toastMessage = null;
        setShuffleMode(shuffleMode, toastMessage);
        break;
      case R.id.shuffle_mode_off:
        shuffleMode = ShuffleMode.SEQUENTIAL;
        toastMessage = null;
        setShuffleMode(shuffleMode, toastMessage);
        break;
      // The repeat items need a playlist; without one nothing changes and the item goes to super.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = RepeatMode.OFF;
          toastMessage = null;
          setRepeatMode(repeatMode, toastMessage);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = RepeatMode.ONE_TRACK;
          toastMessage = null;
          setRepeatMode(repeatMode, toastMessage);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = RepeatMode.ALL_TRACKS;
          toastMessage = null;
          setRepeatMode(repeatMode, toastMessage);
          handled = true;
        }
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }
  /**
   * The list position and playback state are saved on every pause, so refreshList can scroll back
   * to the same row.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }
  /**
   * Runs before each show of a managed dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // For the info dialog, each section is shown only when its text is non-empty; a missing
        // title shows the no-title text instead.
        if (showingTrackInfo && trackInfoView != null) {
          TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
              ? trackInfoTitle
              : getString(R.string.track_has_no_title));
          }
          // Artist, album, year, stream statistics and description all follow one pattern:
          // heading, divider and text are shown or hidden together.
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);
              final ScrollView scrollView =
                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the new text is laid out; applied at once
                // it would be clamped to the old content height.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }
        }
        break;
      // The progress dialog's prepare step starts the fetch for the pending item: stream metadata
      // for live streams, tags from the file for everything else.
      case DIALOG_GETTING_TRACK_INFO: {
        final AudioItem item = pendingInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // Streams whose last metadata fetch failed, tracked by URI in lastBadUrl, skip the
            // network and show the item's own data. A null URI also lands here, because
            // isDifferentFromLastBad returns false for null.
            if (isDifferentFromLastBad(item.uri)) {
              pendingInfoItem = item;
              // Records the URI as bad when nothing usable came back, then shows the dialog either
              // way.
              final Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                @Override
                public final void onError(String url, int code) {
                  // The failure then arrives as a null result.
                }

                @Override
                public final void onDownloaded(DownloadResult result) {
                  if (result == null || result == DownloadResult.empty()) {
                    lastBadUrl = item.uri;
                  }
                  showTrackInfo(item, result);
                }
              };
              Downloader loader = new Downloader(callback);
              trackInfoTask = loader;
              loader.execute(item.uri);
            }
            else {
              showTrackInfo(item, DownloadResult.empty());
            }
          }
          else {
            pendingInfoItem = item;
            // File tracks get album, artist and year from their tags and no stream block; the
            // listener clears the in-flight state, removes the progress dialog and shows the info
            // dialog itself.
            final TrackInfoListener listener = new TrackInfoListener() {
              @Override
              public final void onTrackInfo(TrackInfo trackInfo) {
                trackInfoTask = null;
                pendingInfoItem = null;
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                trackInfoTitle = item.title;
                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
              }
            };
            // Assets are opened relative to the playlist's folder when it has one, so folder music
            // and uri a.mp3 give music/a.mp3.
            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(listener);
              trackInfoTask = assetTask;
              try {
                String path = item.uri;
                String folder = (playlist != null) ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  path = folder + "/" + path;
                }
                assetTask.execute(getAssets().openFd(path));
              }
              catch (IOException exception) {
                exception.printStackTrace();
                trackInfoTask = null;
                pendingInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      showTrackInfo(item, null);
                    }
                  });
                }
              }
            }
            else {
              // Anything else is fetched by its URI.
              RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
              trackInfoTask = remoteInfoTask;
              remoteInfoTask.execute(item.uri);
            }
          }
        }
        else {
          // No pending item, for example a progress dialog restored without one, so the dialog is
          // dismissed with a toast. The removal is posted because this runs inside the dialog's
          // own prepare step.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(Audio119441.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
              }
            });
          }
        }
        break;
      }
    }
  }
  /**
   * Checks the submenu entry for the current shuffle and repeat modes; OFF is the repeat default
   * when the mode is neither ONE_TRACK nor ALL_TRACKS.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        shuffleMode = getShuffleMode();
        int itemId = shuffleMode == ShuffleMode.SEQUENTIAL
          ? R.id.shuffle_mode_off
          : R.id.shuffle_mode_on;
        menuItem = subMenu.findItem(itemId);
        if (menuItem != null) menuItem.setChecked(true);
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        menuItem = subMenu.findItem(itemId);
        if (menuItem != null) menuItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  /**
   * Codes 1 to 3 are the ringtone, notification and alarm requests; a grant runs setAsRingtone for
   * the stored row and a denial does nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared for every code, including those handed to super, so no stale row survives the
    // prompt.
    permissionRequestCode = -1;
    pendingItemPosition = -1;
  }
  /**
   * On return from the background, an expandable playlist is refreshed according to the manager's
   * saved status: EXPANDED re-expands, SAVED reloads with a limit of 86400000 ms (24 × 60 × 60 ×
   * 1000, one day), and any other status leaves the list as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Audio119441_PlaylistManager.loadStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }
  @Override
  public void onResume() {
    super.onResume();
  }
  /**
   * Marks that the instance is being retained across a configuration change; onPause clears the
   * mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saving the item whose info is still being fetched lets the restored "getting info" dialog
    // restart the fetch in onPrepareDialog after a configuration change. Without it, that dialog
    // is removed with a toast.
    if (pendingInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view and saved only while the info dialog is
    // showing; otherwise no offset is saved and the restore falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  /**
   * Each start binds the audio service once, binds the cache service, registers any missing
   * receivers, then redraws the controls.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // The player type is set to 0 for the binding intent.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // Each successful connection starts a new CacheSyncTask, so the cache is reconciled on every
    // start.
    if (!cacheServiceBound) {
      bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // register a receiver for all audio service broadcasts
    if (audioServiceReceiver == null) {
      // Receivers are created only when null, and onStop unregisters and nulls them, so each start
      // cycle has exactly one registration of each.
      IntentFilter intentFilter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.ElraRia.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.ElraRia.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
    }
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.ElraRia.Audio119441.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.ElraRia.Audio119441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.ElraRia.Audio119441.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.ElraRia.Audio119441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.ElraRia.Audio119441.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
    }
    updatePlaybackUi();
  }
  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * sync, unbinds both services and unregisters the receivers.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio119441_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // View fields are dropped so the next start looks them up again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }
  /**
   * A background swatch of opaque white leaves the control bar's background unchanged; any other
   * colour is copied to it. The icons are retinted in both cases.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
    if (backgroundColor != 0xFFFFFFFF) {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)  layout.setBackgroundColor(toolbarColor);
    }
    applyThemeColors(primaryColor);
  }
  @Override
  protected void onUserLeaveHint() {}
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.ElraRia.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  /**
   * Applies playlist-manager results on the main thread: LOADED and EXPANDED install the manager's
   * list, NOT_LOADED falls back to expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // playlistChanged is worked out before the field is replaced, so it compares the service's
      // list with the previous screen list; when they matched, or the service had none, the
      // service is given the new list even if applyPlaylistToService returned early.
      boolean playlistChanged = false;
      String action = intent.getAction();
      if ("com.ElraRia.Audio119441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (audioService != null) {
          if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
            playlistChanged = true;
          }
        }
        // Modes are read before the swap, so a list restored from file gets the user's saved modes
        // rather than its own.
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        // The new list is pushed to the service, shown, indicators redrawn and written back to
        // file; the paused blink is restarted if the service is paused on it.
        Playlist pl = Audio119441_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylistToService(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (playlistChanged) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlaybackUi();
          if (audioService != null && isCurrentPlaylistPlaying()
            && audioService.getState() == PlaybackState.Paused) {
            startTitleBlink();
          }
        }
      }
      else if ("com.ElraRia.Audio119441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing saved or too old: expand from resources instead, which also starts the spinner.
        expandPlaylist();
      }
      else if ("com.ElraRia.Audio119441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService != null) {
          if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
            playlistChanged = true;
          }
        }
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist pl = Audio119441_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylistToService(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (playlistChanged) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();
      }
      else if ("com.ElraRia.Audio119441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.ElraRia.Audio119441.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING has an effect here, stopping the spinner that expandPlaylist
        // started.
        String statusStr = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // valueOf throws if the status extra is not a PlaylistStatus name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  /**
   * Ignores every broadcast while the service is on another list, so progress and titles of that
   * list are not shown here.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.ElraRia.extra.STATE");
        intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
        // valueOf throws if the state extra is missing or not a PlaybackState name. Each state
        // sets the buttons, blink and title its own way, and the rows are redrawn afterwards.
        switch (PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopTitleBlink();
            // On stop, a real title is blanked while the no-track text is left in place.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTitleBlink();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String trackTitle = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no-track string; while the service is stopped, a non-empty text
        // replaces a shown real title with a blank, matching the Stopped branch above.
        if (trackTitle == null || trackTitle.length() == 0) {
          trackTitle = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            trackTitle = "";
          }
        }
        setTrackTitle(trackTitle);
      }
      else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }
  /**
   * Reconciles cache records with files on disk and with live playback. Flags are cleared when
   * the file is gone, newly downloaded items are flagged or reset, queued items
   * are downloaded when allowed, and stale playing or streaming marks become STOPPED. It runs on a
   * background thread, so the loop stops early when the task is cancelled.
   */
  final class CacheSyncTask extends AsyncTask<Integer, Float, Boolean> {
    /**
     * Set by the cache connection before execute; every read in doInBackground goes through it.
     */
    Audio119441 activity;
    @Override
    protected final Boolean doInBackground(Integer[] arg0) {
      // Copies of the activity's fields taken when the run starts; a playlist or service swapped
      // in later is not seen by this run.
      Playlist playlist = activity.playlist;
      AudioService audioService = activity.audioService;
      boolean updated = false;
      if (playlist != null && activity.cacheService != null) {
        boolean enableDownloading = NetworkState.isDownloadAllowed();
        boolean match;
        if (audioService != null) {
          match = playlist.matches(audioService.getPlaylist());
          // When the lists do not match, AudioItem.empty() is the item compared, so keep is false
          // for every row that does not match it.
          AudioItem currentAudioItem = match ? audioService.getCurrentItem() : AudioItem.empty();
          int playlistSize = playlist.size();
          for (int k = 0; k < playlistSize && !isCancelled(); k++) {
            AudioItem playlistItem = playlist.getItem(k);
            if (playlistItem != null) {
              String url = playlistItem.uri;
              boolean keep = playlistItem.matches(currentAudioItem);
              // Each downloaded record is checked against the disk first: a cached flag without a
              // file is cleared, and a DOWNLOADED record is flagged cached when its file exists or
              // reset to NONE when it does not.
              if (activity.cacheService.isItemDownloaded(url)) {
                CacheItem item = activity.cacheService.getItem(url);
                if (item.cached) {
                  if (!activity.cachedFileExists(item.fileName)) {
                    activity.cacheService.setItemCached(url, false);
                    updated = true;
                  }
                }
                else if (item.state == CacheState.DOWNLOADED) {
                  if (activity.cachedFileExists(item.fileName)) {
                    activity.cacheService.setItemCached(url, true);
                  }
                  else {
                    activity.cacheService.setItemStatus(url, CacheState.NONE);
                  }
                  updated = true;
                }
                // QUEUED items are downloaded when the network allows and the item is downloadable
                // and not a live stream.
                CacheState state = item.state;
                if (enableDownloading && state == CacheState.QUEUED) {
                  if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                    activity.cacheService.downloadFile(playlistItem.uri);
                  }
                }
                else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!match || !keep)) {
                  // A PLAYING or STREAMING mark left on a row that is not the service's current
                  // item of this list is turned into STOPPED.
                  activity.cacheService.setItemStatus(url, CacheState.STOPPED);
                  updated = true;
                }
              }
              if (match && keep) { // audio service should not be null if it is current
                // The live service state then overrides the record for the current item: playing
                // gives STREAMING or PLAYING, paused gives PAUSED, and a stopped service leaves
                // the record as is.
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(url, CacheState.STREAMING);
                  }
                  else {
                    activity.cacheService.setItemStatus(url, CacheState.PLAYING);
                  }
                  updated = true;
                }
                else if (audioService.isPaused()) {
                  activity.cacheService.setItemStatus(url, CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        }
        else {
          // Without a service only the cached flags are reconciled; play-state marks are left
          // untouched.
          int playlistSize = playlist.size();
          for (int k = 0; k < playlistSize && !isCancelled(); k++) {
            AudioItem playlistItem = playlist.getItem(k);
            if (playlistItem != null) {
              String url = playlistItem.uri;
              if (activity.cacheService.isItemDownloaded(url)) {
                CacheItem item = activity.cacheService.getItem(url);
                if (item.cached) {
                  if (activity.cachedFileExists(item.fileName)) {
                    // A cached record whose file is present needs no change, so the row is skipped
                    // without setting updated.
                    continue;
                  }
                  activity.cacheService.setItemCached(url, false);
                }
                else {
                  if (item.state != CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (activity.cachedFileExists(item.fileName)) {
                    activity.cacheService.setItemCached(url, true);
                  }
                  else {
                    activity.cacheService.setItemStatus(url, CacheState.NONE);
                  }
                }
                updated = true;
              }
            }
          }
        }
      }
      else if (playlist != null) {
        AudioCacheService cacheService = activity.cacheService;
      }
      return updated;
    }
    @Override
    protected final void onCancelled() {
    }
    /**
     * Rows are redrawn only when a record changed and the task was not cancelled.
     */
    @Override
    protected final void onPostExecute(Boolean updated) {
      if (!isCancelled() && updated && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }
}
