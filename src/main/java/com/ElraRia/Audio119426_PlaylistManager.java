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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlist files,
 * using the parameters given in the intent.
 */
public class Audio119426_PlaylistManager extends IntentService {
    // Playlist files are cached for one day.
    private static final long DEFAULT_MAX_CACHE_AGE = 1000 * 60 * 60 * 24;

    // A static variable to hold an instance of a loaded or expanded playlist:
    private static Playlist currentPlaylist = null;

    // The current status of loading, saving, or expanding a playlist:
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The worker thread reads these fields and onStartCommand writes them on the main thread. The
     * volatile fields make a cancel request visible to the running operation.
     */
    private volatile Playlist.PlaylistLoader playlistFile; // IO object used for loading and saving a playlist.
    private volatile Playlist.PlaylistExpander expander; // Object used for expanding a playlist.
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager; // Helper for sending broadcast messages to listeners.

    // Name of the SharedPreferences file and key holding the status:
    private static final String PREFS_NAME = "com.ElraRia.Audio119426.PlaylistManager";
    /**
     * The status is kept in SharedPreferences so that activities can query it through readStatus
     * without a reference to this service. The stored value persists across service instances.
     */
    private static final String PREF_STATUS = "STATUS";

    // Defines the actions for loading, expanding and saving using this service:
    private static final String PLAYLIST_AUDIO_ACTION_PREFIX = "com.ElraRia.Audio119426.PlaylistManager.";
    private static final String ACTION_LOAD = PLAYLIST_AUDIO_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_AUDIO_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_AUDIO_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_AUDIO_ACTION_PREFIX + "action.CANCEL";
    // Defines the broadcast action types used by this service:
    private static final String ACTION_PLAYLIST_LOADED = PLAYLIST_AUDIO_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_AUDIO_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PLAYLIST_AUDIO_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PLAYLIST_AUDIO_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = PLAYLIST_AUDIO_ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ElraRia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RESOURCE_ID = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";


    public Audio119426_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio119426_PlaylistManager");
    }

    /**
     * Maximum age 0 makes loadPlaylist accept the cached file at any age. An intent without the
     * extra falls back to DEFAULT_MAX_CACHE_AGE, 86,400,000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio119426_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Uses the playlist file loader to load the specified file and deserialize it.
     * The file is not used if it is older than the given maximum age.
     *
     * @param filename The name of the file containing a playlist to load.
     * @param maxAgeMillis The maximum age of the file; zero or less accepts any age.
     * @return A playlist instance, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loaded = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before the file is read, so the age is measured from the start
                // of the load.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // When the loader reports cancelled, no status is set here and null is returned.
                // The status stays at whatever the caller set, LOADING for ACTION_LOAD. When it
                // reports failed, the status is ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // For example, a file stamped 10 hours ago gives 36,000,000, which is within
                    // one day. A timestamp in the future gives a negative age and counts as stale
                    // unless maxAgeMillis is 0 or less.
                    long cacheAge = now - playlistFile.timestamp;
                    // Use the file only if it isn't older than the maximum age.
                    if ((maxAgeMillis <= 0) || (cacheAge >= 0 && cacheAge <= maxAgeMillis)) {
                        loaded = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Gets the status of the loader/saver/expander from the value that was last
     * saved in SharedPreferences by {@link #setStatus(PlaylistStatus)}.
     * @return The current {@link PlaylistStatus} value.
     */
    static PlaylistStatus readStatus(ContextWrapper base) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads and writes must use the same file name.
        SharedPreferences settings = base.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
            if (settings.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(
                        settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * @return The prefix shared by the actions of this service.
     */
    public static String getActionPrefix() {
        return PLAYLIST_AUDIO_ACTION_PREFIX;
    }

    /**
     * Allows holding a ref to the current playlist from elsewhere in the application,
     * without constantly reloading it from local storage or parsing it.
     *
     * @param playlist An instance that is set by client code.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Uses the playlist file saver to save the specified playlist to the specified
     * file name. If successful, broadcasts an intent with the file name,
     * otherwise broadcasts an error.
     *
     * @param playlist The playlist to save.
     * @param localFilename The local filename under which to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String localFilename) {
        // A null or empty file name, or a null playlist, goes straight to ERROR_SAVING. The
        // broadcast then carries no file name extra when the name is null.
        if (playlist != null && localFilename != null && !"".equals(localFilename)) {
            // SAVING is persisted before writing, so isSavingOrExpanding reports true for the
            // whole write.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, localFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(localFilename);
                // Returning here skips the error status and error broadcast below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                /* if anything fails, fall through from here to the end call to set the status for a save error */
            }
        }
        // This is reached when the arguments are rejected or saveFile throws.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(localFilename, null);
    }

    /**
     * Sets the status of the loader/saver/expander in memory and writes the value into
     * SharedPreferences.
     *
     * @param newValue The {@link PlaylistStatus} value to be saved.
     */
    private void setStatus(PlaylistStatus newValue) {
        status = newValue;
        // commit() writes synchronously, so readStatus in other components sees the new value once
        // this returns.
        saveStatusPref(PREF_STATUS, newValue);
    }

    /**
     * Broadcasts an Intent with the path to the saved file, to indicate that it was
     * successfully saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        // LocalBroadcastManager matches every category of the intent, so receivers' filters must
        // include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts the Intent to receivers in this application.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Determines whether this service is currently in the process
     * of expanding the playlist.
     * @param base An Activity or Service instance that allows reading and writing the SharedPreferences.
     * @return true if status is {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isExpanding(ContextWrapper base) {
        return (readStatus(base) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether this service is currently in the process
     * of loading a playlist or even expanding a loaded or expanded one.
     * @param base An Activity or Service instance that allows reading and writing the SharedPreferences.
     * @return true if status is {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper base) {
        // This reads the persisted status, not the field, so it works without a running instance
        // of this service.
        PlaylistStatus status = readStatus(base);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Determines whether this service is currently in the process
     * of saving or expanding a playlist.
     * @param base An Activity or Service instance that allows reading and writing the SharedPreferences.
     * @return true if status is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isSavingOrExpanding(ContextWrapper base) {
        PlaylistStatus status = readStatus(base);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Puts the specified value for the name into the preferences.
     *
     * @param name The name of the preference.
     * @param val The PlaylistStatus value of the preference.
     */
    private void saveStatusPref(String name, PlaylistStatus val) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, val.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an Intent with the current status,
     * along with the current playlist filename or ID, if appropriate to the operation that failed.
     */
    private void broadcastError(String localFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the failing status before calling this, so the extra names the specific
        // error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (localFilename != null)
            intent.putExtra(EXTRA_FILENAME, localFilename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // Broadcasts the Intent to receivers in this application.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current static field value of the loaded or expanded playlist,
     * so that activities can reload it without having to deserialize or expand
     * it again.
     * @return The current playlist, or null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so they are valid only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, which leaves a write under
        // way to finish.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions contained within the Intent.
     * @param intent The Intent passed into {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and no status is written.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day are rejected as STALE.
                // createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_CACHE_AGE);

                // A null or empty file name is reported as ERROR_LOADING without touching storage.
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                    // Either an ACTION_CANCEL from onStartCommand or the loader's own cancelled
                    // state turns the result into CANCELLED_LOADING, even if a playlist was read.
                    if ((!cancelled) && (playlistFile == null || !playlistFile.isCancelled())) {
                        // The expander may remain from an earlier expand in this instance. If it
                        // was cancelled, the load is also reported as cancelled.
                        if ((expander == null) || !expander.isCancelled()) {
                            if (loaded != null) {

                                if (loaded != null) {

                                    // Let listeners know that the playlist has been loaded.
                                    Intent loadedIntent = new Intent();
                                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                    // Keep a static reference to the newly loaded playlist:
                                    currentPlaylist = loaded;

                                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                                    // This is sent after currentPlaylist is replaced, so receivers
                                    // calling getCurrentPlaylist get the new playlist.
                                    broadcastManager.sendBroadcast(loadedIntent);
                                }

                            } else {
                                // This covers NOT_FOUND, STALE and ERROR_LOADING. EXTRA_STATUS
                                // tells receivers which one applies.
                                Intent failedIntent = new Intent();
                                failedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                                failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                failedIntent.putExtra(EXTRA_STATUS, status.name());
                                failedIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastManager.sendBroadcast(failedIntent);
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy keeps the expansion on one playlist even if setCurrentPlaylist runs
                // meanwhile.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;

                    // Resource IDs of the string arrays used to expand the playlist:
                    int filesId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    int descrId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);

                    String localFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off. A missing file name with the flag set
                    // still calls savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(localFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    Resources resources;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null && (resources = getResources()) != null &&
                            (expander = new Playlist.PlaylistExpander(current.id, current.title)) != null) {

                        // Each ID must name a string-array resource. A missing extra gives 0, for
                        // which getStringArray throws Resources.NotFoundException, which is not
                        // caught here.
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descrId);
                        String[] types = resources.getStringArray(typesId);

                        expander.author = current.author;
                        expander.language = current.language;
                        expander.description = current.description;
                        expander.copyright = current.copyright;
                        Playlist.PlaylistExpander filledExpander = expander.expand(files, titles, descriptions, types);
                        expanded = filledExpander.build();
                    }
                    // Cancellation takes precedence over a successful build.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(current);
                        if (expanded != null) {
                            // Let listeners know that the playlist has been expanded.
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep a static reference to the newly expanded playlist:
                            currentPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            // This is sent after currentPlaylist is replaced, so receivers see the
                            // expanded playlist.
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpand)
                            savePlaylist(expanded, localFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whichever playlist was last loaded, expanded or set. A null playlist
                // or file name ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind queued work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag stays set for the rest of this instance's life.
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf() without a start ID stops the service even with intents still queued.
            // onDestroy then cancels the loader and expander.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
