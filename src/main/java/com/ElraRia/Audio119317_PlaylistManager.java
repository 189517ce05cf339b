/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each result as a local broadcast whose action starts with ACTION_PREFIX. Every step goes
 * through setStatus, which keeps the status in a volatile field and also commits it to private
 * preferences, so the static isLoading, isExpanding and isSaving queries can read it from any
 * context. The static currentPlaylist links the steps: a successful load or expand replaces it,
 * and expand and save read it. Cancel intents are acted on in onStartCommand before they are
 * queued, flagging the running loader or expander so the worker thread sees the cancellation.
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

public class Audio119317_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds the status under the STATUS key; it outlives this service
     * instance, so a later caller can still read the last status.
     */
    private static final String PREFERENCES_NAME = "com.ElraRia.Audio119317.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Used when a load intent has no max-age extra; 86400000 ms is 24 hours, and an older playlist
     * ends up STALE.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private static final String ACTION_PREFIX = "com.ElraRia.Audio119317.PlaylistManager.";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use this prefix while actions use ACTION_PREFIX, so a receiver must read extras
     * with these exact keys.
     */
    private static final String STRING_INNER_CLASS_PREFIX = "com.ElraRia.PlaylistManager.";
    private static final String EXTRA_STATUS = STRING_INNER_CLASS_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = STRING_INNER_CLASS_PREFIX + "extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = STRING_INNER_CLASS_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = STRING_INNER_CLASS_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = STRING_INNER_CLASS_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = STRING_INNER_CLASS_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = STRING_INNER_CLASS_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = STRING_INNER_CLASS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = STRING_INNER_CLASS_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
     * setCurrentPlaylist; a successful load or expand on the worker thread replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are written on the worker thread and read from onStartCommand and
     * onDestroy, which run on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand; onHandleIntent checks it after a load and
     * before an expand.
     */
    private volatile boolean cancelled;

    public Audio119317_PlaylistManager() {
        super("Audio119317_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Updates the in-memory copy that broadcastError sends and the persisted copy that readStatus
     * returns, in that order.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * commit writes synchronously, so the new status is stored before the caller sends its next
     * broadcast.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when no status has been saved; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * A null playlist or a null or empty path fails at once with ERROR_SAVING; otherwise the
     * status goes SAVING, then SAVED, or ERROR_SAVING if the save throws IOException. The error
     * broadcast from here never carries a playlist id.
     */
    private void savePlaylist(Playlist playlist, String path) {
        if (playlist == null || path == null || "".equals(path)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onStartCommand or onDestroy can reach the loader while the save
            // runs.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, path);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(path);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(path, null);
                }
            }
        }
    }

    /**
     * Sends the current status field, so each caller sets the status first; a null path or id
     * leaves that extra out of the intent.
     */
    private void broadcastError(String path, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (path != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, path);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING makes isLoading, isExpanding and isSaving all return true, while SAVING on its own
     * makes only this query true.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the playlist is
     * young enough; otherwise it returns null with the status at STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled load leaves the status at LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String path, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long tm = System.currentTimeMillis();
                loader.load(this, path);
                if (! (loader.isCancelled() || loader.hasFailed())) {
                    // With the 86400000 ms default and a timestamp two hours before tm, age is
                    // 7200000, inside the range, so the playlist is FRESH; a timestamp later than
                    // tm gives a negative age and STALE.
                    long age = tm - loader.timestamp;
                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone so the save can finish; a running or
        // pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

    /**
     * Runs on the worker thread one intent at a time, so a LOAD, EXPAND and SAVE in one service
     * instance never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String path = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always passes 0 here, so the 24-hour default applies only to
                // intents built elsewhere.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (path == null || "".equals(path)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                } else {
                    Playlist playlist = loadPlaylist(path, maxAge);
                    // A cancel that arrives during loading is reported here even if the load
                    // itself finished; the check also covers an expander kept from an earlier
                    // expand.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    } else {
                        if (playlist == null) {
                            // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, path);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast goes out, so a
                                // receiver calling getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, path);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // sourcePlaylist keeps the unexpanded playlist, which is what
                // AudioService.onPlaylistExpanded receives later.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = sourcePlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    Resources allResources = getResources();
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes the empty-string test; with the
                    // flag set, savePlaylist then gets a null path and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!("".equals(filename))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancellation is checked once before expanding; cancelled this early, nothing
                    // is built and the method returns.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist == null) {
                        playlist = null;

                    } else if (allResources == null) {
                        playlist = null;
                    } else {
                        // Stored in the field before expanding so a cancel from onStartCommand or
                        // onDestroy can stop it mid-expand.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander == null) {
                            playlist = null;
                        } else {
                            // The four arrays come from resource ids passed in the intent and go
                            // to expand in this same order.
                            String[] paths = allResources.getStringArray(filesResId);
                            String[] titles = allResources.getStringArray(titlesResId);
                            String[] descriptions = allResources.getStringArray(descriptionsResId);
                            String[] trackTypes = allResources.getStringArray(trackTypesResId);

                            Playlist.PlaylistExpander expander = this.expander;

                            // Metadata that the expander constructor does not take is copied over
                            // from the source playlist.
                            expander.description = playlist.description;
                            expander.language = playlist.language;
                            expander.author = playlist.author;
                            expander.copyright = playlist.copyright;

                            playlist = expander.expand(paths, titles, descriptions, trackTypes).build();
                        }
                    }

                    // This reads the field. An expander cancelled during expand is reported as
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // AudioService is told about the source playlist first; currentPlaylist
                        // then becomes the expanded one before the broadcast, and any save runs
                        // last.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; it is null unless a load, an expand or
                // setCurrentPlaylist has stored one, and null gives ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
     * expander while an earlier intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, after which onDestroy cancels any expander that is
                // still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A max age of 0 makes loadPlaylist accept the playlist whatever its age, so a load started
     * this way never ends STALE.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio119317_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
