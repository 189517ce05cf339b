/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and discards it as stale when a positive maximum age is exceeded. A
 * fresh result goes to AudioService and into a static slot, which later expand and save requests
 * work on. An expand builds a new playlist from four string-array resources with
 * Playlist.PlaylistExpander, and can save it right after. Each step records a PlaylistStatus both
 * in a field and in SharedPreferences, so the static isLoading, isExpanding and isSaving checks
 * can read it without a service instance. Cancel requests are caught in onStartCommand on the main
 * thread; they flag the running loader or expander and stop the service.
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
 * Audio119314_PlaylistManager - intent service class to load, expand and save
 * playlists; the loaded playlist is also passed to AudioService.
 *
 */
public class Audio119314_PlaylistManager extends IntentService
{
    /**
     * IntentService uses the name passed to super to name its worker thread, on which
     * onHandleIntent runs each queued intent in turn.
     */
    public Audio119314_PlaylistManager()
    {
        super("Audio119314_PlaylistManager");
    }

    /**
     * This prefix is shared by every request action, every broadcast action and the
     * SharedPreferences file name, so changing it changes all three.
     */
    private static final String ACTION_BASE =
        "com.ElraRia.Audio119314.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String BROADCAST_ACTION_BASE = ACTION_BASE + ".broadcast";

    private static final String BROADCAST_PLAYLIST_LOADED
            = BROADCAST_ACTION_BASE + ".PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED
        = BROADCAST_ACTION_BASE + ".PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED
            = BROADCAST_ACTION_BASE + ".PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED
            = BROADCAST_ACTION_BASE + ".PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_ACTION_BASE + ".ERROR";

    private static final String EXTRA_BASE =
        "com.ElraRia.PlaylistManager";

    private static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus keeps it and the stored preference in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PREFS_NAME = ACTION_BASE;

    private static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a cancel request in onStartCommand and never cleared, so once set, any later
     * load or expand in this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives one service instance: a load stores it here, and later
     * expand and save requests read it back in the same process.
     */
    private static Playlist loadedPlaylist;

    /**
     * Replaced for each request on the worker thread and read by onStartCommand and onDestroy on
     * the main thread, so it is volatile and may refer to a job that has already finished.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Sets the max-age extra to 0, which loadPlaylist treats as no limit; without this extra,
     * onHandleIntent would apply a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent broadcastIntent = new Intent
                (ACTION_LOAD,
                 null,
                 context,
                 Audio119314_PlaylistManager.class);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return broadcastIntent;
    }

    /**
     * Returns null when the loader is cancelled or failed, when the file is stale, missing or
     * unreadable. In the cancelled case the status stays LOADING; a failed one sets ERROR_LOADING.
     * Only a fresh read is handed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

        if (playlistFile != null)
        {
            try
            {
                // The clock is read before load so the time spent reading does not count toward
                // the file's age.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                {
                    // cancelled or failed -
                    // return null playlist; a failure sets ERROR_LOADING
                    if (playlistFile.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // Example: a timestamp 5000 ms before currentTime with a limit of 86400000 ms
                    // gives fileAge 5000, and the playlist is kept; a timestamp 100 ms after
                    // currentTime gives fileAge -100, which counts as stale.
                    long fileAge = currentTime - playlistFile.timestamp;

                    // A limit of 0 or less turns off both age checks, so the file is accepted
                    // whatever its timestamp.
                    if ((maxAgeMillis > 0) &&
                        ((fileAge < 0) || (fileAge > maxAgeMillis)))
                    {
                        // loaded playlist is too old:
                        // discard playlist and save status as STALE
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only this branch returns a non-null playlist; callers combine a null
                        // result with the status to tell why nothing loaded.
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // send playlist to AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so this catch has to come first; it
                // maps a missing file to NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
                playlist = null;
                setStatus(errorStatus);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                playlist = null;
                setStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the last status persisted by setStatus, so other components can check progress without
     * a service instance; UNKNOWN means nothing was stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus statusOut = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences
                (PREFS_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains(STATUS_KEY))
            {
                // saveStatus writes this string with PlaylistStatus.name(), which is what lets
                // valueOf map it back; a string that is not a constant name makes valueOf throw
                // IllegalArgumentException.
                statusOut = PlaylistStatus.valueOf
                        (prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return statusOut;
    }

    /**
     * Receivers can match every action and broadcast of this service by this prefix, trailing dot
     * included.
     */
    public static String getActionPrefix()
    {
        return ACTION_BASE + ".";
    }

    /**
     * Replaces the shared playlist that expand and save requests work on.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before any file work;
     * otherwise it writes the playlist through a new loader and broadcasts SAVED or an error.
     */
    private void savePlaylist(Playlist playlistToSave, String filenameToSave)
    {
        if ((playlistToSave == null) ||
            (filenameToSave == null) ||
            "".equals(filenameToSave))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSave, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Assigning to playlistFile makes this save reachable by a cancel request in
            // onStartCommand.
            playlistFile = new Playlist.PlaylistLoader(playlistToSave);

            if (playlistFile == null)
                return; // it can't possibly be null here

            try
            {
                playlistFile.save(this, filenameToSave);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filenameToSave);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filenameToSave, null);
            }
        }
    }

    /**
     * Updates the field before persisting it; broadcastError reads the field, so each error path
     * calls this before broadcasting.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        saveStatus(STATUS_KEY, value);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        final SharedPreferences prefs = getSharedPreferences
                (PREFS_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so the stored status is
                // current before any broadcast that follows; its boolean result is not checked.
                editor.commit();
            }
        }
    }

    /**
     * Receivers get the current status name as the reason; filename and playlist id are added only
     * when non-null, so an error without them carries just the status.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading here and also as saving in isSaving, since an expand request
        // builds a new playlist and may save it.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Fetched before any intent is handled, so every broadcast method can rely on it being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        boolean savingFile = status == PlaylistStatus.SAVING;

        // the playlist file is not cancelled while it is being saved

        if (!savingFile && (playlistFile != null) &&
                (playlistFile.isRunning() || playlistFile.isPending()))
        {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Unlike the loader, the expander is cancelled whenever it is still running or pending,
        // with no exception for saving.
        if ((expander != null) &&
                (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents arrive here one at a time on the worker thread, in the order they were started.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored first so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // default maximum age: one day
                long maxAgeMillis = intent.getLongExtra
                        (EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // An absent or empty filename fails at once with ERROR_LOADING, without touching
                // the file system.
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked first (flag, then loader, then expander) so a
                    // cancelled load is reported as CANCELLED_LOADING even when loadPlaylist
                    // already set another status.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if ((playlistFile != null) && playlistFile.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // Reached for a stale, missing or unreadable file; EXTRA_STATUS carries
                        // the STALE, NOT_FOUND or ERROR_LOADING set by loadPlaylist, so receivers
                        // can tell which.
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast is sent, so a receiver
                        // calling getLoadedPlaylist sees the new one.
                        setLoadedPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                String currentPlaylistId = null;
                boolean saveAfterExpanding = false;
                // Expansion works on whatever playlist the last load or expand stored; with none,
                // the request ends with ERROR_EXPANDING and no id.
                Playlist playlistToExpand = getLoadedPlaylist();
                Playlist expandedPlaylist = null;

                if (playlistToExpand != null)
                {
                    currentPlaylistId = playlistToExpand.id;

                    // Each resource-id extra defaults to 0; getStringArray throws
                    // Resources.NotFoundException for an id that names no string array.
                    int filesResourceId = intent.getIntExtra
                            (EXTRA_FILES_RES_ID, 0);

                    int titlesResourceId = intent.getIntExtra
                            (EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResourceId = intent.getIntExtra
                            (EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResourceId = intent.getIntExtra
                            (EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filenameToExpandTo =
                            intent.getStringExtra(EXTRA_FILENAME);

                    // A missing filename extra gives null, which also passes this test; the later
                    // save then fails in savePlaylist with ERROR_SAVING.
                    if (!"".equals(filenameToExpandTo))
                    {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before expansion begins ends the request here, before
                    // any expander is built.
                    if (cancelled)
                    {
                        // cancelled = true
                        // expandedPlaylist is null
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null)
                    {
                        Resources resource = getResources();

                        if (resource != null)
                        {
                            // The expander is created with the source playlist's id and title.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                                                     playlistToExpand.title);

                            if (expander != null)
                            {
                                String[] files = resource.getStringArray(filesResourceId);
                                String[] titles = resource.getStringArray(titlesResourceId);
                                String[] descriptions = resource.getStringArray(descriptionsResourceId);

                                String[] trackTypes = resource.getStringArray(trackTypesResourceId);

                                // The expander takes the current playlist's description, language,
                                // author and copyright. Its tracks come from the resource arrays.
                                expander.description = playlistToExpand.description;
                                expander.language = playlistToExpand.language;
                                expander.author = playlistToExpand.author;
                                expander.copyright = playlistToExpand.copyright;

                                // build() yields the new playlist; a null result leads to
                                // ERROR_EXPANDING below.
                                expandedPlaylist = expander.expand
                                        (files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // The cancel check comes before the result check, so a cancel during expand is
                    // reported as CANCELLED_EXPANDING rather than EXPANDED or ERROR_EXPANDING.
                    if ((expander != null) && expander.isCancelled())
                    {
                        // should only get here if cancelled...
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // update playlist in AudioService
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the expanded playlist replaces the shared one
                            // before the broadcast goes out.
                            setLoadedPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // savePlaylist then moves the status on to SAVED or ERROR_SAVING, so after
                        // an expand-and-save the stored status no longer reads EXPANDED.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist,
                                         intent.getStringExtra(EXTRA_FILENAME));
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again or ERROR_SAVING itself; with no loaded playlist,
                // the save fails with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(),
                             intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // nothing to do here; cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before super queues the intent, so a cancel takes effect at once
     * instead of waiting behind the running request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // The flag covers a request that has not built its loader or expander yet; the
                // calls below stop work already in progress.
                cancelled = true;

                if (playlistFile != null)
                {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which again cancels any loader (unless saving) or
                // expander still running or pending.
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
