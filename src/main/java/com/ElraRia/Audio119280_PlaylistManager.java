/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time.
 * Each step records a PlaylistStatus in memory and in a private SharedPreferences file, then
 * reports the outcome through local broadcasts. The result of a successful load or expand is kept
 * in a static field, which an expand or save request later reads. A cancel request is caught in
 * onStartCommand, before it is queued. It sets a flag and cancels the live loader or expander, and
 * onHandleIntent checks these after loading and before and after expanding. Static helpers read
 * the persisted status so other components can tell whether work is in progress.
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

public class Audio119280_PlaylistManager extends IntentService {
    
    /**
     * The trailing dot lets names be appended directly. _PREFS strips it, giving
     * "com.ElraRia.Audio119280.PlaylistManager".
     */
    private static final String _PACKAGE_PREFIX = "com.ElraRia.Audio119280.PlaylistManager.";

    // Extras use a prefix without the "Audio119280" part.
    private static final String _EXTRA_PREFIX = "com.ElraRia.PlaylistManager.";

    /**
     * Sent by broadcastError, carrying the current status name in EXTRA_STATUS plus the filename
     * or playlist ID when known.
     */
    public static final String BROADCAST_ERROR =
            _PACKAGE_PREFIX + "broadcast.ERROR";
    
    /**
     * Carries the loaded filename and the playlist's id, and is sent only after _currentPlaylist
     * has been replaced.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            _PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    /**
     * Sent when a load ends without a playlist and without cancellation, so EXTRA_STATUS is
     * NOT_FOUND, STALE or ERROR_LOADING.
     */
    private static final String _BROADCAST_PLAYLIST_NOT_LOADED =
            _PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String _BROADCAST_PLAYLIST_EXPANDED =
            _PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_PLAYLIST_SAVED =
            _PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    private static final String _ACTION_LOAD =
            _PACKAGE_PREFIX + "action.LOAD";
    
    private static final String _ACTION_EXPAND =
            _PACKAGE_PREFIX + "action.EXPAND";
    
    private static final String _ACTION_SAVE =
            _PACKAGE_PREFIX + "action.SAVE";
    
    private static final String _ACTION_CANCEL =
            _PACKAGE_PREFIX + "action.CANCEL";
    
    /**
     * Holds PlaylistStatus.name(), so a receiver can turn it back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS =
            _EXTRA_PREFIX + "extra.STATUS";
    
    private static final String _EXTRA_FILENAME =
            _EXTRA_PREFIX + "extra.FILENAME";
    
    private static final String _EXTRA_PLAYLIST_ID =
            _EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    private static final String _EXTRA_FILES_RES_ID =
            _EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    private static final String _EXTRA_TITLES_RES_ID =
            _EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    private static final String _EXTRA_DESCRIPTIONS_RES_ID =
            _EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    
    private static final String _EXTRA_TRACK_TYPES_RES_ID =
            _EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    private static final String _EXTRA_SAVE_AFTER_EXPANDING =
            _EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    private static final String _EXTRA_MAX_AGE_MILLISECS =
            _EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    /**
     * saveStatus writes this preferences file and readStatus reads it.
     */
    private static final String _PREFS = _PACKAGE_PREFIX.substring(0, _PACKAGE_PREFIX.length() - 1);
    
    private static final String _PREF_STATUS =
            "STATUS";
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it fits in an int and widens to long when used
     * as the getLongExtra default.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    
    /**
     * Static, so the playlist outlives a single service instance and can be reached through the
     * static getter and setter; a successful load or expand replaces it.
     */
    private static Playlist _currentPlaylist;
    
    private LocalBroadcastManager _broadcastManager;
    
    /**
     * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
     * onHandleIntent assigns it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader _loader;
    
    private volatile Playlist.PlaylistExpander _expander;
    
    private volatile PlaylistStatus _status;
    
    /**
     * Set only by a cancel request; once it is true, any later load handled by this instance ends
     * as CANCELLED_LOADING and any later expand as CANCELLED_EXPANDING.
     */
    private volatile boolean _cancelled;
    
    /**
     * IntentService uses the name for its worker thread; UNKNOWN is held only in memory until the
     * first setStatus persists a value.
     */
    public Audio119280_PlaylistManager() {
        super(Audio119280_PlaylistManager.class.getSimpleName());
        _status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(_ACTION_LOAD, null, context, Audio119280_PlaylistManager.class);
        intent.putExtra(_EXTRA_FILENAME, filename);
        intent.putExtra(_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and its
     * age passes the check. For example, with maxAgeMillis 86,400,000 and a timestamp two days
     * old, the age is 172,800,000, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        // Kept in the field so a cancel request or onDestroy can mark it cancelled while load()
        // runs.
        _loader = new Playlist.PlaylistLoader();
        if (_loader != null) {
            try {
                // Captured before load(), so the time spent loading is not counted in the age.
                long now = System.currentTimeMillis();
                _loader.load(this, filename);
                // On cancel, null is returned and the status is left as it was. A loader error
                // returns null with ERROR_LOADING.
                if (!(_loader.isCancelled() || _loader.hasFailed())) {
                    long age = now - _loader.timestamp;
                    // && binds tighter than ||, so a max age of zero or less accepts any age.
                    // Otherwise the age must lie in [0, maxAgeMillis], and a timestamp later than
                    // now gives a negative age that counts as STALE.
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        loadedPlaylist = _loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (_loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    
    public static String getPackagePrefix() {
        return _PACKAGE_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        _currentPlaylist = playlist;
    }
    
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it wraps the playlist in a new loader and writes it, ending in SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing _loader lets a cancel request mark this loader cancelled; onDestroy skips
            // it while the status is SAVING.
            _loader = new Playlist.PlaylistLoader(playlistToSave);
            if (_loader != null) {
                try {
                    _loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Static so any component can read the last persisted status without a service instance. The
     * stored text comes from name() in saveStatus, which is why valueOf can map it back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(_PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * The in-memory copy feeds broadcast extras, and the persisted copy feeds the static is...
     * checks, so both must change together.
     */
    private void setStatus(PlaylistStatus status) {
        _status = status;
        saveStatus(_PREF_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String savedFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(_EXTRA_FILENAME, savedFilename);
        _broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit() writes synchronously, which is acceptable on the worker thread and means the write
     * has finished when setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Reads _status for EXTRA_STATUS, so each caller calls setStatus before this to report the
     * right failure.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, _status.name());
        if (filename != null) {
            intent.putExtra(_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(_EXTRA_PLAYLIST_ID, playlistId);
        }
        _broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return _currentPlaylist;
    }
    
    /**
     * The persisted status lets another component ask this without binding to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, before any intent is handled, because every broadcast path uses it. The
        // broadcasts reach only receivers registered in this process.
        _broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so a save in progress is not marked cancelled; an
        // expander is cancelled in every case.
        if (_status != PlaylistStatus.SAVING) {
            if (_loader != null && (_loader.isPending() || _loader.isRunning())) {
                _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (_expander != null && (_expander.isPending() || _expander.isRunning())) {
            _expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, handling queued intents one at a time in the
        // order they arrived.
        if (intent != null) {
            final String action = intent.getAction();
            if (_ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(_EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                long maxAgeMillis = intent.getLongExtra(_EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel that arrived during the load shows up through the flag or the
                    // loader's state, and cancellation wins over any result that was returned.
                    if (_cancelled ||
                            _loader != null && _loader.isCancelled() ||
                            _expander != null && _expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        // Reached with status NOT_FOUND, STALE or ERROR_LOADING.
                        Intent undeliverableMessage = new Intent();
                        undeliverableMessage.setAction(_BROADCAST_PLAYLIST_NOT_LOADED);
                        undeliverableMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        undeliverableMessage.putExtra(EXTRA_STATUS, _status.name());
                        undeliverableMessage.putExtra(_EXTRA_FILENAME, filename);
                        _broadcastManager.sendBroadcast(undeliverableMessage);
                    } else if (loadedPlaylist != null) {
                        Intent message = new Intent();
                        message.setAction(BROADCAST_PLAYLIST_LOADED);
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on a successful, uncancelled load.
                        _currentPlaylist = loadedPlaylist;
                        message.putExtra(_EXTRA_FILENAME, filename);
                        message.putExtra(_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        _broadcastManager.sendBroadcast(message);
                    }
                }
            } else if (_ACTION_EXPAND.equals(action)) {
                // Expands whatever _currentPlaylist holds, so a load or setCurrentPlaylist must
                // come first. With no playlist the request ends as ERROR_EXPANDING with no
                // playlist ID.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = _currentPlaylist;
                String expandedPlaylistId = null;
                Playlist expandedPlaylist = null;
                String savedFilename = null;
                if (playlistToExpand != null) {
                    boolean saveAfterExpanding = false;
                    expandedPlaylistId = playlistToExpand.id;
                    // A missing resource-ID extra defaults to 0, which names no resource, so
                    // getStringArray throws Resources.NotFoundException. Callers must supply all
                    // four IDs.
                    int filesResId = intent.getIntExtra(_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(_EXTRA_TRACK_TYPES_RES_ID, 0);
                    savedFilename = intent.getStringExtra(_EXTRA_FILENAME);
                    // A null filename still passes this check. With the save flag set, expansion
                    // succeeds and savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(savedFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                _EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked before any work starts; the return skips expansion and the result
                    // checks below.
                    if (_cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel can reach it during expand(); the
                            // source playlist's metadata is copied onto it first.
                            _expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.title);
                            if (_expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeStrings =
                                        resources.getStringArray(trackTypesResId);
                                _expander.description = playlistToExpand.description;
                                _expander.language = playlistToExpand.language;
                                _expander.author = playlistToExpand.author;
                                _expander.copyright = playlistToExpand.copyright;
                                expandedPlaylist = _expander.expand(files, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }
                    // Cancellation is tested first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if expand() returned a playlist.
                    if (_expander != null && _expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is persisted and broadcast before the optional save, which then
                        // moves the status through SAVING to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist, while _currentPlaylist below
                        // takes the expanded result.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        Intent message = new Intent();
                        message.setAction(_BROADCAST_PLAYLIST_EXPANDED);
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        _currentPlaylist = expandedPlaylist;
                        message.putExtra(_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        _broadcastManager.sendBroadcast(message);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, savedFilename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
            } else if (_ACTION_SAVE.equals(action)) {
                // Saves whatever _currentPlaylist holds when this intent reaches the front of the
                // queue, not when it was sent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(_currentPlaylist, intent.getStringExtra(_EXTRA_FILENAME));
            } else if (_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (_ACTION_CANCEL.equals(action)) {
                _cancelled = true;
                if (_loader != null) {
                    _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (_expander != null) {
                    _expander.cancel();
                }
                // The cancel intent is still passed to super.onStartCommand and queued;
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
