/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The playlist being worked on lives in the static
 * loadedPlaylist: a successful load or expansion stores it there, and later expand and save
 * requests read it. So a load, or a call to setLoadedPlaylist, has to come before expand or save,
 * or those requests report an error. Every status change is written to SharedPreferences as well,
 * so other components can poll it through the static readStatus helpers. Cancel requests are
 * caught in onStartCommand on the main thread, which sets flags that the worker thread checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio119453_PlaylistManager extends IntentService {
    /**
     * Prefix for all action and broadcast names. It is a static method so the static final
     * initializers below can use it. Extra keys use a different, fixed prefix.
     */
    public static String getActionPrefix() {
        return "com.ElraRia.Audio119453.PlaylistManager.";
    }
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
     * cancelled while onHandleIntent may be using it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request, and nothing in this class clears it. Every later load or
     * expand handled by this instance is therefore treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus. Broadcasts read it to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so it survives from one service instance to the next, since an IntentService instance
     * stops once its queue is empty.
     */
    private static Playlist loadedPlaylist;

    public Audio119453_PlaylistManager() {
        super("Audio119453_PlaylistManager");
    }

    private static final String
            ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD",
            ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND",
            ACTION_CANCEL_PREFIX = getActionPrefix() + "action.CANCEL",
            ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE",
            EXTRA_FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME",
            EXTRA_PLAYLIST_ID = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID",
            BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR",
            EXTRA_FILES_RES_ID = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS = "com.ElraRia.PlaylistManager.extra.STATUS",
            EXTRA_MAX_AGE_MILLISECS = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS",
            SHARED_PREFS_NAME = "com.ElraRia.Audio119453.PlaylistManager",
            SHARED_PREF_STATUS = "STATUS";

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, which tests maxAgeMillis > 0. An
     * intent without this extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio119453_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load succeeds and is fresh enough, and returns null
     * otherwise. Null comes with status STALE, ERROR_LOADING or NOT_FOUND. If the loader was
     * cancelled without failing, the status stays LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus finalStatus;
        fileLoader = new Playlist.PlaylistLoader();

        if(fileLoader != null) {
            try {
                String filename = playlistFilename;
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if(!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long diff = now - fileLoader.timestamp;
                    // A timestamp in the future (diff < 0) also counts as stale. Example: with
                    // maxAge 86400000 and a file saved two days ago, diff is 172800000, which
                    // exceeds the limit, so this returns null and the caller broadcasts NOT_LOADED
                    // with status STALE.
                    if(maxAgeMillis > 0L && (diff < 0L || diff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = fileLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it in the static field.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException fileNotFoundException) {
                finalStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioException) {
                ioException.printStackTrace();
                finalStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(finalStatus);
        }
        return playlist;
    }

    /**
     * Lets components outside the service read the last persisted status. It returns UNKNOWN if no
     * status was ever written. The value round-trips through name() in saveStatus, and valueOf
     * would throw IllegalArgumentException on any string that is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains(SHARED_PREF_STATUS)) {
            String statusStr = sharedPreferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusStr);
        }

        return playlistStatus;
    }


    /**
     * Like the two helpers below, this reads the persisted status rather than the status field, so
     * it works without a bound or running instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager. onCreate runs before any intent is handled, so
        // the manager is in place before the first broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // While saving, the loader's state is left alone, so the loader that savePlaylist is using
        // is not marked cancelled. A pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.IntentService#onHandleIntent(android.content.Intent)
     *
     * This method executes on a separate thread
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load request: reads the file, checks its age, stores the playlist and broadcasts
            // either LOADED or NOT_LOADED.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and becomes ERROR_LOADING. When the name
                // is null, the error broadcast carries no filename extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation can arrive from the main thread while the load is running. It
                    // takes priority even if loadPlaylist returned a playlist, and the result
                    // becomes CANCELLED_LOADING.
                    if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent;
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);


                                // Stores the playlist in the shared static field, where later
                                // expand and save requests pick it up.
                                Audio119453_PlaylistManager.loadedPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // EXTRA_STATUS tells receivers why nothing loaded. It is STALE,
                            // NOT_FOUND or ERROR_LOADING, or LOADING when the loader was
                            // cancelled.
                            Intent broadcastIntent;
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expand request: builds a new playlist from the loaded one plus four string-array
                // resources, then optionally saves it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = loadedPlaylist;
                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;

                    // All four ids must name string-array resources. The default of 0 is not a
                    // valid id, and getStringArray throws Resources.NotFoundException for an
                    // unknown id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save happens only if the flag is true and the filename is not empty. A
                    // null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean expandAndSavePlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;

                    // A cancel seen before any work starts ends the request here. loadedPlaylist
                    // is left unchanged.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        expandedPlaylist = null;
                        return;
                    }
                    else {
                        Resources resources;

                        resources = this.getResources();
                        if(resources != null) {

                            // A new expander is made for each request and kept in the field, so
                            // onStartCommand and onDestroy can cancel it.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                            if(playlistExpander != null) {
                                String[] fileStrings = resources.getStringArray(filesResId);
                                String[] titleStrings = resources.getStringArray(titlesResId);
                                String[] descriptionStrings = resources.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                                // The expanded playlist inherits its metadata from the old one.
                                // Only the tracks come from the resources.
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.language = oldPlaylist.language;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.copyright = oldPlaylist.copyright;
                                expandedPlaylist = playlistExpander.expand(fileStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built after a
                    // cancel is thrown away and loadedPlaylist keeps the old one.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the old playlist, before the static field is
                        // swapped to the expanded one.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        if(expandedPlaylist != null) {
                            Intent broadcastIntent;
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio119453_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Now, if we're also saving the expanded playlist, do that
                        if(expandAndSavePlaylist) {
                            // The save runs synchronously within the same intent. The status goes
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING before the
                            // next queued request starts.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand. The error
                    // broadcast carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever is in the static field at this moment. If it is null,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the playlist
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL_PREFIX.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued. A cancel request can
     * therefore reach a running loader or expander without waiting behind it. The intent is still
     * passed to super, so it is also queued, and onHandleIntent ignores it there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            if(ACTION_CANCEL_PREFIX.equals(intent.getAction())) {
                cancelled = true;
                if(fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores the loader that wraps the playlist in fileLoader, so a cancel request can reach it.
     * On success the status becomes SAVED and a SAVED broadcast follows. An IOException, or a null
     * playlist or filename, gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {

        if(playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlistToSave);
            if(fileLoader == null) {
                return;
            }

            try {
                fileLoader.save(this, filename);

                // Broadcast successful save
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

            } catch(IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory field first, because broadcasts read it, then persists the value for
     * readStatus callers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(SHARED_PREF_STATUS, newStatus);
    }

    /**
     * Carries the current status so receivers can tell which step failed. The filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {broadcastIntent.putExtra(EXTRA_FILENAME, filename);}
        if(playlistId != null) {broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);}

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so once setStatus returns, readStatus calls from other
     * components see the new value.
     */
    private void saveStatus(String key, PlaylistStatus lastStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString(key, lastStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other code provide the playlist that expand and save requests act on, without sending a
     * load request first.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio119453_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {return Audio119453_PlaylistManager.loadedPlaylist;}

}
