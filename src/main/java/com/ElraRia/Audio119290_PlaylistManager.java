/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on as soon as they arrive in onStartCommand. Each step records a
 * PlaylistStatus both in a field and in a private preferences file, so the static isExpanding,
 * isLoadingOrExpanding and isSavingOrExpanding checks can read progress from any context. Results
 * go out as local broadcasts (loaded, not loaded, expanded, saved, error) carrying the file name,
 * the playlist id or the status name. A successful load or expand stores its playlist in a static
 * field that later expand and save requests read, so those requests need an earlier load or a
 * setCurrentPlaylist call; without one, expand reports ERROR_EXPANDING and save reports
 * ERROR_SAVING.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * clients can request loading a new playlist, or cancel loading or expanding, etc.
 * Clients should register themselves for the appropriate broadcasts.
 */
public class Audio119290_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate; every result broadcast goes through it, so only receivers registered
     * with LocalBroadcastManager in this process get them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by each load and each save. It is volatile because onStartCommand, on the main
     * thread, sets its state to CANCELLED while the worker thread may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request. Nothing here clears it, so once set it stays true for the life of
     * this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Action and broadcast names are built on this prefix. Extra keys and the preferences file
     * name use their own fixed strings.
     */
    public static String getActionPrefix() {
        return "com.ElraRia.Audio119290.PlaylistManager.";
    }

    static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";

    static final String EXTRA_FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Name of the private SharedPreferences file that holds the last status under the key STATUS.
     */
    static final String PERSIST_STATUS_FILE_NAME = "com.ElraRia.Audio119290.PlaylistManager";
    static final String PERSIST_STATUS_ITEM_NAME = "STATUS";
    static final String PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";

    static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
    static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
    static final String EXTRA_FILES_RES_ID = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";
    static final String EXTRA_STATUS = "com.ElraRia.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";

    // default maximum age of a stored playlist: one day
    static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty. The static accessors below read and replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Builds an explicit intent; passing it to startService queues a load of the named file.
     * Intents that leave out the age extra get the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio119290_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 turns the age check off
        return result;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when opening it was cancelled
     * or failed. A failure sets ERROR_LOADING. In the cancelled case no status is set here, so the
     * caller's LOADING remains.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // first see if the stored playlist is older than allowed
                long now = System.currentTimeMillis();
                // The loader reports cancellation or failure through its own state instead of
                // throwing. Only a missing file or an I/O error reach the catch blocks below.
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // a playlist older than allowed is not loaded
                    long ageMillisecs = now - loader.timestamp;
                    // Example: with maxAgeMillisecs = 86,400,000 and a file saved 90,000,000 ms
                    // ago, the age exceeds the limit, so the result is STALE. A negative age,
                    // meaning a timestamp later than now, is also treated as STALE. A limit of 0
                    // or less skips the check.
                    if (maxAgeMillisecs > 0 &&                (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new content before onHandleIntent sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result); // tell audio service initial content is loaded
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }
            catch (FileNotFoundException ex) {
                // A missing file gets its own status instead of ERROR_LOADING, so a
                // PLAYLIST_NOT_LOADED receiver can tell the two cases apart through EXTRA_STATUS.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return result;
    }

    /**
     * Reads the status last written by setStatus and returns UNKNOWN if none has been stored yet.
     * valueOf needs the stored string to name a PlaylistStatus constant, and persistStatus only
     * writes such names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PERSIST_STATUS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PERSIST_STATUS_ITEM_NAME)) {
                result = PlaylistStatus.valueOf(prefs.getString(PERSIST_STATUS_ITEM_NAME, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
     * broadcast. Otherwise a new loader wraps the playlist and writes it, and the loader field is
     * replaced so a cancel arriving during the save reaches that loader.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on invalid input or after an IOException. The error broadcast carries
        // ERROR_SAVING as its status.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is set first so that broadcasts reading status see the new value. The persisted
     * copy serves the static status queries.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        persistStatus(PERSIST_STATUS_ITEM_NAME, newStatus);
    }

    private void persistStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PERSIST_STATUS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS is taken from the status field, so each caller sets the failure status before
     * calling this. Null names and ids are left out of the intent instead of being sent as null
     * extras.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * These three checks read only the persisted status, so they work without a running service.
     * They report the last recorded step even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio119290_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio119290_PlaylistManager");
    }

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so every broadcast made later has a
        // manager to use.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here, on the main thread, because the worker thread may be busy with a long
            // load or expand. The flags tell that work to stop. stopSelf then leads to onDestroy,
            // which cancels whatever is still pending or running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The super call also queues this intent, including a cancel. onHandleIntent has no branch
        // for ACTION_CANCEL, so a queued cancel does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles intents.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The action checks below are separate if statements, but each intent carries one action,
        // so at most one branch runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the file name is checked, so isLoadingOrExpanding
                // returns true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,MAX_AGE_MILLISECS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns. A set flag on the
                    // service, the loader or the expander replaces whatever status loadPlaylist
                    // recorded with CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist changes only on a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is the one loadPlaylist set, for example STALE or
                            // NOT_FOUND, so receivers can tell why nothing was loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    // Each id defaults to 0 when the extra is absent, so callers pass all four
                    // string-array resource ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAfterExpandingFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a file name that is not empty. A missing name
                    // still passes this check, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(saveAfterExpandingFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    // A cancel that arrived before this request started stops it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        if (source != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                                if (expander != null) {
                                    String[] fileNames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                                    // the expander takes over these settings of the current playlist
                                    expander.description = source.description;
                                    expander.language = source.language;
                                    expander.author = source.author;
                                    expander.copyright = source.copyright;
                                    // expand receives the four arrays read from resources, and
                                    // build produces the new playlist that replaces the current
                                    // one.
                                    playlist = expander.expand(fileNames, titles, descriptions, trackTypeNames).build();
                                }
                            }
                        }
                    }
                    // A cancel that arrived during expand wins over any result, and the error
                    // broadcast uses the id captured before expanding.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is passed the source playlist, and this happens before
                            // currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(source);

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs on this same worker thread after the EXPANDED
                            // broadcast. It moves the status to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, saveAfterExpandingFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a file name
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its input is valid. With a null playlist or
                // name, this status is replaced by ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A loader that is still saving is left alone, so stopping the service does not cancel a
        // save in progress. A pending or running load or expand is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }
}
