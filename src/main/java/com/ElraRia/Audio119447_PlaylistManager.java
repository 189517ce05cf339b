/*
 * Runs playlist work on a background queue: loading a playlist from a file, expanding the current
 * playlist with tracks taken from string-array resources, and saving it, then announcing each
 * outcome with a local broadcast. Each request intent goes through onHandleIntent, one at a time
 * on the IntentService worker thread. The result is kept in the static currentPlaylist, and the
 * shared loader and expander fields let onStartCommand and onDestroy cancel work from the main
 * thread. Each state change is also written to private shared preferences, so other components can
 * read the progress through the static getters without a service instance. Expanding needs a
 * playlist already in currentPlaylist.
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

public class Audio119447_PlaylistManager extends IntentService
{
    /**
     * Names the shared-preferences file that holds the persisted status; getActionPrefix returns
     * it with a trailing dot.
     */
    private static final String actnPrefix = "com.ElraRia.Audio119447.PlaylistManager";

    public static final String ACTION_LOAD = "com.ElraRia.Audio119447.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ElraRia.Audio119447.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ElraRia.Audio119447.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ElraRia.Audio119447.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_ERROR = "com.ElraRia.Audio119447.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ElraRia.Audio119447.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ElraRia.Audio119447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ElraRia.Audio119447.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ElraRia.Audio119447.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * EXTRA_FILENAME is the source file for LOAD, the target file for SAVE and for EXPAND with
     * saving, and is echoed back in the broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.ElraRia.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile Playlist.PlaylistExpander builder;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader storage;

    /**
     * Static, so the playlist outlives each service instance and callers can read it through
     * getCurrentPlaylist; it is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A maximum age of 0 makes loadPlaylist accept a saved playlist of any age; an intent without
     * this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent i = new Intent(Audio119447_PlaylistManager.ACTION_LOAD, null, context, Audio119447_PlaylistManager.class);
        i.putExtra(Audio119447_PlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(Audio119447_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Returns UNKNOWN until setStatus has written the key at least once, so callers can tell that
     * no work has been recorded.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxtWrap)
    {
        PlaylistStatus rtn = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = ctxtWrap.getSharedPreferences(actnPrefix, Context.MODE_PRIVATE);

        if ( (sp != null) && sp.contains("STATUS") )
            rtn = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return rtn;
    }

    static boolean isExpanding(ContextWrapper ctxtWrap)
    {
        return (Audio119447_PlaylistManager.getStatus(ctxtWrap) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxtWrap)
    {
        PlaylistStatus status = Audio119447_PlaylistManager.getStatus(ctxtWrap);
        return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxtWrap)
    {
        PlaylistStatus status = Audio119447_PlaylistManager.getStatus(ctxtWrap);
        return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
    }

    /**
     * Sets the in-memory status only; the persisted value from an earlier run stays until the
     * first setStatus call.
     */
    public Audio119447_PlaylistManager()
    {
        super("Audio119447_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone, so leaving the service does not mark a save in
        // progress as cancelled; load and expand work is flagged for cancellation.
        if ( ( status != PlaylistStatus.SAVING ) && (storage != null) && (storage.isPending() || storage.isRunning()) )
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if ( (builder != null) && (builder.isPending() || builder.isRunning()) )
            builder.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is handled here on the main thread, before the intent is queued, so it reaches
        // work that onHandleIntent is running right now; the worker sees the flags at its next
        // check.
        if ( (intent != null) && Audio119447_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()) )
        {
            cancelled = true;

            if (storage != null)
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (builder != null)
                builder.cancel();

            stopSelf();
        } // end if

        // The cancel intent is still queued by super, but onHandleIntent has no branch for it and
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the field and the preference in step; commit writes synchronously, so getStatus sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus val)
    {
        SharedPreferences sp = getSharedPreferences(Audio119447_PlaylistManager.actnPrefix, Context.MODE_PRIVATE);

        if (sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();

            if (ed != null)
            {
                ed.putString(key, val.name());
                ed.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ( Audio119447_PlaylistManager.ACTION_LOAD.equals(action) )
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Audio119447_PlaylistManager.EXTRA_FILENAME);
                // 86,400,000 ms is one day, used only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(Audio119447_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist loadedPlaylist = null;
                Intent broadcast;

                // Reports ERROR_LOADING without trying to load; a null filename is left out of the
                // error broadcast.
                if ( (filename == null) || "".equals(filename) )
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    }
                else
                {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loading and overrides whatever status
                    // loadPlaylist set, even when a playlist came back.
                    if ( (cancelled) || (storage != null) && storage.isCancelled() || (builder != null) && builder.isCancelled() )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            broadcast = new Intent();
                            broadcast.setAction(Audio119447_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist changes only on this success path; the
                            // broadcast carries the filename and the playlist id.
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra(Audio119447_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcast.putExtra(Audio119447_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            localBroadcastManager.sendBroadcast(broadcast);
                        } // end if
                    }
                    else
                    {
                        broadcast = new Intent();
                        broadcast.setAction(Audio119447_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(Audio119447_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Audio119447_PlaylistManager.EXTRA_FILENAME, filename);

                        localBroadcastManager.sendBroadcast(broadcast);
                    } // end else
                } // end else
            } // end if
            else if ( Audio119447_PlaylistManager.ACTION_EXPAND.equals(action) )
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes the static reference once, so a change to currentPlaylist during expansion
                // does not affect this request.
                Playlist basePlaylist = currentPlaylist;
                Playlist playlist = null;
                boolean savePlaylist = false;
                String baseIdentifier = null;

                if (basePlaylist != null)
                    {
                        baseIdentifier = basePlaylist.id;

                        Resources res;
                        String[] files;
                        String[] titles;
                        String[] descriptions;
                        String[] trackTypes;
                        int defaultResId = 0;
                        // Any resource id missing from the intent defaults to 0.
                        int filesResId = intent.getIntExtra(Audio119447_PlaylistManager.EXTRA_FILES_RES_ID, defaultResId);
                        int titlesResId = intent.getIntExtra(Audio119447_PlaylistManager.EXTRA_TITLES_RES_ID, defaultResId);
                        int descriptionsResId = intent.getIntExtra(Audio119447_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, defaultResId);
                        int trackTypesResId = intent.getIntExtra(Audio119447_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, defaultResId);
                        String outputFilename = intent.getStringExtra(Audio119447_PlaylistManager.EXTRA_FILENAME);


                        // Saving is requested only by the boolean extra with a non-empty filename;
                        // a null filename passes this test, and savePlaylist then reports
                        // ERROR_SAVING.
                        savePlaylist = (!"".equals(outputFilename)) && (intent.getBooleanExtra(Audio119447_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));


                        // Only the flag is checked here, because no expander exists yet for this
                        // request.
                        if (cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, baseIdentifier);
                        }
                        else if ( (basePlaylist == null) || ( (res = getResources()) == null) )
                            playlist = null;
                        else
                        {
                            // The expander starts from the base playlist's id and title, and the
                            // other metadata is copied onto it before expand.
                            builder = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                
                            if (builder != null)
                            {
                                // The four arrays are passed together to expand in the same order.
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                
                                builder.description = basePlaylist.description;
                                builder.language = basePlaylist.language;
                                builder.author = basePlaylist.author;
                                builder.copyright = basePlaylist.copyright;
                
                                playlist = builder.expand(files, titles, descriptions, trackTypes).build();
                            } // end if
                        } // end else

                        // The status test keeps a second CANCELLED_EXPANDING error from being sent
                        // when the check above has already reported one.
                        if ( (status != PlaylistStatus.CANCELLED_EXPANDING) && (builder != null) && builder.isCancelled() )
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, baseIdentifier);
                        }
                        else if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // The service is notified with the base playlist, before
                            // currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(basePlaylist);

                            if (playlist != null)
                            {
                                Intent broadcast = new Intent();

                                broadcast.setAction(Audio119447_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // From here on, SAVE requests and later expansions use the
                                // expanded playlist.
                                currentPlaylist = playlist;

                                broadcast.putExtra(Audio119447_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcast);
                            } // end if

                            // The save follows the expanded broadcast, so listeners get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                            if (savePlaylist)
                                savePlaylist(playlist, outputFilename);
                        } // end if
                        else if (status != PlaylistStatus.CANCELLED_EXPANDING)
                        {
                            // Reached when no playlist was built, for example when getResources
                            // returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, baseIdentifier);
                        }
                    } // end if
                else
                {
                    // No playlist has been loaded or expanded yet, so there is no base and no id
                    // to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } // end else if
            else if ( Audio119447_PlaylistManager.ACTION_SAVE.equals(action) )
            {
                // savePlaylist sets SAVING again and turns it into ERROR_SAVING if currentPlaylist
                // or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist( currentPlaylist,
                    intent.getStringExtra(Audio119447_PlaylistManager.EXTRA_FILENAME)
                );
            } // end else if
        } // end if
    } // end onHandleIntent( Intent intent )

    static Playlist getCurrentPlaylist()
    {
        return Audio119447_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newCurrent)
    {
        Audio119447_PlaylistManager.currentPlaylist = newCurrent;
    }

    /**
     * Returns a playlist only when the saved one is fresh enough; otherwise returns null and
     * leaves STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING unchanged if the loader was
     * cancelled without failing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        long ageMillis;

        // Kept in the field so that onStartCommand and onDestroy can mark it cancelled while load
        // runs.
        storage = new Playlist.PlaylistLoader();

        if (storage != null)
        {
            try
            {
                // The time is taken before load, so the time spent reading the file does not count
                // toward the playlist's age.
                long rightNow = System.currentTimeMillis();

                storage.load(this, filename);

                if ( !storage.isCancelled() && !storage.hasFailed() )
                    {
                        // For example, rightNow 10,000 and timestamp 4,000 give an age of 6,000:
                        // with a maximum of 5,000 the status is STALE, and with 0 it is FRESH; a
                        // timestamp later than rightNow gives a negative age, which is STALE
                        // unless the maximum is 0 or less.
                        ageMillis = rightNow - storage.timestamp;
                        // a non-positive maximum age accepts a playlist of any age
                        if ( (maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)) )
                        {
                            playlist = storage.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else
                            setStatus(PlaylistStatus.STALE);
                    } // end if
                else if ( storage.hasFailed() )
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } // end try
            catch(FileNotFoundException fnfx)
            {
                // FileNotFoundException is an IOException, so this catch must come before the
                // general one to report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } // end catch( FileNotFoundException fnfx )
            catch(IOException iox)
            {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // end catch( IOException iox )
        } // end if

        return playlist;
    } // end loadPlaylist(String filename, long maxAgeMillis)

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
     * storage.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if ( (playlist == null) || (filename == null) || "".equals(filename) )
            {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one that wraps the playlist; while the status is
            // SAVING, onDestroy does not cancel it.
            storage = new Playlist.PlaylistLoader(playlist);

            if (storage != null)
            {
                try
                {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } // end try
                catch (IOException iox)
                {
                    iox.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                } // end catch ( IOException iox )

            } // end if
        } // end else
    } // end savePlaylist( Playlist playlist, String filename )


    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();

        broadcast.setAction(Audio119447_PlaylistManager.BROADCAST_PLAYLIST_SAVED);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(Audio119447_PlaylistManager.EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcast);
    } // end broadcastPlaylistSaved( String filename )

    /**
     * Each caller sets the status first, so EXTRA_STATUS names the specific failure; filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String baseIdentifier)
    {
        Intent broadcast = new Intent();

        broadcast.setAction(Audio119447_PlaylistManager.BROADCAST_ERROR);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(Audio119447_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null)
            broadcast.putExtra(Audio119447_PlaylistManager.EXTRA_FILENAME, filename);

        if (baseIdentifier != null)
            broadcast.putExtra(Audio119447_PlaylistManager.EXTRA_PLAYLIST_ID, baseIdentifier);

        localBroadcastManager.sendBroadcast(broadcast);

    } // end broadcastError( String filename, String baseIdentifier )

    /**
     * Returns the preferences name with a trailing dot appended.
     */
    public static String getActionPrefix()
    {
        return actnPrefix + ".";
    }

} // end class Audio119447_PlaylistManager
