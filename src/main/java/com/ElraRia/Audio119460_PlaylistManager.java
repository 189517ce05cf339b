/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every status change goes into a field and
 * is also written to private shared preferences, so the static helpers can query progress from any
 * context. A loaded or expanded playlist is stored in a static field, and EXPAND and SAVE both
 * work from it, so a load or setCurrentPlaylist must come first. Cancel requests are handled in
 * onStartCommand, which sets a flag and marks the loader and expander cancelled; the worker checks
 * these after each stage.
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

public class Audio119460_PlaylistManager extends IntentService {
    protected static final String ACTION_PREFIX = "com.ElraRia.Audio119460.PlaylistManager.";
    /** extras use a prefix without the app number */
    protected static final String EXTRA_PREFIX = "com.ElraRia.PlaylistManager.";
    /** shared preferences file holding the manager status */
    private static final String PREFS_NAME = "com.ElraRia.Audio119460.PlaylistManager";
    /** actions: incoming intent */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /** broadcasts: outgoing intent */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /** for intent extras */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
        EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /** private members */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * The broadcast methods read this field to fill EXTRA_STATUS, so it must already hold the
     * outcome when they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand and never cleared here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate; every broadcast method dereferences it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit LOAD intent with max age 0, which turns off the staleness check in
     * loadPlaylist; an intent without that extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, ctx, Audio119460_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * IntentService names its worker thread with this string.
     */
    public Audio119460_PlaylistManager() {
        super(Audio119460_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns a playlist only if the loader neither failed nor was cancelled and its timestamp is
     * fresh enough. Every other path returns null and leaves a status (or none, on cancel) for
     * onHandleIntent to report. On success it sets FRESH and passes the playlist to AudioService
     * before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisToBeFresh) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the age.
                long nowMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Returns null; a failure records ERROR_LOADING, and for a cancel onHandleIntent
                // checks the loader and records CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) { // exit early
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                long deltaAgeInMillis = nowMillis - playlistLoader.timestamp;
                // Example with one day (86,400,000 ms) as the limit: a timestamp 90,000,000 ms old
                // gives STALE and null. A negative delta, meaning a timestamp ahead of now, is
                // also stale. A limit of 0 or less skips the check.
                if (maxAgeMillisToBeFresh > 0 && (deltaAgeInMillis < 0 || deltaAgeInMillis > maxAgeMillisToBeFresh)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // pass the fresh playlist on to the audio service
                result = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status was ever written. Enum valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences shared = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (shared != null && shared.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                    shared.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {return ACTION_PREFIX;}

    /**
     * Replaces the static playlist that later EXPAND and SAVE intents use.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * The parameter shadows the static field, so whatever is passed is saved, such as a freshly
     * expanded playlist. A null playlist or a null or empty filename skips the save and reports
     * ERROR_SAVING. So does an IOException from the write.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        boolean error = true;
        if (currentPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader, so onDestroy checks this save loader from now on.
            playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    error = false;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // fall to setStatus(PlaylistStatus.ERROR_SAVING)
                }
            }
            else {
                return;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated before persisting. A broadcast sent after this call carries the new
     * status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Also makes the loaded playlist the static current one. The playlist must be non-null because
     * its id is read.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, so
     * receivers can tell why nothing loaded.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The expanded playlist replaces the static current one, so a later SAVE writes the expanded
     * version.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so readStatus called after this returns sees the new value.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences shared = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (shared != null) {
            SharedPreferences.Editor e = shared.edit();
            if (e != null) {
                e.putString(key, status.name());
                e.commit();
            }
        }
    }

    /**
     * A null filename or id is left out of the intent, so receivers should test hasExtra rather
     * than expect a null value.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading as well, so callers see it as busy during either phase.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish. A pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            // only cancel the loader if no save is running
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread. Intents are handled one by one in arrival order.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 60 * 60 * 24 * 1000 = 86,400,000 ms. It applies only when the intent lacks the
                // extra.
                long expiryAgeDefault = 60L * 60 * 24 * 1000; // default expiration time = 1 day in millisecs
                long expiryAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, expiryAgeDefault);

                // Stays true only for a null or empty filename. Every branch inside sets it false
                // after reporting its own status.
                boolean error = true;
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, expiryAge);
                    // Two cancel sources are checked: the flag from onStartCommand and the
                    // loader's or expander's own cancelled state, which onDestroy may also set.
                    // loadPlaylist records no status for a cancelled loader, so CANCELLED_LOADING
                    // is set here.
                    if (!cancelled) {
                        if ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                            error = false;
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else {
                            // A null playlist with no cancel means loadPlaylist has already set
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            if (playlist != null) {
                                // if loaded, broadcast readiness
                                error = false;
                                broadcastPlaylistLoaded(playlist, filename);
                            } else {
                                error = false;
                                broadcastPlaylistNotLoaded(filename);
                            }
                        }
                    }
                    else {
                        error = false;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // The base is the static current playlist. Without one, error stays true and
                // ERROR_EXPANDING is broadcast with a null id.
                setStatus(PlaylistStatus.EXPANDING);
                boolean error = true;
                Playlist playlist = null;
                Playlist basePlaylist = currentPlaylist;
                String playlistId = null;

                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;

                    // Each id defaults to 0 when the extra is missing, and all four are passed
                    // straight to getStringArray below.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only an empty filename turns saving off. A null filename keeps the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    }

                    // The early return also skips the error check at the end of this branch.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the base's id and title. The fields copied
                            // below give the expanded playlist the base's metadata too.
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (playlistExpander != null) {
                                String[] fileNamesAndSegments = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] trackTypes = resources.getStringArray(track_types_res_id);

                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.language = basePlaylist.language;
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.copyright = basePlaylist.copyright;

                                // The four arrays are passed in this order and must match the
                                // order expand takes.
                                playlist = playlistExpander.expand(fileNamesAndSegments, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (playlistExpander != null) {
                        if (playlistExpander.isCancelled()) {
                            error = false;
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else if (playlist != null) {
                            error = false;
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the base playlist. broadcastPlaylistExpanded
                            // then swaps the static field to the expanded one.
                            AudioService.onPlaylistExpanded(basePlaylist);
                            broadcastPlaylistExpanded(playlist);
                            // Runs after the EXPANDED broadcast, so its SAVING and SAVED or
                            // ERROR_SAVING status overwrites EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            error = false;
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        // The expander is null only if getResources returned null.
                        error = false;
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                if (error) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. A null static playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. A cancel therefore takes effect
        // while the worker is still busy, instead of waiting behind it in the queue.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf without a start id stops the service even while intents are still
                // queued.
                stopSelf();
            }
        }
        // The super call queues the intent, including a cancel, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
