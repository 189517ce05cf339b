/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the loaded playlist from string-array resources, and SAVE writes the loaded playlist to
 * a file. The current playlist is kept in a static field that LOAD and EXPAND replace and that
 * EXPAND and SAVE read, so a LOAD must succeed before the other two can do anything. Each step
 * records a PlaylistStatus both in a field and in SharedPreferences, so other components can query
 * progress through the static helpers without binding. Results go out as local broadcasts. CANCEL
 * is acted on in onStartCommand on the main thread, not in the worker queue.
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

public class Audio119313_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service. It stays null until a LOAD succeeds and is replaced
     * after each successful LOAD or EXPAND.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager localBroadcaster;

    private static final String PACKAGE_PREFIX = "com.ElraRia.Audio119313.PlaylistManager";
    private static final String ACTION_PREFIX = PACKAGE_PREFIX + ".action.";
    private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + ".broadcast.";
    /**
     * Extra keys use a shorter prefix than actions and broadcasts, so senders and receivers must
     * use the constants below rather than build keys from getIntentPrefix.
     */
    private static final String EXTRA_PREFIX = "com.ElraRia.PlaylistManager.extra.";
    private static final String PLAYLIST_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ERROR_ACTION = BROADCAST_PREFIX + "ERROR";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Includes the trailing dot, so it is a prefix of every action and broadcast name declared
     * here.
     */
    public static String getIntentPrefix() { return PACKAGE_PREFIX + "."; }

    static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Name of the private preferences file that holds only the persisted status, under
     * STATUS_PREF.
     */
    private static final String PREF_NAME = PACKAGE_PREFIX;

    static final String LOAD_ACTION = ACTION_PREFIX + "LOAD";
    static final String EXPAND_ACTION = ACTION_PREFIX + "EXPAND";
    static final String SAVE_ACTION = ACTION_PREFIX + "SAVE";
    static final String CANCEL_ACTION = ACTION_PREFIX + "CANCEL";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * read or write them while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent without the extra
     * gets a one-day limit in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent i = new Intent(LOAD_ACTION, null, context, Audio119313_PlaylistManager.class);
        i.putExtra(FILENAME_EXTRA, filename);
        i.putExtra(MAX_AGE_MILLISECS_EXTRA, (long) 0);
        return i;
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an I/O error, and sets
     * the matching status for each case except cancellation. With maxAgeMillisecs 86400000 and a
     * file stamped 90000000 ms before loading began, the age exceeds the limit and STALE is set. A
     * timestamp in the future gives a negative age, which also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        long currentDateTimeMillisecs;
        long ageMillisecs;
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the load
                // started.
                currentDateTimeMillisecs = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load returns without a status change here; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) return null;

                ageMillisecs = currentDateTimeMillisecs - loader.timestamp;

                if ((maxAgeMillisecs > 0)
                        && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService hears about the playlist before onHandleIntent stores it in the
                // static field and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored string always comes from an enum
     * name() in saveStatusPref, so valueOf can map it back. The value survives the service, so it
     * keeps the last status written until the next setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        SharedPreferences prefs;
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_PREF)) {

            playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio119313_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading as well as busy.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * IntentService needs this no-argument constructor so the system can create it. The name is
     * passed to the IntentService superclass.
     */
    public Audio119313_PlaylistManager() {
        super("Audio119313_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here because onCreate runs before any intent reaches onHandleIntent, which
        // broadcasts through it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the save loader, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // The IntentService calls this method from the default worker thread with
    // the intent that started the service. When this method returns, IntentService
    // stops the service, as appropriate.
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;

        String action = intent.getAction();

        if (LOAD_ACTION.equals(action)) {
            Playlist loadedPlaylist;

            // LOADING is stored before the filename is checked, so isLoading reports true from the
            // start.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(FILENAME_EXTRA);

            long maxAgeMillisecs = intent
                    .getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);

            // With a null filename, the error broadcast carries no filename extra.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

            // The check runs after loading, so a playlist that did load is thrown away if a cancel
            // arrived meanwhile. The expander field may remain from an earlier EXPAND in this
            // instance, and its cancelled state counts too.
            if (cancelled
                    || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loadedPlaylist != null) {

                if (loadedPlaylist != null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    setLoadedPlaylist(loadedPlaylist);

                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);

                    localBroadcaster.sendBroadcast(broadcastIntent);
                }

                return;
            }

            // No playlist was loaded: report it together with the current status.

            Intent broadcastIntent = new Intent();

            // The status extra tells receivers why nothing loaded, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastIntent.putExtra(STATUS_EXTRA, status.name());
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);

            localBroadcaster.sendBroadcast(broadcastIntent);

            return;
        }

        if (EXPAND_ACTION.equals(action)) {
            Playlist inputPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId = null;

            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND works only on a playlist that an earlier LOAD stored.
            inputPlaylist = getLoadedPlaylist();

            if (inputPlaylist != null) {
                playlistId = inputPlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // All four resource ids must be supplied. With the default 0, getStringArray throws
            // Resources.NotFoundException.
            int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            int descriptionsResId = intent
                    .getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            int trackTypesResId = intent
                    .getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

            String outputFilename = intent.getStringExtra(FILENAME_EXTRA);
            // Saving needs the flag to be true and a filename that is not empty. A null filename
            // passes this test, but savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpand = !"".equals(outputFilename)
                    && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,
                    false);

            // Once set by a CANCEL, cancelled stays true for this instance, so later EXPAND
            // intents it handles also end here.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylist.id);
                return;
            } else if (inputPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                    if (expander != null) {

                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Metadata is copied onto the expander before expand so that the built
                        // playlist keeps it.
                        expander.description = inputPlaylist.description;
                        expander.language = inputPlaylist.language;
                        expander.author = inputPlaylist.author;
                        expander.copyright = inputPlaylist.copyright;

                        expandedPlaylist = expander.expand(files, titles, descriptions,
                                trackTypes).build();
                    }
                }
            }

            // expander.cancel() can be called from onStartCommand or onDestroy while expand is
            // running.
            if ((expander != null) && expander.isCancelled()) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {

                setStatus(PlaylistStatus.EXPANDED);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // AudioService receives the input playlist, before the static field is replaced by the
            // expanded one.
            AudioService.onPlaylistExpanded(inputPlaylist);

            if (expandedPlaylist != null) {
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // A later SAVE will write this expanded playlist.
                setLoadedPlaylist(expandedPlaylist);

                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);

                localBroadcaster.sendBroadcast(broadcastIntent);
            }

            if (saveAfterExpand) {
                // Saving comes after the expanded broadcast, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                savePlaylist(expandedPlaylist, outputFilename);
            }

            return;
        }

        if (SAVE_ACTION.equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            // A null playlist, when nothing has been loaded yet, makes savePlaylist report
            // ERROR_SAVING.
            Playlist playlist = getLoadedPlaylist();
            String filename = intent.getStringExtra(FILENAME_EXTRA);

            savePlaylist(playlist, filename);

            return;
        }

        // CANCEL has already been handled in onStartCommand. It reaches here only after the queued
        // intents ahead of it.
        if (CANCEL_ACTION.equals(action)) return;
    }

    /**
     * Wraps the playlist in a new loader and keeps it in the loader field while the file is
     * written. onDestroy skips cancelling it because the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action;

        if (intent == null) return super.onStartCommand(intent, flags, startId);

        action = intent.getAction();

        if (CANCEL_ACTION.equals(action)) {
            cancelled = true;

            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();

            // stopSelf leads to onDestroy, which also cancels any pending or running loader or
            // expander.
            stopSelf();
        }

        // Passing the intent on queues it for onHandleIntent, including CANCEL intents.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field feeds the status extra of broadcasts, and the preference is what the static query
     * helpers read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS_PREF, status);
    }

    /**
     * The status extra is always set. Filename and playlist id are added only when they are not
     * null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);

        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {

        SharedPreferences prefs;
        android.content.SharedPreferences.Editor prefsEditor;

        prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (prefs == null) return;

        prefsEditor = prefs.edit();

        if (prefsEditor == null) return;

        prefsEditor.putString(key, value.name());

        // commit writes synchronously on the worker thread, so readStatus sees the new value once
        // this returns.
        prefsEditor.commit();
    }
}
