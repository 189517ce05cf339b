/*
 * Runs playlist loading, expansion and saving as background work queued by intents, and reports
 * each outcome through local broadcasts and a status kept in shared preferences. Callers build
 * intents from the action prefix plus LOAD, EXPAND, SAVE or CANCEL. onHandleIntent handles them
 * one at a time on the service's worker thread, while onStartCommand also catches CANCEL on the
 * main thread so it can flag the loader or expander that is running. The volatile fields carry
 * that cancellation state between the two threads. The static current playlist is set just before
 * the loaded or expanded broadcast and is what EXPAND and SAVE work on, so a LOAD must succeed, or
 * setCurrentPlaylist be called, before either can do anything; other components poll progress
 * through readStatus and the static status queries.
 */
package com.ElraRia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio119305_PlaylistManager extends IntentService {

    /**
     * Created in onCreate; only receivers in the same process get the broadcasts sent through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Mirrored into shared preferences by setStatus; broadcastError and broadcastPlaylistNotLoaded
     * copy its current name into the STATUS extra, so it must be set before either is called.
     */
    private volatile PlaylistStatus status;
    /**
     * Set from the main thread by a CANCEL in onStartCommand and read on the worker thread after
     * loading and before expanding; the code here only ever sets it to true.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader was made last, a reading one from loadPlaylist or a saving one from
     * savePlaylist, so cancellation reaches the operation now in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives any one service instance and is shared with every caller of the
     * static accessors.
     */
    private static Playlist currentPlaylist;

    /** * * * * * * * * * * * * * * * * * * *
        * * * * *   INTENT BUILDER  * * * * *
        * * * * * * * * * * * * * * * * * * */
    /**
     * Build intent for loading playlist.
     * @param ctx The context in which the operation is to take place
     * @param filename The name of the playlist file
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // The action must match the prefix-plus-LOAD string that onHandleIntent compares against,
        // and the explicit class sends the intent to this service.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audio119305_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }





    /** * * * * * * * * * * * * * * * * * * *
     * * * * *    PUBLIC METHODS   * * * * *
     * * * * * * * * * * * * * * * * * * */

    public Audio119305_PlaylistManager() {
        super("Audio119305_PlaylistManager");
        // Held in memory only at first; nothing is written to preferences until the first
        // setStatus.
        status = PlaylistStatus.UNKNOWN;
    }




    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Not cancelling the loader while status is SAVING lets a save in progress finish as the
        // service is destroyed; the expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) { // don't interrupt saving
            // If loading has started then interrupt
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // If expanding has started then interrupt
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }





    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService delivers queued intents here one at a time, so a LOAD, EXPAND and SAVE
            // never overlap.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
                // If the extra is missing the limit is one day, 24*60*60*1000 = 86,400,000 ms;
                // createLoadIntent always sends 0 instead, which turns the check off.
                final long maxAge = intent.getLongExtra(
                        "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
                if (filename != null && !"".equals(filename)) {
                    // Try to load playlist
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // If cancelled then set status and issue error
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                                     (expander != null && expander.isCancelled())) {
                        // The cancel check comes before the null check, so a cancelled load ends
                        // in an error broadcast with CANCELLED_LOADING even when loadPlaylist
                        // returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // If loading not aborted and there's no error then broadcast the loaded playlist
                    if (playlist != null) {
                        // This also stores the playlist as the current one that EXPAND and SAVE
                        // later use.
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        // Reached for NOT_FOUND, STALE or ERROR_LOADING; receivers tell these
                        // apart by the STATUS extra.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the static current playlist, so it ends in ERROR_EXPANDING
                // when no playlist has been loaded or set.
                final Playlist curPlaylist = getCurrentPlaylist();
                String currentPlaylistId = null;
                if (curPlaylist != null) {
                    currentPlaylistId = curPlaylist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // First read arguments from intent
                final int fileNamesArrayId = intent.getIntExtra(
                                                    "com.ElraRia.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesArrayId = intent.getIntExtra(
                                                    "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsArrayId = intent.getIntExtra(
                                                    "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesArrayId = intent.getIntExtra(
                                                    "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                              "com.ElraRia.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty check, so saving can still be requested;
                // savePlaylist then rejects the null name with ERROR_SAVING and an error
                // broadcast.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                                             "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // If cancelled, issue error and don't start expanding
                Playlist expandedPlaylist = null;
                // This catches only a CANCEL that arrived before this point; one that arrives
                // during expand shows up through expander.isCancelled() below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, curPlaylist.id);
                    return;

                }
                else if (curPlaylist != null) {
                    // Get resources; proceed only if some exist
                    final Resources resources = getResources();
                    // The four array ids read above are looked up in this service's resources;
                    // each id is 0 when its extra is absent.
                    if (resources != null) {
                        // Stored in the field before expanding, so onStartCommand or onDestroy on
                        // the main thread can cancel it while it runs.
                        expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.title);
                        if (expander != null) {
                            // Get the actual arrays
                            final String[] fileNames = resources.getStringArray(fileNamesArrayId);
                            final String[] titles = resources.getStringArray(titlesArrayId);
                            final String[] descriptions = resources.getStringArray(descriptionsArrayId);
                            final String[] types = resources.getStringArray(typesArrayId);
                            // Set necessary playlist properties
                            expander.description = curPlaylist.description;
                            expander.language = curPlaylist.language;
                            expander.author = curPlaylist.author;
                            expander.copyright = curPlaylist.copyright;
                            expandedPlaylist = expander.expand(fileNames, titles,
                                    descriptions, types).build();
                        }
                    }
                }
                // If expansion cancelled, then issue error
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                // If expanded playlist not null, then notify AudioService, broadcast it,
                // and save it if specified
                else if (expandedPlaylist != null) {
                    // Saving comes after the broadcast, so receivers get EXPANDED and the new
                    // current playlist before status moves to SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(curPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // If we're to save playlist
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                // If expanded playlist was null then there was an error
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever playlist is current, so after an EXPAND it saves the
                // expanded one that broadcastPlaylistExpanded stored.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.ElraRia.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
                return;
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }






    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If we're to cancel a currently running load operation, call stopSelf() to stop it
        if (intent != null &&
                (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker thread, so setting these flags here reaches an operation already running
            // instead of waiting in the queue behind it.
            cancelled = true;
            if (loader != null) {
                // Interrupt loading (if loading hasn't finished already)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                // Interrupt expanding (if it hasn't finished already)
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels again anything still pending or running.
            stopSelf();
        }
        // The superclass still queues the CANCEL intent; onHandleIntent does nothing with it when
        // its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }


   /**
    * Returns the playlist only when it loaded fully and is fresh; otherwise it returns null with
    * the reason left in status. A load that failed without an exception gives ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {

      // Stored in the field before load runs, so a CANCEL can mark this loader while it reads.
      loader = new Playlist.PlaylistLoader();
      if (loader == null) {
         return null;
      }
      Playlist ret = null;
      try {
         // The clock is read before loading, so the time spent reading the file does not count
         // toward the age.
         final long curTime = System.currentTimeMillis(); // milliseconds since 1/1/1970 UTC
         loader.load(this, filename);
         // If cancelled or interrupted then don't broadcast anything
         if (loader.isCancelled() || loader.hasFailed()) {
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
         }
         // Check the timestamp and bail out if file too old, unless the check
         // is bypassed by a max age of 0
         final long age = curTime - loader.timestamp;
         // Example: maxAge 86,400,000 and a file stamped 25 hours earlier give age 90,000,000,
         // which is over the limit, so STALE; a timestamp later than curTime makes age negative,
         // which is also STALE.
         if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
            return ret;
         }
         // AudioService is told after status becomes FRESH; the playlist becomes current only
         // later, in broadcastPlaylistLoaded.
         ret = loader.getPlaylist(this);
         setStatus(PlaylistStatus.FRESH);
         AudioService.onPlaylistLoaded(ret);

      } catch(FileNotFoundException ex) {
         setStatus(PlaylistStatus.NOT_FOUND);
      } catch(IOException ex) {
         ex.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return ret;
   }




   /**
    * Save given playlist to a given file.
    */
   private void savePlaylist(Playlist toSave, String filename) {
      // A missing playlist or name is rejected up front, so a SAVE with nothing loaded ends in
      // ERROR_SAVING and an error broadcast.
      if (toSave == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      setStatus(PlaylistStatus.SAVING);
      // Replacing loader means a CANCEL arriving during the save marks this saver CANCELLED, not
      // the earlier loader.
      loader = new Playlist.PlaylistLoader(toSave);
      if (loader == null) {
         return;
      }
      try {
         // SAVED is written before the broadcast, so receivers that read status see it; any
         // IOException leaves ERROR_SAVING instead.
         loader.save(this, filename);
         setStatus(PlaylistStatus.SAVED);
         broadcastPlaylistSaved(filename);
      } catch(IOException ex) {
         ex.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }



   /**
    * Every status change goes through here, so the in-memory field and the stored copy stay in
    * step.
    */
   private void setStatus(PlaylistStatus stat) {
      this.status = stat;
      writeStatus("STATUS", this.status);
   }

   private void writeStatus(String key, PlaylistStatus val) {
      final SharedPreferences prefs = getSharedPreferences("com.ElraRia.Audio119305.PlaylistManager", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null) {
            prefsEditor.putString(key, val.name());
            // commit writes synchronously, so when a broadcast follows, readStatus in another
            // component already sees the new value.
            prefsEditor.commit();
         }
      }
   }

   /**
    * Returns UNKNOWN until a status has been written; a stored name that matches no PlaylistStatus
    * constant would make valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper ctx) {
      final PlaylistStatus defaultVal =  PlaylistStatus.UNKNOWN;
      PlaylistStatus ret = defaultVal;
      final SharedPreferences prefs = ctx.getSharedPreferences("com.ElraRia.Audio119305.PlaylistManager", MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return ret;
   }




   /**
    * Returns true during expansion as well as during loading.
    */
   static boolean isLoading(ContextWrapper ctx) {
      PlaylistStatus stat = readStatus(ctx);
      return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
   }
   static boolean isExpanding(ContextWrapper ctx) {
      return readStatus(ctx) == PlaylistStatus.EXPANDING;
   }
   /**
    * Also true while status is EXPANDING.
    */
   static boolean isSaving(ContextWrapper ctx) {
      PlaylistStatus stat = readStatus(ctx);
      return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }



   /**
    * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
    * broadcast.ERROR; the extra keys use a separate prefix.
    */
   public static String getActionPrefix() {
      return "com.ElraRia.Audio119305.PlaylistManager.";
   }


   private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
      if (playlist != null) {
         Intent intent = new Intent();
         intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         // The static playlist is set before sending, so a receiver that calls getCurrentPlaylist
         // gets the one just loaded.
         setCurrentPlaylist(playlist);
         intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
         intent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
         broadcastManager.sendBroadcast(intent);
      }
   }
   private void broadcastPlaylistNotLoaded(String filename) {
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", status.name());
      intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistExpanded(Playlist playlist) {
      if (playlist != null) {
         Intent intent = new Intent();
         intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         setCurrentPlaylist(playlist);
         intent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
         broadcastManager.sendBroadcast(intent);
      }
   }
   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
   }
   /**
    * Filename and playlist id are added only when non-null; STATUS always carries the current
    * status, so callers set it first.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", status.name());
      if (filename != null) {
         intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null) {
         intent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }
}
