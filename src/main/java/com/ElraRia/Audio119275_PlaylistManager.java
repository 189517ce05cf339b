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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results via local broadcasts.
 */
public class Audio119275_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both read this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander are replaced for each request on the worker thread and read from the
	 * main thread so a cancel reaches the current one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared on this instance, so every later load or
	 * expand handled by the same instance reports cancelled.
	 */
	private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives the service between requests; SAVE and EXPAND work on
     * whatever LOAD, EXPAND or setCurrentPlaylist stored last.
     */
    private static Playlist loadedPlaylist = null;
	
	/**
	 * An {@link IntentService} must always have a constructor that calls the
	 * super constructor. The string supplied to the super constructor is used
	 * to give a name to the {@link IntentService}'s background thread.
	 */
	public Audio119275_PlaylistManager() {
		super("Audio119275_PlaylistManager");
	}	
	
	/**
	 * onCreate() is invoked before the first {@link Intent} is delivered via {@link #onHandleIntent(Intent)}.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
	}	
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while a worker
	 * request is still running; the intent is still queued and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The start command is used to cancel the service.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
                if (loader != null) {
                    // The loader's cancelled state is checked after load() returns in
                    // loadPlaylist.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
				// Stopping the service runs onDestroy, which cancels any remaining active loader
				// or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader used for saving is left running so the save can complete.
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loader unless we're in the process of saving the playlist.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String storageFileName = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// passes 0, which turns the age check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);
				if (storageFileName == null || "".equals(storageFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(storageFileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(storageFileName, maxAgeMillis);
				// A cancelled expander left over from an earlier request also makes this load
				// report CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(storageFileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
                        Intent successIntent = new Intent();
                        successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist see
                        // this playlist.
                        loadedPlaylist = playlist;
                        successIntent.putExtra(EXTRA_FILENAME, storageFileName);
                        successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(successIntent);								
					}
				} else {
                    Intent failIntent = new Intent();
                    failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    failIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND or ERROR_LOADING.
					failIntent.putExtra(EXTRA_STATUS, status.name());
					failIntent.putExtra(EXTRA_FILENAME, storageFileName);
                    broadcastManager.sendBroadcast(failIntent);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null loaded playlist or an empty name makes savePlaylist report ERROR_SAVING.
				savePlaylist(loadedPlaylist, fileName);				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalPlaylistId = playlist.id;
                // All four resource ids are required; 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                int trackListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String storageFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null name passes the empty check, so with the flag set savePlaylist is still
                // called and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(storageFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
					Resources resources = getResources();
					if (resources != null) {
						// Assigned to the field before building so a CANCEL arriving during
						// build() reaches this expander.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
                            String[] trackPaths = resources.getStringArray(trackListResId);
                            String[] trackTitles = resources.getStringArray(titleListResId);
                            String[] trackDescriptions = resources.getStringArray(descriptionListResId);
                            String[] trackTypes = resources.getStringArray(trackTypeListResId);
							expander.description = playlist.description;
							expander.language = playlist.language;
							expander.author = playlist.author;
							expander.copyright = playlist.copyright;
							expandedPlaylist = expander.expand(trackPaths, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}

                if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
                    return;
				} else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expanding; the expanded
                    // one is published through loadedPlaylist and the broadcast.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent successIntent = new Intent();
                        successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers see the expanded playlist.
                        loadedPlaylist = expandedPlaylist;
                        successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(successIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so the status moves on to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, storageFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().  Just listed here as info.
            }
		}
	}
	
	/**
	 * Load a playlist from local storage via the playlist loader. 
     * The local file will not be read if it has expired.
	 * 
     * @param storageFileName   The name of the file containing the serialized playlist. 
     * @param maxAgeMillis      The maximum age in ms of the file to load. If the file's timestamp
     *                          is older than this amount, it will not be loaded.
     *
	 * @return  The deserialized {@link Playlist} object.
	 */
	private Playlist loadPlaylist(String storageFileName, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// Taken before load() so the time spent loading does not count toward the file's age.
			long expiryTime = System.currentTimeMillis();
			Playlist playlist = null;
			loader.load(this, storageFileName);
			if (loader.isCancelled() || loader.hasFailed()) {
				// The loader was cancelled or failed.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Check to see if the cached playlist is too old to use.
			long cacheAgeMillis = expiryTime - loader.timestamp; 
			// Example: max age 86400000 and a file written 25 hours ago gives an age of 90000000,
			// so STALE. A future timestamp (negative age) is also STALE. A max age of 0 or less
			// skips the check.
			if (maxAgeMillis > 0 && (cacheAgeMillis < 0 || cacheAgeMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// Read only after the age check, so stale files are never deserialized.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
	        // Notify the AudioService of the new playlist.
	        AudioService.onPlaylistLoaded(playlist);
	        return playlist;
		} catch (FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}	
	
	/**
	 * Write the playlist to local storage.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader while the status is SAVING keeps onDestroy from cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Broadcast a successful save.
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent successIntent = new Intent();
		successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		successIntent.addCategory(Intent.CATEGORY_DEFAULT);
		successIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(successIntent);
	}	
	

	/**
	 * Broadcast a playlist error.
	 */
	private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell the cause apart, since all failures share this
        // action.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
	}
		
	/**
	 * Set the status of this manager and save it to internal storage. 
	 * Internally, use this method to set the service status so it can be persisted across calls to the service.
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// Kept in memory and persisted so the static readers can see the status without binding to
		// the service.
		this.status = status;
		saveStatus(PM_KEY_STATUS, status);
	}
	
	/**
	 * Save the player status to shared preferences.
	 * @param key
	 * @param value
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously on the worker thread, so readStatus sees the value
				// once setStatus returns.
				editor.commit();
			}
		}				
	}
	

	/**
	 * Read the player status from the shared preferences.
	 * @return
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PM_KEY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name is not a current enum
				// constant.
				playlistStatus = PlaylistStatus.valueOf(settings.getString(PM_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}	
	
	/**
	 * Set the currently loaded playlist.
	 * 
	 * @param loadedPlaylist
	 */
	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		Audio119275_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * Return the currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

    /**
     * Return a flag indicating if the playlist manager is expanding a playlist.
     *
     * @return A flag indicating if the playlist manager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Return a flag indicating if the playlist manager is currently loading or expanding a playlist.
     *
     * @return A flag indicating if the playlist manager is currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Return a flag indicating if the playlist manager is saving the playlist to
     * local storage or expanding the playlist.
     *
     * @return A flag indicating if the playlist manager is saving the playlist to
     *         local storage or expanding the playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}	
	
    /**
     * Prefix of the actions handled by this service.
     */
    final static String ACTION_PREFIX = "com.ElraRia.Audio119275.PlaylistManager.";
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";    
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    final static String BROADCAST_PREFIX = "com.ElraRia.Audio119275.PlaylistManager.broadcast.";
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; 
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";    
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; 

    /**
     * Extra keys use a different prefix from actions and broadcasts; senders and receivers must
     * use these constants.
     */
    public final static String EXTRA_PREFIX = "com.ElraRia.PlaylistManager.extra.";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";


    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
    private static final String PREFS_NAME = "com.ElraRia.Audio119275.PlaylistManager";
    private static final String PM_KEY_STATUS = "STATUS";

    // The maximum age to load a playlist from storage is one day.
    private static final long MAX_AGE_DEFAULT = 86400000L;

	    /**
	     * Max age 0 loads the stored file regardless of its age.
	     */
	    static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio119275_PlaylistManager.class);
    	loadIntent.putExtra(Audio119275_PlaylistManager.EXTRA_FILENAME, filename);
    	loadIntent.putExtra(Audio119275_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

}
