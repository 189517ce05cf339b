/*
 * Background IntentService that loads, expands and saves playlists, one request at a time on its
 * worker thread, and reports each outcome as a local broadcast. Callers start it with intents
 * whose action picks the branch in onHandleIntent. Successful loads and expansions store their
 * result in the static currentPlaylist, which expand and save then read, so a load (or
 * setCurrentPlaylist) must come before either. Cancel requests are caught in onStartCommand on the
 * main thread, which flags the running loader or expander. Every step records its status through
 * setStatus, which keeps it in memory for broadcasts and persists it so the static is* queries can
 * read it from any context.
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

public class Audio119322_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Read by broadcastError and the not-loaded broadcast, so each path sets it before
     * broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance of the service; replaced only after a successful
     * load or expansion, so a failed request leaves the previous playlist in place.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist (it only applies when the limit
     * is above 0), so any file that reads without failing is accepted whatever its age.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD);
        intent.setClass(context, Audio119322_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 00L);
        return intent;
    }

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE = "com.ElraRia.Audio119322.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ElraRia.Audio119322.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.ElraRia.Audio119322.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.ElraRia.Audio119322.PlaylistManager.action.CANCEL";
    private static final String PLAYLIST_LOADED = "com.ElraRia.Audio119322.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED = "com.ElraRia.Audio119322.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.ElraRia.Audio119322.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED = "com.ElraRia.Audio119322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR = "com.ElraRia.Audio119322.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ElraRia.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME";

    /**
     * Distinct from SETTINGS_NAME, which names the preference file that holds the persisted
     * status.
     */
    private static final String PREFS_NAME = "com.ElraRia.Audio119322.PlaylistManager.";

    private static final String SETTINGS_NAME = "com.ElraRia.Audio119322.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * @return the PREFS_NAME
     */
    public static String getPrefsName() {
        return PREFS_NAME;
    }

    public Audio119322_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio119322_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, so every broadcast in this class goes through the app-local broadcast
        // manager and relies on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use for saving is left alone so a save in progress is not abandoned when the
        // service is destroyed; a pending or running load or expansion is flagged cancelled
        // instead.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Serves both ACTION_SAVE and the save-after-expand option; on a null playlist, a null or
     * empty filename, or an IOException it ends in ERROR_SAVING with an error broadcast, and
     * otherwise in SAVED with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Status goes to SAVING before the new loader is assigned, so an onDestroy that runs
        // meanwhile sees SAVING and does not cancel it.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends the current status name, so callers must call setStatus first; filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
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

    /**
     * Returns the playlist only when the file loads, is not cancelled or failed, and is fresh
     * enough; it returns null otherwise, with status STALE, ERROR_LOADING or NOT_FOUND, or left
     * unchanged when the loader was cancelled so that onHandleIntent can report the cancellation.
     */
    private Playlist loadPlaylist(String filename, long refreshIfOlderThan) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // The time is taken before loading, so the age is measured from when the request
            // started.
            long mtime = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: a timestamp 90000000 ms before mtime with the default limit of 86400000
                // gives age 90000000 > 86400000, so STALE and null; a timestamp later than mtime
                // gives a negative age and is also treated as stale.
                long age = mtime - loader.timestamp;
                if ((refreshIfOlderThan > 0)
                        && ((age < 0) || (age > refreshIfOlderThan))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // The audio service is told about the new playlist here, before onHandleIntent
                    // stores it in currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, which is 24 hours; buildLoadIntent
                // always supplies 0 instead.
                final long refreshIfOlderThan = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((loadFilename == null) || "".equals(loadFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFilename, null);
                    return;
                }

                final Playlist loadedPlaylist = loadPlaylist(loadFilename,
                        refreshIfOlderThan);

                // Checked after loading because a cancel arrives on the main thread while the load
                // is running; any of the three flags turns the result into CANCELLED_LOADING even
                // if a playlist was read.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander
                        .isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(loadFilename, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, loadFilename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // The status carried here is the one loadPlaylist left behind (STALE,
                    // NOT_FOUND or ERROR_LOADING), so receivers can tell why nothing was loaded.
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, loadFilename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever was last loaded or set; without a current playlist
                // it ends in ERROR_EXPANDING with no filename or id.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalPlaylistId = originalPlaylist.id;
                Playlist expandedPlaylist = null;
                // Each resource id defaults to 0, so callers must supply all four for
                // getStringArray below to find its arrays.
                int playlistFilenamesRes = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsRes = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                        0);
                String savePlaylistFilename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving, but a missing (null) filename does not; in
                // that case savePlaylist ends in ERROR_SAVING.
                boolean doSave = (!"".equals(savePlaylistFilename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);
                // A cancel that arrived before expansion starts skips the resource reads and the
                // expander entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(
                                originalPlaylist.id, originalPlaylist.title);
                        if (expander != null) {
                            String[] playlistFilenames = resources
                                    .getStringArray(playlistFilenamesRes);
                            String[] titles = resources
                                    .getStringArray(titlesRes);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsRes);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesRes);
                            // Metadata is copied from the original so the expanded playlist keeps
                            // it; id and title were already passed to the constructor.
                            expander.description = originalPlaylist.description;
                            expander.language = originalPlaylist.language;
                            expander.author = originalPlaylist.author;
                            expander.copyright = originalPlaylist.copyright;
                            expandedPlaylist = expander
                                    .expand(playlistFilenames, titles,
                                            descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel delivered while expand() ran takes priority over any playlist it built.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service receives the original playlist, and is called before
                    // currentPlaylist is replaced with the expanded one.
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving comes after the expanded broadcast, so status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (doSave) {
                        savePlaylist(expandedPlaylist, savePlaylistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If no playlist is current, savePlaylist immediately turns this into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here
            }
        }
    }

    /**
     * Runs on the main thread before the intent joins the worker's queue, which is why
     * cancellation is handled here: the running job is flagged at once, not after it finishes. The
     * cancel intent is still queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset, so it stays set for the rest of this service instance's life.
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
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // commit writes synchronously on the calling thread, so a query through loadSavedStatus
        // made after this returns sees the new value.
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus); // persist the new status so it can
        // be queried with loadSavedStatus
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(SETTINGS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever written; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadSavedStatus(ContextWrapper c) {
        // get the playlist status, which is cached in SharedPreferences
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = c.getSharedPreferences(SETTINGS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                String statusName = settings.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * These helpers read the persisted status rather than a service instance, so they work from
     * any ContextWrapper; they report the last status written, which stays stored after the
     * service stops, e.g. EXPANDING if it was destroyed mid-expansion.
     */
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = loadSavedStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = loadSavedStatus(c);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = loadSavedStatus(c);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
}
