/*
 * An IntentService that runs load, expand and save requests for one shared playlist on its worker
 * thread and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, checks how old it is, and keeps a fresh result in the static
 * loadedPlaylist. An expand starts from that stored playlist, builds a larger one from four
 * resource string arrays, and can then save it. Every status change goes through setStatus, which
 * writes it to shared preferences so the static isLoading, isExpanding and isSaving helpers can
 * read it from other components. Cancel requests are caught in onStartCommand and set flags that
 * the worker checks after each long step.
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

public class Audio119279_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread; its
     * name is sent as the STATUS extra in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives a single service run, since EXPAND and SAVE use the playlist left by
     * an earlier LOAD or EXPAND.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while
     * onHandleIntent drives them on the worker; cancelled is never reset, so once set, every later
     * LOAD or EXPAND in this instance reports as cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio119279_PlaylistManager() {
        super("Audio119279_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.ElraRia.Audio119279.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses this manager, so it must be set here before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked CANCELLED unless a save is in progress, so a
        // save's loader can finish its write; a pending or running expander is cancelled in either
        // case.
        if (status != PlaylistStatus.SAVING) {
            // CANCEL LOAD IF NOT SAVING PLAYLIST
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("com.ElraRia.Audio119279.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
            // defaults to one day
            final long maxAgeMillis = intent.getLongExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            // A null or empty filename fails at once with ERROR_LOADING; a null filename leaves
            // the FILENAME extra out of the error broadcast.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation wins over the result: the flag, the loader's own state, or an expander
            // left over from an earlier EXPAND in this instance each lead to CANCELLED_LOADING.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist == null) {
                // Reached when the load was not cancelled but produced no playlist; the status
                // extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                Intent i = new Intent();
                i.setAction("com.ElraRia.Audio119279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", status.name());
                i.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);
            } else {
                broadcastLoaded(playlist, filename);
            }
        } else if ("com.ElraRia.Audio119279.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Taken into a local once, so a call to setLoadedPlaylist from elsewhere cannot swap
            // the source partway through the expansion.
            final Playlist sourcePlaylist = loadedPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = sourcePlaylist.id;
            // All four ids must name string-array resources; 0 is what arrives when an extra is
            // absent.
            final int filesResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
            // A null filename still passes this test and is then rejected by savePlaylist with
            // ERROR_SAVING; an empty one turns saving off.
            final boolean save = !("".equals(filename)) &&
                    intent.getBooleanExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist playlist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else {
                final Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before expanding so onStartCommand or onDestroy can
                    // cancel it while expand runs.
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expanded playlist keeps the description, language, author and
                        // copyright of the loaded one.
                        expander.description = sourcePlaylist.description;
                        expander.language = sourcePlaylist.language;
                        expander.author = sourcePlaylist.author;
                        expander.copyright = sourcePlaylist.copyright;
                        playlist = expander.expand(files, titles, descriptions,
                                trackTypes).build();
                    }
                }
            }

            // Checked before the null test so a cancelled expansion reports CANCELLED_EXPANDING
            // even when it produced nothing.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // AudioService gets the source playlist, then broadcastExpanded replaces
            // loadedPlaylist with the expanded one, and only then the optional save moves the
            // status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(sourcePlaylist);
            broadcastExpanded(playlist);

            if (save) {
                savePlaylist(playlist, filename);
            }
        } else if ("com.ElraRia.Audio119279.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever loadedPlaylist holds, which is the expanded playlist after a
            // successful EXPAND; savePlaylist handles a null playlist or filename.
            savePlaylist(loadedPlaylist, intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME"));
        } else if ("com.ElraRia.Audio119279.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread as each intent arrives, so a cancel can reach
            // a load or expand that is still running; the CANCEL intent is still passed to super
            // and reaches onHandleIntent, where it does nothing.
            if ("com.ElraRia.Audio119279.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    // Unlike onDestroy, this marks the loader cancelled even when it is a save's
                    // loader.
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

    /**
     * Returns a playlist only on the FRESH path; every other outcome returns null and leaves the
     * reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before loading, so age is measured from when the request started.
                final long startAt = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load leaves status at LOADING and returns null; a failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = (startAt - loader.timestamp);
                    // A maxAgeMillis of 0 turns the check off. With the default 86400000 and a
                    // timestamp 90000000 ms before startAt, age exceeds the limit and the result
                    // is STALE with no playlist. A negative age, meaning a timestamp after
                    // startAt, is also STALE.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException x) {
                // Caught before IOException because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.ElraRia.Audio119279.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast is sent so receivers calling getLoadedPlaylist see the
            // new playlist.
            loadedPlaylist = playlist;
            intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.ElraRia.Audio119279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The save loader replaces the loader field; with status SAVING, onDestroy leaves it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            // Success returns early; only an IOException falls through to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        } catch (IOException x) {
            x.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ElraRia.Audio119279.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra is read from the field at send time, so callers set the status first; the
     * filename and id extras are included only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ElraRia.Audio119279.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each change is written at once, so components outside this service can read it through
     * readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        persistStatus("STATUS", this.status);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any playlist that is read
     * without error counts as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.ElraRia.Audio119279.PlaylistManager.action.LOAD", null,
                context, Audio119279_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences
                ("com.ElraRia.Audio119279.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String name = sharedPreferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a stored name that is not a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(name);
            }
        }

        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.ElraRia.Audio119279.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor spEditor = sharedPreferences.edit();
            if (spEditor != null) {
                spEditor.putString(key, value.name());
                // commit writes synchronously, so the status is on disk before the worker thread
                // goes on.
                spEditor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // The round trip through the name yields EXPANDING itself, so this is a plain equality
        // test on the stored status.
        final PlaylistStatus status = PlaylistStatus.valueOf(PlaylistStatus.EXPANDING.name());
        return readStatus(contextWrapper) == status;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        // EXPANDING counts as loading here and as saving in isSaving, so while status is EXPANDING
        // all three helpers return true.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
}
