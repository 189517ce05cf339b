/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app with a local broadcast. Progress is kept as a PlaylistStatus
 * in a field and also persisted under the "STATUS" key in shared preferences, so the static query
 * methods can read it from other components. A loaded or expanded playlist goes into the static
 * currentPlaylist, which later expand and save requests read. Cancel requests are seen first in
 * onStartCommand on the main thread, which sets flags that the worker checks after a load and
 * before and after an expansion.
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
 * Handles intent actions regarding playlists.
 */
public class Audio119439_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file that holds the "STATUS" key; setStatus writes it and the static
	 * getStatus reads it, so the status outlives a single service instance.
	 */
	private static final String PREFS_NAME = "com.ElraRia.Audio119439.PlaylistManager";

	// actions this service responds to
	private static final String ACTION_LOAD = "com.ElraRia.Audio119439.PlaylistManager.action.LOAD";
	/**
	 * Expansion reads the four resource-id extras below plus the filename and save flag.
	 */
	private static final String ACTION_EXPAND = "com.ElraRia.Audio119439.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ElraRia.Audio119439.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ElraRia.Audio119439.PlaylistManager.action.CANCEL";

	// actions this service broadcasts
	private static final String ACTION_PLAYLIST_LOADED = "com.ElraRia.Audio119439.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ElraRia.Audio119439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.ElraRia.Audio119439.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.ElraRia.Audio119439.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.ElraRia.Audio119439.PlaylistManager.broadcast.ERROR";

	/**
	 * Ids of string-array resources passed to getStringArray during expansion; each defaults to 0
	 * when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less disables the age check in loadPlaylist; when the extra is absent
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ElraRia.PlaylistManager.extra.STATUS";

	/**
	 * Saving after expansion also needs a non-empty filename.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Assigned in onCreate, so every broadcast helper relies on the service having been created.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// have to store the playlist loaded by the worker thread into a variable accessible
	// by the thread invoking the static methods
	private static Playlist currentPlaylist;

	/**
	 * Replaced with a new loader or expander for each request, so a cancel from the main thread
	 * reaches the one currently in use.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a cancel request in onStartCommand and read by the worker thread.
	 */
	private volatile boolean cancelled;

	public Audio119439_PlaylistManager() {
	    super("Audio119439_PlaylistManager");
	}

    /**
     * Puts a max age of 0, so a load started with this intent never treats the file as stale.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio119439_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    	return intent;
    }

    /**
     * Creates a fresh loader, loads the file and returns the playlist only when the load was
     * neither cancelled nor failed and is not expired; otherwise it returns null and the status
     * tells why. A cancelled load leaves the status unchanged here, and onHandleIntent then
     * reports it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	playlistStore = new Playlist.PlaylistLoader();
    	if (null != playlistStore) {
    		try {
				// Taken before loading, so age is measured from the start of the request. Example:
				// with a limit of 86400000 and a timestamp 90000000 ms before now, age exceeds the
				// limit and the status becomes STALE; a timestamp in the future also counts as
				// expired when a limit is set.
				long now = System.currentTimeMillis();
				playlistStore.load(this,  filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					boolean expired = false;
					long age = now - playlistStore.timestamp; 
					// a maxAgeMillisecs of 0 or less means no age limit
					expired = (maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs);
					if (expired) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
		                AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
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

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that matches no constant
     * makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (null != prefs) {
    		if (prefs.contains("STATUS")) {
    			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }
    
    /**
     * Returns the preferences name followed by a dot, which differs from the name this class opens
     * its own preferences with.
     */
    public static String getPreferencesName() {
    	
    	return PREFS_NAME + ".";
    }

    
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast; success gives SAVED and a saved broadcast. SAVING is set before writing so
	 * that onDestroy leaves the running loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) { 
		boolean okay = false;
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (null != playlistStore) {
		    	try {
					playlistStore.save(this, filename);
					okay = true;
		    		setStatus(PlaylistStatus.SAVED);
		    		// communicate the saved file
		            broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// handle any error
		if (!okay) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
		
	}

	/**
	 * Persists every change straight away, so a static status query from another component sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus aStatus) {
    	status = aStatus;
    	saveStatusPreference("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
        // communicate saving of the file to the UI
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatusPreference(String statusKey, PlaylistStatus aStatus) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (null != prefs) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (null != editor) {
	        	editor.putString(statusKey, aStatus.name());
	        	
				// commit writes synchronously, which is acceptable here because this runs on the
				// worker thread.
				editor.commit();
			}
    	}
    	
	}
    
	/**
	 * Always carries the current status name, so receivers can tell which operation failed and
	 * how; filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // NOTE: we might not have an affected filename or playlistId
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (null != filename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(broadcastIntent);
		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * An expansion also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Local broadcasts reach receivers within this app's process only.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * A loader still pending or running is cancelled unless a save is in progress, while an
     * expander is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        // make sure not to interrupt saving a playlist
    	if (PlaylistStatus.SAVING != status && null != playlistStore && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }
    
	/**
	 * Handle various intent actions
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled in arrival order on one worker thread, so a load, expand and save
		// never overlap.
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // one day by default
	            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	            if (null != filename && !"".equals(filename)) {
	            	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	        		// Cancellation is checked first, so a cancelled request reports
	        		// CANCELLED_LOADING even if a playlist came back. A null playlist without
	        		// cancellation leads to the not-loaded broadcast, whose status tells STALE,
	        		// NOT_FOUND and ERROR_LOADING apart.
	        		if (cancelled || (null != playlistStore && playlistStore.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	            	}
	        		else if (null != playlist) {
	                	handlePlaylistLoaded(playlist, filename);
	            	}
	        		else {
	            		broadcastPlaylistNotLoaded(filename);
	            	}
	            }
	            else {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Read once into a local, so a concurrent setCurrentPlaylist cannot change the
	        	// playlist partway through the expansion.
	        	final Playlist current = currentPlaylist;
	        	if (null != current) {
		        	Playlist playlist = null;
	            	final String playlistId = current.id;
	            	// Each id must name a string-array resource for the getStringArray calls below
	            	// to succeed.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // A null filename passes this test, and savePlaylist then rejects it with
		            // ERROR_SAVING.
		            final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	// A cancel that arrived before expansion starts returns without building
		        	// anything.
		        	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, current.id);
	            		return;
	            	}
	            	else if (null != current) {
	            		final Resources resources = getResources();
	            		if (null != resources) {
	                    	playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
	            			if (null != playlistExpander) {
	                			String files[] = resources.getStringArray(filesResId);
	                            String titles[] = resources.getStringArray(titlesResId);
	                            String descriptions[] = resources.getStringArray(descriptionsResId);
	                            String trackTypes[] = resources.getStringArray(trackTypesResId);

	                            playlistExpander.description = current.description;
	                            playlistExpander.language = current.language;
	                            playlistExpander.author = current.author;
	                            playlistExpander.copyright = current.copyright;
	                            
	                            // expand the current playlist
	                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	                		}
	            		}
	                }
	            	// Cancellation during expansion wins over a built playlist.
	            	if (null != playlistExpander && playlistExpander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	            	}
	            	else if (null != playlist) {
	            		setStatus(PlaylistStatus.EXPANDED);
		                // AudioService receives the playlist as it was before expansion, while
		                // handlePlaylistExpanded stores the expanded one as currentPlaylist.
		                AudioService.onPlaylistExpanded(current);
		            	handlePlaylistExpanded(playlist);
		            	// Saving happens after the expanded broadcast, and it can still change the
		            	// status to SAVED or ERROR_SAVING.
		            	if (save) {
		            		savePlaylist(playlist, filename);
		            	}
	            	}
	            	else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	            	}
	        	}
	        	else {
	        		// With no current playlist there is nothing to expand, so the error carries
	        		// neither filename nor id.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        }
	        else if (ACTION_SAVE.equals(action)) { 
	        	// Saves whatever currentPlaylist holds at this point; savePlaylist handles a null
	        	// playlist or filename.
	        	setStatus(PlaylistStatus.SAVING);
	        	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) { 
	        	// cancelling is handled in onStartCommand
	        }
	    }
	}
	
	/**
	 * Cancels a running load or expansion when a cancel request arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as an intent arrives, before the worker takes it, so a
		// cancel reaches a load or expansion already in progress. The call to super still queues
		// the cancel intent, which onHandleIntent then ignores.
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != playlistStore) {
		    		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	// cancel the current expand request
		    	if (null != playlistExpander) {
		    		playlistExpander.cancel();
		    	}
				// Stopping the service leads to onDestroy, which cancels any work still pending or
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Includes the status so receivers can tell a stale file from a missing or unreadable one.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
        // communicate failure to open file to the UI
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void handlePlaylistLoaded(Playlist playlist, String filename) {
		if (null != playlist) {
            // communicate loading of the file to the UI
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	// Stored before the broadcast, so a receiver calling getCurrentPlaylist gets this
        	// playlist.
        	currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
	    }
	}

	private void handlePlaylistExpanded(Playlist playlist) {
        if (null != playlist) {
            // communicate completion of the expansion to the UI
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	// Stored before the broadcast for the same reason, replacing the playlist that was
        	// expanded.
        	currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
	    }
	}
}
