/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus in the
 * status field and mirrored into SharedPreferences, so other components can poll it through the
 * static getStatus and is...() helpers. A load reads a file with PlaylistLoader and, if it is
 * fresh enough, stores it in the static currentPlaylist. An expand builds a new playlist from
 * string-array resources plus the current playlist's metadata, replaces currentPlaylist and may
 * save it. Cancel requests are caught in onStartCommand on the main thread and set volatile flags
 * that the worker checks.
 */
package com.ElraRia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio119423_PlaylistManager extends IntentService {

  private static final String ACTION_PREFIX =
    "com.ElraRia.Audio119423.PlaylistManager.";
  static final String ACTION_LOAD  = ACTION_PREFIX + "action.LOAD";
  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  // extras do not carry the "Audio119423." part of the action prefix
  private static final String EXTRA_PREFIX = "com.ElraRia.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  private static final String PREFS_NAME = "com.ElraRia.Audio119423.PlaylistManager";
  private static final String STATUS = "STATUS";

  /**
   * Shared by all instances and by the static accessors: load and expand replace it, and save
   * reads it. Being static, it outlives the service, which IntentService stops once its queue is
   * empty.
   */
  private static Playlist currentPlaylist = null;

  // for loadPlaylist() and savePlaylist()
  private volatile Playlist.PlaylistLoader loader;

  /**
   * Set only by the expand action, and read by onStartCommand, onDestroy and the load action's
   * cancel check.
   */
  private volatile Playlist.PlaylistExpander expander;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set by a cancel request on the main thread; the worker checks it after a load and before an
   * expansion starts.
   */
  private volatile boolean cancelled = false;

  private LocalBroadcastManager broadcastManager;

  public Audio119423_PlaylistManager() {
    super("Audio119423_PlaylistManager");
  }

  /**
   * Uses a max age of 0, which loadPlaylist treats as no freshness limit, unlike the one-day
   * default applied when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent localIntent = new Intent(
      Audio119423_PlaylistManager.ACTION_LOAD, null, context, Audio119423_PlaylistManager.class);
    localIntent.putExtra(Audio119423_PlaylistManager.EXTRA_FILENAME, filename);
    localIntent.putExtra(Audio119423_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return localIntent;
  }

  /**
   * Returns null unless the file is read without cancel or failure and is fresh enough. A missing
   * file sets NOT_FOUND, other I/O errors and a failed read set ERROR_LOADING, and a stale file
   * sets STALE. A cancelled read leaves the status unchanged.
   */
  private Playlist loadPlaylist(String filename, long nMaxAgeMilliSecs) {
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return null;
    }
    Playlist playlist = null;
    try {
      // Taken before the read, so the age is measured from when the load began.
      long now = System.currentTimeMillis();
      loader.load(this, filename);
      if (!loader.isCancelled() && !loader.hasFailed()) {
        long nAgeMilliSecs = now - loader.timestamp;
        // A max age of 0 or less turns the check off. A timestamp in the future gives a negative
        // age and also counts as stale. Example: with a max of 86,400,000 and a file written
        // 90,000,000 ms earlier, the result is STALE.
        if (nMaxAgeMilliSecs > 0L && (nAgeMilliSecs < 0L || nAgeMilliSecs > nMaxAgeMilliSecs)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      else {
        playlist = null;
        if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Reads the status last written by setStatus, so it works from any component with a context, not
   * only this service. A missing key gives UNKNOWN. The stored text must be the name of a
   * PlaylistStatus constant, because valueOf throws IllegalArgumentException for any other string.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = contextWrapper.getSharedPreferences(
      Audio119423_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains(Audio119423_PlaylistManager.STATUS)) {
        status = PlaylistStatus.valueOf(
          settings.getString(Audio119423_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // With no playlist, for example a save requested before any load, or with a null or empty
    // filename, the save fails at once with ERROR_SAVING.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // SAVING is set before the loader field is replaced. onDestroy skips cancelling while the
    // status is SAVING, so this save is left to finish.
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Keeps the in-memory field and the stored preference in step. Call it before any broadcast that
   * reports status, because broadcastError and the not-loaded broadcast read the field.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings == null) {
      return;
    }
    SharedPreferences.Editor editor = settings.edit();
    if (editor == null) {
      return;
    }
    editor.putString(key, status.name());
    // commit writes the value before returning, on the calling thread, which for every setStatus
    // call here is the worker.
    editor.commit();
  }

  /**
   * Carries the current status name so receivers can tell which stage failed. The filename and
   * playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers poll the stored status, so they reflect the last value written even after this
   * service has stopped.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be ready before any intent is handled, because every broadcast helper uses it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is still saving is not cancelled, so the save can finish. A pending or running
    // load is marked CANCELLED directly through its state field.
    if (status != PlaylistStatus.SAVING && loader != null &&
        (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A restarted service can be handed a null intent.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // When the extra is absent, the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
      long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
      // This check comes before the result is used, so a cancel that arrived during the read wins
      // even if a playlist came back. A cancelled expander left over from an earlier expand also
      // counts.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null) {
        if (playlist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is replaced before the broadcast goes out, so receivers that call
          // getCurrentPlaylist see the new playlist.
          currentPlaylist = playlist;
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcast);
        }
      } else {
        // The status extra tells receivers why the load gave nothing, such as NOT_FOUND, STALE or
        // ERROR_LOADING set by loadPlaylist.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;
      // Copied into a local so the rest of this branch works on one playlist even if the static
      // field is replaced meanwhile.
      Playlist currentPlaylist = Audio119423_PlaylistManager.currentPlaylist;
      if (currentPlaylist != null) {
        String playlistId = currentPlaylist.id;
        // Each id should name a string-array resource. A missing extra gives 0, and getStringArray
        // throws Resources.NotFoundException for that id.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving needs both a non-empty filename and the flag. An empty name turns saving off. A
        // null name still lets the flag through, and savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename);
        saveAfterExpanding = (saveAfterExpanding ?
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
        // Only a cancel received before expansion starts is seen here. A cancel during expansion
        // is caught by the expander check below.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        } else {
          if (currentPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
              if (expander != null) {
                String[] trackFilenames = resources.getStringArray(filesResId);
                String[] trackTitles = resources.getStringArray(titlesResId);
                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The expanded playlist keeps the current playlist's description, language, author
                // and copyright.
                expander.description = currentPlaylist.description;
                expander.language = currentPlaylist.language;
                expander.author = currentPlaylist.author;
                expander.copyright = currentPlaylist.copyright;
                // creates the playlist
                playlist = expander
                    .expand(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
              }
            }
          }
        }
        // Cancellation is checked before the result, so a cancelled expansion reports
        // CANCELLED_EXPANDING even if it built a playlist.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(currentPlaylist);
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces currentPlaylist before the broadcast and before any
            // save, so the save writes this new playlist.
            Audio119423_PlaylistManager.currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else {
        // Expanding needs a loaded current playlist. Without one, the error broadcast carries
        // neither a filename nor an id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // The save uses whatever currentPlaylist holds now, from the last load or expand. If that is
      // null, savePlaylist turns it into ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      Playlist currentPlaylist = Audio119423_PlaylistManager.currentPlaylist;
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(currentPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      //do nothing, handled in onStartCommand()
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // onStartCommand runs on the main thread as each request arrives, so a cancel takes effect
      // while the worker is busy instead of waiting in the queue behind the current job.
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
