/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread. It stores each step's status in a private preference file and reports outcomes through
 * local broadcasts. onHandleIntent dispatches by action. LOAD reads a file through a
 * PlaylistLoader and keeps a fresh result in the static currentPlaylist. EXPAND builds a new
 * playlist from four string-array resources with a PlaylistExpander and may then save it. SAVE
 * writes currentPlaylist. CANCEL is handled in onStartCommand on the main thread, which sets the
 * volatile fields that the worker checks after its long steps.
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

/**
 * Background service for managing the playlist in a thread. Launch this
 * service with one of the Intents made by the static methods of this class.
 */
public class Audio119434_PlaylistManager extends IntentService {
    
    /**
     * Holds the last value passed to setStatus. It is volatile because the worker thread writes it
     * while onDestroy reads it on the main thread. Error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Only CANCEL in onStartCommand sets this, and nothing shown clears it. For the life of this
     * instance, every later LOAD ends as CANCELLED_LOADING, and every later EXPAND with a current
     * playlist ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    
    /**
     * Set in onCreate. Every broadcast goes through it, so results reach only receivers registered
     * in this app's process.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * The expander from the latest EXPAND, kept in a field so onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    
    /**
     * Each load or save replaces this loader. onDestroy cancels it only when the status is not
     * SAVING.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    
    /**
     * Static so it outlives this service instance. LOAD sets it, EXPAND replaces it, and SAVE and
     * EXPAND read it.
     */
    private static Playlist currentPlaylist;
    
    /** If the playlist file is no older than this number of milliseconds,
     * then it is considered up to date. */
    public static final long maxFreshnessAge = 86400000L;
    
    /**
     * Holds "com.ElraRia.Audio119434.PlaylistManager.", the base of the action and broadcast
     * names.
     */
    private static String keyPrefix;
    
    static {
        // This block runs before the ACTION_ and BROADCAST_ initializers below it because Java
        // runs static initializers in text order. Moved below them, those names would begin with
        // "null".
        keyPrefix = "com.ElraRia" + "."
                + "Audio119434" + "."
                + "PlaylistManager" + ".";
    }
    
    public Audio119434_PlaylistManager() {
        // Names the IntentService worker thread.
        super("Audio119434" + "_" + "PlaylistManager");
    }
    
    /**
     * Builds a LOAD intent with max age 0, so loadPlaylist accepts the file however old its
     * timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio119434_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An absent extra would fall back to maxFreshnessAge in onHandleIntent; 0 turns the age
        // check off instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the file is stale, missing or unreadable, or when open reports cancelled
     * or failed. A reported failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fn, long maxAgeMs) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();
        try {
            if (playlistFile != null) {
                boolean downloading;
                // The time is read before the load starts, so the file's age is measured from the
                // start of the request.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fn);
                // True when the loader reports cancelled or failed. Only a failure sets
                // ERROR_LOADING. A cancel leaves the status at LOADING for onHandleIntent to turn
                // into CANCELLED_LOADING.
                downloading = playlistFile.isCancelled() || playlistFile.hasFailed();
                if (!downloading) {
                    long diff = now - playlistFile.timestamp;
                    // With maxAgeMs 86400000 and a timestamp 1000 ms before now, diff is 1000 and
                    // the file is accepted. A timestamp after now gives a negative diff and STALE.
                    // Any maxAgeMs of 0 or below skips the test.
                    if (maxAgeMs <= 0 || (diff >= 0 && diff <= maxAgeMs)) {
                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch sits before the IOException catch because FileNotFoundException is its
            // subclass, and the reverse order would not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }
    
    /**
     * Reads the same preference file that saveStatus writes. Other components can check progress
     * without binding, and they get UNKNOWN when no status has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "com.ElraRia.Audio119434.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(KEY_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name.
                result = PlaylistStatus.valueOf(sp.getString(
                        KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    
    public static String getKeyPrefix() {
        return keyPrefix;
    }
    
    /**
     * The next SAVE or EXPAND works from the playlist set here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * @param playlist The playlist to save
     * @param filename The file in which to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename ends as ERROR_SAVING. With a null
        // filename, the error broadcast has no filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces playlistFile, so while the status is SAVING, onDestroy leaves this loader
        // alone.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * The field and the preference must change together. Broadcasts read the field, while
     * readStatus and the is- methods read only the preference.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // The write uses commit, which is synchronous, so other components see the new status as
        // soon as this returns.
        saveStatus(KEY_STATUS, newStatus);
    }
    
    /**
     * Broadcast completion of saving a playlist.
     * 
     * @param filename The file in which the playlist was saved
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent); 
    }
    
    /**
     * Save the status of the playlist manager into a preference.
     * 
     * @param key The key in which to store the status
     * @param value The value to store
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // This file name must match the one in readStatus, or the static readers would always see
        // UNKNOWN.
        SharedPreferences sp = getSharedPreferences(
                "com.ElraRia.Audio119434.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) { 
                e.putString(key, value.name());
                e.commit();
            }
        }
    }
    
    /**
     * Broadcast a failure.
     * Status will be the current status field.
     * 
     * @param filename The file of the playlist, or null
     * @param playlistId The ID of the playlist (not the filename)
     */
    private void broadcastError(String filename, String playlistId) {
        // Sends the current status field, so each caller sets the error status first.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent); 
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Like the other static readers, this depends only on the stored preference, not on any
     * running instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Whether the playlist is in the process of loading.
     * 
     * @param contextWrapper The calling object
     * @return True if its loader or expander has not finished yet
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        // Nothing shown resets the stored value when the service starts. A LOADING or EXPANDING
        // written before the service stopped still counts as loading.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Whether the playlist is busy expanding or saving.
     * 
     * @param contextWrapper The calling object
     * @return True if its expander or saver is busy
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast needs this. IntentService calls onCreate before it delivers any intent
        // to onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // During a save the loader is not marked cancelled, so an in-progress write can finish.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is stopped through cancel(), while the loader is stopped by setting its
        // state field directly.
        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored without any status change.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename check, so isLoading reports true for the whole
            // request.
            setStatus(PlaylistStatus.LOADING);
            String fn = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the default of 86400000 ms (24 hours) applies.
            // createLoadIntent always sends 0.
            long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    maxFreshnessAge);
            if (fn == null || "".equals(fn)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fn, null);
                return;
            }
            Playlist playlist = loadPlaylist(fn, maxAgeMs);
            // This check comes after loadPlaylist returns, so a cancel that arrives mid-load wins.
            // Any playlist already read is dropped, and currentPlaylist keeps its old value.
            if (cancelled || playlistFile != null && playlistFile.isCancelled()
                    || playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fn, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on success, so a stale, missing or failed file
                    // leaves the previous playlist in place.
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, fn);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                    broadcaster.sendBroadcast(playlistLoadedIntent); 
                }
            } else {
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND or ERROR_LOADING.
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fn);
                broadcaster.sendBroadcast(playlistNotLoadedIntent); 
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works from currentPlaylist, so a successful LOAD or setCurrentPlaylist must
            // come first; otherwise it ends as ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = playlist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Each ID must name a string-array resource. getStringArray throws
            // Resources.NotFoundException for an ID that names none, such as the default 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs a non-empty filename and a true flag. A null filename passes this test,
            // and savePlaylist later rejects it with ERROR_SAVING.
            boolean saveIt = "".equals(filename) ? false : intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false);
            // Checked before any resources are read, so a cancel that arrived earlier skips the
            // work.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expandedPlaylist = null;
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                String[] entries;
                String[] titles;
                String[] descriptions;
                String[] types;
                expandedPlaylist = null;
                if (resources != null) {
                    // Stored in the field before the tracks are added, so a CANCEL handled on the
                    // main thread can reach it while expand runs.
                    playlistBuilder = new Playlist.PlaylistExpander(playlistId,
                            playlist.title);
                    if (playlistBuilder != null) {
                        entries = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(
                            descriptionsResId);
                        types = resources.getStringArray(trackTypesResId);
                        // The playlist id and title go to the constructor. These four fields are
                        // copied from the source playlist.
                        playlistBuilder.description = playlist.description;
                        playlistBuilder.language = playlist.language;
                        playlistBuilder.author = playlist.author;
                        playlistBuilder.copyright = playlist.copyright;
                        // Runs on the worker thread. A CANCEL handled during this call reaches
                        // playlistBuilder through the field.
                        expandedPlaylist = playlistBuilder.expand(entries,
                                titles, descriptions, types).build();
                    }
                }
            } else {
                expandedPlaylist = null;
            }
            // The cancel check comes before the success branch, so a cancel wins even when build
            // returned a playlist.
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist get the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);
                    broadcaster.sendBroadcast(playlistExpandedIntent); 
                }
                // Saving runs after the expanded broadcast, so the status moves from EXPANDED to
                // SAVING, then to SAVED or ERROR_SAVING.
                if (saveIt) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist is null or the
            // filename is empty.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when each intent arrives, before it is queued. This is the only
        // place a cancel can reach a worker that is already running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stopping leads to onDestroy, which also cancels a pending or running expander.
                stopSelf();
            }
        }
        // The CANCEL intent still goes to the queue, where onHandleIntent takes no action on it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * These names are built at class init from keyPrefix, e.g.
     * "com.ElraRia.Audio119434.PlaylistManager.action.LOAD".
     */
    public static final String ACTION_LOAD
            = keyPrefix + "action.LOAD";
    
    public static final String ACTION_EXPAND
            = keyPrefix + "action.EXPAND";
    
    public static final String ACTION_SAVE
            = keyPrefix + "action.SAVE";
    
    public static final String ACTION_CANCEL
            = keyPrefix + "action.CANCEL";
    
    /**
     * The extra names use a fixed prefix, not keyPrefix, so they lack the Audio119434 segment.
     */
    public static final String EXTRA_FILENAME
            = "com.ElraRia.PlaylistManager.extra.FILENAME";
    
    public static final String EXTRA_FILES_RES_ID
            = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID
            = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_PLAYLIST_ID
            = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * An in-progress, cancelled or error state.
     */
    public static final String EXTRA_STATUS
            = "com.ElraRia.PlaylistManager.extra.STATUS";
    
    /**
     * The preference key under which saveStatus stores the status name and readStatus reads it.
     */
    public static final String KEY_STATUS = "STATUS";
    
    
    /**
     * Base of every broadcast action this service sends, so receivers filter on these full names.
     */
    public static final String BROADCAST_PREFIX = keyPrefix + "broadcast.";
    
    /** An error ocurred. Action == BROADCAST_PREFIX + "ERROR".
     * Key EXTRA_STATUS status indicates what had errored. */
    public static final String ACTION_ERROR = BROADCAST_PREFIX
            + "ERROR";
    /** A playlist document has been loaded. Action == BROADCAST_PREFIX
     * + "PLAYLIST_LOADED". */
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";
    /** A playlist document has NOT been loaded. Action == BROADCAST_PREFIX
     * + "PLAYLIST_NOT_LOADED". */
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    /** A playlist file has been saved. Action == BROADCAST_PREFIX + "PLAYLIST_SAVED". */
    public static final String ACTION_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";
    /** A playlist has been expanded. Action == BROADCAST_PREFIX
     * + "PLAYLIST_EXPANDED". */
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";
}
