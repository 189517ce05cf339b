/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, choosing the work by action strings built from getActionPrefix(). Each step records a
 * PlaylistStatus in the volatile status field and in private SharedPreferences, so the static
 * isLoading, isExpanding and isSaving helpers can read it through any ContextWrapper. A successful
 * load or expand is stored in the static currentPlaylist before its broadcast, and SAVE writes
 * whatever currentPlaylist holds at that moment. CANCEL is handled in onStartCommand on the main
 * thread by flagging the running loader or expander, and onHandleIntent checks those flags once
 * the work returns. Callers learn outcomes only through LocalBroadcastManager intents.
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

public class Audio119307_PlaylistManager extends IntentService {

    /**
     * These volatile fields are written on the worker thread and read or cancelled from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * intent read this field, so a status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Being static, it outlives each service instance within the process and is what
     * getCurrentPlaylist returns.
     */
    private static Playlist currentPlaylist; // Holds a read-only ref to the most recent Playlist (loaded or expanded).

    /**
     * Every action and broadcast name is this prefix plus a suffix, for example the prefix
     * followed by "action.LOAD".
     */
    public static String getActionPrefix()
    {
        return "com.ElraRia.Audio119307.PlaylistManager.";
    }

    public Audio119307_PlaylistManager()
    {
        super("Audio119307_PlaylistManager");
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        String statusKey = "STATUS";

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the value saveStatus persisted, or UNKNOWN if the key is absent;
        // PlaylistStatus.valueOf throws IllegalArgumentException if the stored string names no
        // constant.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ElraRia.Audio119307.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(statusKey))
        {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        // EXPANDING counts as loading here and also as saving in isSaving; an expand can go on to
        // save when SAVE_AFTER_EXPANDING is set.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast helper can rely on this
        // being set.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Stops the loader if it was running
        // (Do NOT stop loader if it was saving or it won't save the playlist)
        if (this.status != PlaylistStatus.SAVING)
        {
            // Marks the loader CANCELLED through its state field, the same flag onStartCommand
            // sets on CANCEL.
            if (this.loader != null
                    && (this.loader.isRunning() || this.loader.isPending()))
            {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Stops the expander if it was running
        if (this.expander != null)
        {
            // Only a pending or running expander is cancelled.
            if (this.expander.isPending() || this.expander.isRunning())
            {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored, and so is an action that matches none of the four branches.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, or 24 hours; createLoadIntent passes 0,
                // which loadPlaylist treats as no age limit.
                final long maxAgeMillisec = intent.getLongExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty FILENAME skips loading and falls through to ERROR_LOADING
                // below.
                if (fileName != null && !"".equals(fileName))
                {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisec);
                    // Checked after loadPlaylist returns, so a CANCEL that arrived during the load
                    // overrides any result; the expander is checked as well because onStartCommand
                    // cancels both.
                    if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    if (playlist != null)
                    {
                        // Broadcasts a PLAYLIST_LOADED event to all local receivers.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so receivers that call getCurrentPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                    else
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is what loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", fileName);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist that was already loaded or expanded; without one the
                // branch ends in ERROR_EXPANDING with no IDs.
                Playlist current = currentPlaylist;
                if (current != null)
                {
                    String playlistId = current.id;
                    // Each resource ID defaults to 0 when absent; the four arrays are passed
                    // together to expand.
                    int filesResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
                    // Trace: a FILENAME of "" gives false whatever the flag is, while a null
                    // FILENAME still defers to the flag, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean storePlaylist = !("".equals(fileName)) && intent.getBooleanExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    String[] fileValues, titleValues, descValues, trackTypeValues;
                    Playlist.PlaylistExpander expander = null;
                    Playlist playlist = null;

                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else
                    {
                        // Loads the files, titles, descriptions and track types arrays
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field as well as the local so onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            this.expander = expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null)
                            {
                                fileValues = resources.getStringArray(filesResId);
                                titleValues = resources.getStringArray(titlesResId);
                                descValues = resources.getStringArray(descriptionsResId);
                                trackTypeValues = resources.getStringArray(trackTypesResId);

                                // Populates expander with values from the current playlist
                                expander.description = current.description;
                                expander.language = current.language;
                                expander.author = current.author;
                                expander.copyright = current.copyright;

                                // Expands the new playlist elements into the expander
                                playlist = expander.expand(fileValues, titleValues, descValues, trackTypeValues).build();
                            }
                        }
                    }
                    // Cancellation is checked again after expand returns, so a cancelled
                    // expander's playlist is discarded even if one was built.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService.onPlaylistExpanded receives the pre-expansion playlist,
                        // because currentPlaylist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(current);

                        // Broadcasts a PLAYLIST_EXPANDED event to all local receivers.
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(expandedIntent);

                        // The save runs after the EXPANDED broadcast, so receivers get that event
                        // before any PLAYLIST_SAVED or ERROR.
                        if (storePlaylist)
                        {
                            this.savePlaylist(playlist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; a null playlist or missing name ends
                // in ERROR_SAVING.
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME"));
                return;
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Cancellation is handled in onStartCommand()
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, which lets CANCEL reach work
        // already running on the worker thread.
        final String action = (intent != null) ? intent.getAction() : null;

        if ((intent != null)
                && (getActionPrefix() + "action.CANCEL").equals(action))
        {
            // Stops current playlist load
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // The CANCEL intent is still passed to super and queued, and onHandleIntent returns on
            // it without doing anything.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The in-memory and persisted status are updated together.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus status)
    {
        // Uses SharedPreferences for persisting STATUS between service calls
        SharedPreferences sharedPreferences = getSharedPreferences("com.ElraRia.Audio119307.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null)
            {
                editor.putString(name, status.name());
                // commit writes synchronously, so readStatus sees the new status before the next
                // broadcast goes out.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillisec)
    {
        Playlist playlist = null;
        // Replaces the field so the cancel paths reach this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Loads the locally stored playlist
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Checks that the local playlist isn't too old (using current timestamp)
                    long age = now - loader.timestamp;
                    // A maxAgeMillisec of 0 or less disables the check. Example: now 10000,
                    // timestamp 2000 and max 5000 give an age of 8000, so STALE; a timestamp later
                    // than now gives a negative age and is also STALE.
                    if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // A playlist is returned only when fresh; stale, failed and cancelled
                        // loads return null.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (!loader.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is an IOException, so it has to be caught first to report
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader field now holds a saving loader; onDestroy leaves it alone while the status
        // is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }
        try
        {
            // Success returns early after PLAYLIST_SAVED, and any IOException falls through to
            // ERROR_SAVING below.
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so the caller's setStatus must run first; FILENAME and
        // PLAYLIST_ID are added only when non-null.
        intent.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

   /**
    * Creates a new intent to start a PlaylistManager load.
    */
    static Intent createLoadIntent(Context ctx, String fileName)
    {
        final Intent intent = new Intent(Audio119307_PlaylistManager.getActionPrefix() + "action.LOAD", null, ctx, Audio119307_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 disables the staleness check in loadPlaylist, so loads started from this
        // intent accept a stored playlist of any age.
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

}
