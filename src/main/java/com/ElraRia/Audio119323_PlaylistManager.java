/*
 * Runs playlist work as queued background requests: loading a playlist file, expanding the
 * currently loaded playlist from string-array resources, and saving it back to a file. Each
 * request passes through onHandleIntent on the worker thread, which records a PlaylistStatus in
 * both a field and shared preferences and then reports the result as a local broadcast. The last
 * loaded or expanded playlist lives in a static field, so an expand or save request depends on an
 * earlier successful load or expand in the same process. Cancellation arrives through
 * onStartCommand, which flags the running loader or expander, and onHandleIntent and the helpers
 * check those flags later.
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

public class Audio119323_PlaylistManager extends IntentService {

    /**
     * Sends result broadcasts only within this app's process; it is set in onCreate, so every
     * broadcast helper assumes onCreate has already run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcast_manager;

    /**
     * Written by setStatus on the worker thread and read in onDestroy on the main thread, hence
     * volatile; the broadcast helpers copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Never cleared in this class, so any load or expand request handled after a CANCEL ends as
     * cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader that is currently reading or writing a file, so onStartCommand and
     * onDestroy can mark it CANCELLED from the main thread; each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Holds the expander of the current expand request so it can be cancelled from the main
     * thread; it keeps its last value after the request ends.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Static variable reset only every time a process is created
    private static Playlist loaded_playlist;

    public Audio119323_PlaylistManager() {
        super("Audio119323_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which turns off the staleness check in
     * loadPlaylist, because that check only applies when the limit is above zero.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent("com.ElraRia.Audio119323.PlaylistManager.action.LOAD", null, ctx, Audio119323_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcast_manager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ElraRia.Audio119323.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86400000 ms, that is 24 hours; createLoadIntent
                // always passes 0 instead.
                long max_age = intent.getLongExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                final Playlist playlist;
                // A null or empty name fails at once, before any loader is created.
                if (filename == null || "".equals(filename)) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                    return;
                }
                else {
                    playlist = loadPlaylist(filename, max_age);
                }

                // The result counts only if no CANCEL arrived: the service flag and the cancelled
                // state of both workers are checked, since onStartCommand may set them while
                // loadPlaylist was running.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        // Also stores the playlist in the static loaded_playlist, which later
                        // EXPAND and SAVE requests read.
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else {
                        // Status already holds STALE, NOT_FOUND or ERROR_LOADING. If the loader
                        // failed without throwing, it still holds LOADING and becomes ERROR_LOADING.
                        if (status == PlaylistStatus.LOADING) {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else {
                    // Cancellation overrides a successful load: no PLAYLIST_LOADED broadcast is
                    // sent and loaded_playlist keeps its old value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                }
            }
            else if ("com.ElraRia.Audio119323.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist stored by the last successful load or expand;
                // without one there is nothing to expand.
                final Playlist load_playlist = loaded_playlist;
                if (load_playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                    return;
                }

                final String playlist_id = load_playlist.id;
                // Each resource id defaults to 0 when its extra is absent and is passed straight
                // to Resources.getStringArray.
                final int files_res_id = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titles_res_id = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptions_res_id = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int track_types_res_id = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
                // The flag is only read when the filename is not the empty string; a null filename
                // still reads it, and savePlaylist then reports ERROR_SAVING.
                final boolean save_after_expanding = (!"".equals(filename)) ? intent.getBooleanExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

                final Playlist playlist;
                // Checked before any work, so a CANCEL that arrived while this request was queued
                // skips the resource reads.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlist_id);
                    return;
                }
                else {
                    playlist = expandPlaylist(load_playlist, files_res_id, titles_res_id, descriptions_res_id, track_types_res_id);
                }
                // A cancel that lands during expandPlaylist wins over its result, even if a
                // playlist was built.
                if (expander != null && expander.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlist_id);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Called with the playlist as it was before expansion;
                    // broadcastPlaylistExpanded on the next step then replaces loaded_playlist
                    // with the expanded one.
                    AudioService.onPlaylistExpanded(load_playlist);

                    broadcastPlaylistExpanded(playlist);

                    if (save_after_expanding) {
                        // Runs after the broadcast, so listeners hear of the expansion before the
                        // status moves on to SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlist_id);
                }
            }
            else if ("com.ElraRia.Audio119323.PlaylistManager.action.SAVE".equals(action)) {
                // Set here as well, so a save with no playlist or no name still passes through
                // SAVING before it ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever loaded_playlist holds now, which is null if nothing was loaded or
                // expanded in this process.
                savePlaylist(loaded_playlist, intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.ElraRia.Audio119323.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the request arrives, whereas onHandleIntent would
        // only see CANCEL after the running request finished; that is why cancelling happens here.
        if (intent != null && "com.ElraRia.Audio119323.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;

            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }

            // stopSelf ends the service, but the intent is still handed to the superclass, which
            // queues it for onHandleIntent, where CANCEL does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Do not cancel the PlaylistLoader while saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the playlist only when the loader finished without being cancelled or failing and
     * the file is fresh enough; otherwise it returns null and leaves status as STALE, NOT_FOUND or
     * ERROR_LOADING, or as LOADING after a cancel or a silent failure.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist playlist = null;

        // IMPORTANT. Assign to the field in this class so it can be cancelled
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured from the moment the
                // request started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with max_age 86400000 and a timestamp 90000000 ms before now, age
                    // is 90000000, which is above the limit, so the file is STALE and null is
                    // returned; a timestamp later than now gives a negative age, which also counts
                    // as stale.
                    final long age = now - loader.timestamp;

                    if (max_age > 0 && (age < 0 || age > max_age)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = loader.getPlaylist(this); // assign local playlist variable

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told here, before onHandleIntent checks for cancellation, so
                    // it hears of the load even if the request then ends as cancelled.
                    AudioService.onPlaylistLoaded(playlist);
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

    /**
     * Builds a new playlist with the source's id, title and metadata, filled with entries from
     * four string arrays looked up by resource id; returns null when the source or Resources is
     * null.
     */
    private Playlist expandPlaylist(Playlist playlist, int files_res_id, int titles_res_id, int descriptions_res_id, int track_types_res_id) {
        Playlist expanded_playlist = null;

        final Resources res = getResources();

        if (playlist != null && res != null) {
            // IMPORTANT. Assign to the field in this class so it can be cancelled
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

            if (expander != null) {
                // An id that names no array makes getStringArray throw
                // Resources.NotFoundException.
                final String[] files = res.getStringArray(files_res_id);
                final String[] titles = res.getStringArray(titles_res_id);
                final String[] descriptions = res.getStringArray(descriptions_res_id);
                final String[] track_types = res.getStringArray(track_types_res_id);
                final Playlist expand_from_playlist = playlist;
                // The expander is built from the source's id and title only, so the remaining
                // metadata is copied over by hand.
                expander.description = expand_from_playlist.description;
                expander.language = expand_from_playlist.language;
                expander.author = expand_from_playlist.author;
                expander.copyright = expand_from_playlist.copyright;

                expanded_playlist = expander.expand(files, titles, descriptions, track_types).build(); // assign local playlist variable
            }
        }

        return expanded_playlist;
    }

    /**
     * Writes the playlist through a loader built around it; every path that does not reach a
     * successful save falls through to ERROR_SAVING and an error broadcast, including a null
     * playlist or a null or empty filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // IMPORTANT. Assign to the field in this class so that the loader
            // used for writing can be cancelled
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                // On success the method returns before the error steps below.
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when they
     * are not null.
     */
    private void broadcastError(String filename, String playlist_id) {
        final Intent broadcast_intent = new Intent();
        broadcast_intent.setAction("com.ElraRia.Audio119323.PlaylistManager.broadcast.ERROR");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast_intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            broadcast_intent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        this.broadcast_manager.sendBroadcast(broadcast_intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent broadcast_intent = new Intent();
            broadcast_intent.setAction("com.ElraRia.Audio119323.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Stored before sending, so a receiver reacting to the broadcast already finds it
            // through getLoadedPlaylist.
            loaded_playlist = playlist;

            broadcast_intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
            broadcast_intent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcast_manager.sendBroadcast(broadcast_intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent broadcast_intent = new Intent();
        broadcast_intent.setAction("com.ElraRia.Audio119323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", status.name());
        broadcast_intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
        this.broadcast_manager.sendBroadcast(broadcast_intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent broadcast_intent = new Intent();
            broadcast_intent.setAction("com.ElraRia.Audio119323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaces the loaded playlist with the expanded one, so a later SAVE writes the
            // expanded version.
            loaded_playlist = playlist;

            broadcast_intent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcast_manager.sendBroadcast(broadcast_intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast_intent = new Intent();
        broadcast_intent.setAction("com.ElraRia.Audio119323.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
        this.broadcast_manager.sendBroadcast(broadcast_intent);
    }

    /**
     * Keeps the field and the stored copy in step; every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus new_status) {
        this.status = new_status;
        saveStatus("STATUS", new_status);
    }

    private void saveStatus(String prop, PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences("com.ElraRia.Audio119323.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(prop, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call right
                // after it sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the last status written by any instance, even after the service is gone, and gives
     * UNKNOWN if none was stored; a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = ctx.getSharedPreferences("com.ElraRia.Audio119323.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The static playlist is shared by every instance in the process and is null until a load, an
     * expansion or setLoadedPlaylist stores one.
     */
    static Playlist getLoadedPlaylist() {
        return loaded_playlist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loaded_playlist = playlist;
    }

    /**
     * Matches the start of every action and broadcast name used in this class, but not the extra
     * keys, which use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.ElraRia.Audio119323.PlaylistManager.";
    }

}
