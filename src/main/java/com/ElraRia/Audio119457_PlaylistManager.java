/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, and records
 * progress as a PlaylistStatus in a field and in private SharedPreferences. Each outcome is
 * reported as a local broadcast. onHandleIntent picks the task from the intent action: load reads
 * a file through a Playlist.PlaylistLoader and checks its age, expand builds a larger playlist
 * from four string-array resources on top of the static loadedPlaylist, and save writes
 * loadedPlaylist to a file. A successful load or expand replaces loadedPlaylist, so expand and
 * save rely on an earlier load or on setLoadedPlaylist. Cancel requests are acted on in
 * onStartCommand, which flags the current loader and expander so the worker's later checks report
 * a cancelled status.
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

/**
 * Maintenance tasks for playlists as IntentService requests.
 */
public class Audio119457_PlaylistManager extends IntentService {

    // The main task types for this service:
    private static final String ACTION_LOAD = "com.ElraRia.Audio119457.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ElraRia.Audio119457.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ElraRia.Audio119457.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ElraRia.Audio119457.PlaylistManager.action.CANCEL";

    /**
     * Prefix for the broadcast action names, also handed out by getPackagePrefix.
     */
    private static final String PACKAGE_PREFIX =
            "com.ElraRia.Audio119457.PlaylistManager.";
    // The extras use a prefix without the "Audio119457" part:
    private static final String EXTRA_PREFIX =
            "com.ElraRia.PlaylistManager.";

    // Broadcast actions sent to listeners:
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * An error broadcast carries the current status name under EXTRA_PARAM_STATUS, plus the
     * filename and playlist id only when they are non-null.
     */
    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR"; // status code of last action
    // Constants defining the "extras" we pass to action intent builders:
    public static final String EXTRA_PARAM_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Read as a long; a value of 0 or less turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PARAM_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Each resource id extra defaults to 0 when absent, and that value is passed unchanged to
     * Resources.getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // Constant defining the status SharedPreferences:
    private static final String PREFERENCES_NAME = "com.ElraRia.Audio119457.PlaylistManager";
    /**
     * Holds the enum name of the last status; readStatus turns it back into a PlaylistStatus with
     * valueOf.
     */
    private static final String KEY_STATUS = "STATUS";

    // Default value for loading (one day):
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Internal state vars:
    private volatile Playlist.PlaylistLoader persister;
    /**
     * Kept in fields so onDestroy and onStartCommand, on the main thread, can reach the loader and
     * expander that the worker thread is using.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by onStartCommand on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

	/**
	 * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared across service instances and the static accessors; replaced by a
     * successful load or expand and by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Assigned in onCreate; every broadcast goes through it, so listeners must register with the
     * same local manager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Creates the service with a named worker thread.
     */
    public Audio119457_PlaylistManager() {
        // The name given to the worker thread.
        super("Audio119457_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check, so any readable file is accepted; the one-day
     * default applies only when the extra is missing entirely.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio119457_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        loadIntent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null unless the file was read. The status then gives the reason: STALE, NOT_FOUND or
     * ERROR_LOADING, or it stays LOADING when the loader was cancelled. This
     * loader also replaces the persister field, so onDestroy and CANCEL act on it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A fresh loader per call; storing it in the field lets a cancel request or onDestroy flag
        // this particular load.
        persister = new Playlist.PlaylistLoader();
        if (null == persister)
            return playlist;
        try {
            boolean canRead = true;
            // The reference time is taken before load, so the age is measured from when the
            // request started.
            long now = System.currentTimeMillis();
            persister.load(this, filename);
            // A loader that was cancelled or could not read the header is not read, and the
            // result stays null.
            if (persister.isCancelled() || persister.hasFailed()) {
                canRead = false;
                if (persister.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                // Check file age:
                long ageMillis = now - persister.timestamp;
                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the
                // age exceeds the limit and the file is STALE. A timestamp in the future gives a
                // negative age and is also STALE.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    canRead = false;
                    setStatus(PlaylistStatus.STALE);
                }
            }
            if (canRead) {
                // Read the persistence file:
                playlist = persister.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent sends its loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // give NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written. valueOf throws IllegalArgumentException if
     * the stored name matches no enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (null != preferences && preferences.contains(KEY_STATUS))
            result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Lets other code supply the playlist that later expand and save requests work on, without a
     * load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast; a null filename is simply left out of that broadcast.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces persister with a loader wrapping the playlist; onDestroy leaves it alone
            // while the status is SAVING.
            persister = new Playlist.PlaylistLoader(playlist);
            if (null == persister)
                return;
            try {
                persister.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return; // success!
            } catch (IOException e) {
                e.printStackTrace(); // then pass it on to our listeners
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before the preference, and broadcastError reads the field, so callers set
     * the status first and broadcast after.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so when it returns readStatus in another context already sees
     * the new value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (null != filename)
            broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        if (null != playlistId)
            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Busy means saving or expanding; a plain LOADING status is not busy.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any request is handled, since every broadcast path uses
        // broadcastManager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted; only a loader still pending or running during a
        // non-saving task is flagged cancelled.
        if (status != PlaylistStatus.SAVING && persister != null &&
                (persister.isPending() || persister.isRunning()))
            // Cancel this worker thread!
            persister.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            // Cancel this worker thread!
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles these actions in the provided background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before anything else, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Falls back to one day when the extra is missing.
                long maxAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Try to load the playlist from the file:
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of three signals counts: the service flag, the loader's own state, or an
                // expander left cancelled by an earlier expand request.
                if (cancelled || (persister != null && persister.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // This has been cancelled, so send error:
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (null != playlist) {
                    // Playlist loaded successfully!
                    // Wrap up by notifying listeners:
                    if (null != playlist) {
                        // Tell listeners the loaded access object:
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before sending, so a receiver calling getLoadedPlaylist sees
                        // the new playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Finished with load task!
                }
                else {
                    // Broadcast that the playlist couldn't be loaded:
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // At this point the status tells why: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } // END Load
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the last loaded, expanded or set playlist; null
                // when none exists.
                Playlist base = loadedPlaylist;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                Playlist expandedPlaylist = null;
                String filename = null;
                boolean saveAfterExpanding = false;

                if (null == base) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = base.id;

                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Example: a filename of "" gives false whatever the flag says. A null filename
                // passes this test, and savePlaylist later reports ERROR_SAVING for it.
                saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Checked before reading the resource arrays, so a cancel that arrived earlier
                // avoids the expansion work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, base.id);
                    return;
                } else if (base != null) {
                    Resources resources = getResources();
                    if (null != resources) {
                        // The expander starts from the base playlist's id and title and copies its
                        // descriptive fields before adding the tracks from the four arrays.
                        expander = new Playlist.PlaylistExpander(base.id, base.title);
                        if (null != expander) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] tracktypes = resources.getStringArray(trackTypesResId);
                            expander.description = base.description;
                            expander.language = base.language;
                            expander.author = base.author;
                            expander.copyright = base.copyright;
                            expandedPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
                        }
                    }
                }
                // A cancel that lands during expand wins even if build still returned a playlist.
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (null != expandedPlaylist) {
                    // Success!
                    // Notify the AudioService:
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(base); // we pass the base playlist, NOT the expanded one
                    // Tell listeners the newly expanded playlist:
                    if (null != expandedPlaylist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Later SAVE requests and getLoadedPlaylist now see the expanded playlist.
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // savePlaylist moves the status on to SAVED or ERROR_SAVING, replacing
                    // EXPANDED.
                    if (saveAfterExpanding)
                        // Save the expanded access object:
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } // END Expand
            else if (ACTION_SAVE.equals(action)) {
                // Set here as well so the status is SAVING even when savePlaylist rejects its
                // arguments and goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                savePlaylist(playlist, filename);
            } // END Save
            else if (ACTION_CANCEL.equals(action)) {
                // All cancel work happens in onStartCommand; by the time the queued intent reaches
                // the worker nothing is left to do.
                ;
            } // END Cancel
        } // END Non null intent
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can
        // reach a loader or expander the worker is still busy with instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true; // this cancels any pending thread
            if (null != persister)
                // Cancel this worker thread ASAP!
                persister.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (null != expander)
                // Cancel this worker thread ASAP!
                expander.cancel();
            // Stopping leads to onDestroy, which cancels again any loader or expander still
            // pending or running.
            stopSelf();
        }
        // The cancel intent is still handed to the superclass, which queues it for the empty
        // CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
