/*
 * Background service that loads, expands and saves one shared playlist, handling queued intents
 * one at a time on the IntentService worker thread. Load reads a playlist file, checks its age and
 * hands the result to AudioService. Expand builds a new playlist from the current one plus four
 * string-array resources and can save it afterwards. Save writes the current playlist to a file.
 * Each step records a PlaylistStatus in a field and in private SharedPreferences, so the static
 * isLoading, isBusy and getStatus helpers can query progress from any context. Results go out as
 * local broadcasts, and a cancel intent acts at once in onStartCommand.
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
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio119321_PlaylistManager extends IntentService {

    /**
     * All action strings start with this prefix, and every broadcast action extends it with
     * "broadcast.", so getActionPrefix matches the broadcasts this service sends as well.
     */
    private static final String ACTION_PREFIX = "com.ElraRia.Audio119321.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the persisted status; setStatus writes it
     * and the static getStatus reads it, so both must use this same name.
     */
    private static final String PREFS_NAME = "com.ElraRia.Audio119321.PlaylistManager";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    // this action loads a playlist from a file
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    // this action expands the current playlist with the tracks listed in string-array resources
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Writes currentPlaylist to the file named by EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand as soon as it arrives; onHandleIntent ignores it when its queued
     * turn comes.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_PREFIX = "com.ElraRia.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the expand intent also carries a non-empty EXTRA_FILENAME, which names
     * the save target.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts, so receivers can tell
     * which failure happened.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and checked by onHandleIntent before expanding and after loading.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest status of this instance, mirrored into preferences by setStatus; broadcastError reads
     * it to report why a task ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by all service instances and callers: load and expand replace it before their success
     * broadcast, and expand and save use it as their input.
     */
    private static Playlist currentPlaylist;

    public Audio119321_PlaylistManager() {
        super("Audio119321_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file
     * with no age limit. If the service is already performing a task this
     * action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio119321_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist, whereas a load intent without this extra gets
        // the one-day default from onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or reports an error.
     * After a cancel the status stays LOADING; a loader error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            // FileNotFoundException is caught before the general IOException because it is a
            // subclass; this order maps a missing file to NOT_FOUND and any other read failure to
            // ERROR_LOADING.
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started, not from when reading finished.
                long now = System.currentTimeMillis();
                playlistFile.load(Audio119321_PlaylistManager.this, filename);
                if (! playlistFile.isCancelled() && ! playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // With maxAgeMillisecs 86400000 and a file stamped 90000000 ms ago, age
                    // exceeds the limit and the result is STALE with no playlist built; a
                    // timestamp later than now gives a negative age and is also stale, and a limit
                    // of 0 skips the check.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(Audio119321_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // sync playlist to AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // error
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING; with filename
        // "" the error broadcast still carries the empty filename extra.
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(Audio119321_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                // notify activity for playlist saved
                broadcastPlaylistSaved(filename);
                // Returning here keeps the ERROR_SAVING path below for invalid arguments and
                // IOException only.
                return;
            } catch (IOException e) {
                // error
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // notify activity for error
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists it, so callers of the static getStatus elsewhere
     * in the app see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private static final String STATUS = "STATUS";

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only to receivers registered in this app's process;
        // broadcastManager is set in onCreate, which runs before any intent is handled.
        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the task goes on
                // to its next step.
                editor.commit();
            }
        }
    }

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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here while SAVING does not; isBusy instead counts SAVING
     * and EXPANDING but not LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string must be an enum constant
     * name, which is what setStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus CLS_STATUS = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            return PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return CLS_STATUS;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // create broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a running or pending load is marked
        // cancelled; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            // cancel current task, except if we are saving a playlist
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoading reports true for the whole task.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means a one-day limit (86400000 ms = 24 h); createLoadIntent
                // sends 0, which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filename != null && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancellation flag wins over the load result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // report playlist cancelled
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // notify activity for loaded playlist
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before broadcasting, so a
                                // receiver calling getCurrentPlaylist gets the one just loaded.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // notify activity for not-loaded playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename is not attempted at all and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // report error
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared playlist set by an earlier load, expand or
                // setCurrentPlaylist; without one the task ends as ERROR_EXPANDING.
                Playlist rawPlaylist = currentPlaylist;
                if (rawPlaylist != null) {
                    String rawPlaylistId = rawPlaylist.id;
                    Playlist playlist = null;
                    // All four ids must name string-array resources; a missing extra gives 0,
                    // which is not a valid resource id, so getStringArray would throw
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding= ! "".equals(filename) &&
                            intent.getBooleanExtra(Audio119321_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point ends the task before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // report playlist cancelled
                        broadcastError(null, rawPlaylist.id);
                        return;
                    } else {
                        playlist = null;
                        Resources resources = rawPlaylist != null ? getResources() : null;
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
                            if (expander != null) {
                                String[] audioFiles = resources.getStringArray(filesResId);
                                String[] audioTitles = resources.getStringArray(titlesResId);
                                String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                                String[] audioTypes = resources.getStringArray(trackTypesResId);
                                // keep the paths of the raw playlist
                                expander.description = rawPlaylist.description;
                                expander.language = rawPlaylist.language;
                                expander.author = rawPlaylist.author;
                                expander.copyright = rawPlaylist.copyright;
                                playlist = expander
                                        .expand(audioFiles, audioTitles, audioDescriptions, audioTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during expansion overrides a built playlist, which is then neither
                    // stored nor saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // report playlist cancelled
                        broadcastError(null, rawPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // release previous instance
                            AudioService.onPlaylistExpanded(rawPlaylist);
                            // playlist expanded; notify activity for expanded playlist
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with loading, the shared playlist is replaced before the
                                // broadcast, and a requested save then writes this new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding) {
                                // save playlist
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // report error
                            broadcastError(null, rawPlaylistId);
                        }
                    }
                } else {
                    // no playlist passed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // report error
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set even for invalid arguments, so a failed save still passes through
                // SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // cancel requests are handled here, without waiting in the queue
            if (ACTION_CANCEL.equals(action)) {
                // cancel the running tasks
                cancelled = true;
                // Runs on the main thread while onHandleIntent may still be working; the loader is
                // stopped by setting its state directly.
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stop service
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
