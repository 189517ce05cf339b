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
public class Audio119311_PlaylistManager extends IntentService {
	// Static intent actions
	private static final String ACTION_LOAD = "com.ElraRia.Audio119311.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.ElraRia.Audio119311.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.ElraRia.Audio119311.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.ElraRia.Audio119311.PlaylistManager.action.CANCEL";

	// Static broadcasted intent actions
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ElraRia.Audio119311.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ElraRia.Audio119311.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ElraRia.Audio119311.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ElraRia.Audio119311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.ElraRia.Audio119311.PlaylistManager.broadcast.ERROR";
	
	// Static intent extras
	private static final String EXTRA_FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ElraRia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Shared Preferences
	private static final String SHARED_PREFERENCES_NAME = "com.ElraRia.Audio119311.PlaylistManager";
	private static final String SHARED_PREFERENCE_STATUS = "STATUS";
	
	// The playlist that most recently loaded or expanded
	private static Playlist currentPlaylist;
	
	// Whether the service has been cancelled
	private volatile boolean cancelled;
	
	// Helpers for loading and expanding
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	// Status of last load or expand
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Broadcast manager
	private LocalBroadcastManager bm;
	
	/**
	 * The name identifies the service's worker thread.
	 */
	public Audio119311_PlaylistManager() {
		super("Audio119311_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to load a particular file.
	 * If the service is already performing a task this action will be queued.
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio119311_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted. The 24-hour default applies only when this extra is absent.
		loadIntent.putExtra(EXTRA_MAX_AGE, (long) 0);
		return loadIntent;
	}

	/**
	 * Load a playlist from a file
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistLoader();
		if(this.playlistFile == null) {
			return null;
		}
		try {
			// Record the time that this occurs
			long currentTime = System.currentTimeMillis();
			
			// Load the playlist
			this.playlistFile.load(this, filename);
			
			// If the playlist couldn't be loaded return
			if(this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
				// A failed load that was not cancelled sets ERROR_LOADING. The caller
				// reports a cancel only if the loader itself shows it as cancelled.
				if(!this.playlistFile.isCancelled()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			
			// Check the system clock against the last modified date of the file
			long age = currentTime - this.playlistFile.timestamp;
			
			// Check that the playlist was not modified in a future time
			// The clock may have been changed or there was some
			// other problem getting the mtime of the file
			if(maxAge > 0) {
				// Age is measured from the time taken before the read. With maxAge 86400000 (24 h)
				// and a file modified 25 h earlier, age is 90000000, which is over maxAge, so the
				// playlist is STALE. A negative age, from a modification time ahead of the clock,
				// is also STALE.
				if((age < 0) || (age > maxAge)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			
			// Try to get the read the playlist from the file
			playlist = playlistFile.getPlaylist(this);
			
			// FRESH is set only after the whole file was read. A read failure jumps to the catch
			// blocks and leaves playlist null.
			this.setStatus(PlaylistStatus.FRESH);
			
			// AudioService is told before the caller sets currentPlaylist or broadcasts.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// The playlist was not found
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// The playlist wasn't able to be read from the file
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Loads an up-to-date status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Default status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get the state information from shared preferences
		String statusName;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(SHARED_PREFERENCE_STATUS)) {
			// There is status information
			statusName = prefs.getString(SHARED_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf needs the stored name to match a PlaylistStatus constant. saveStatus writes
			// it with name(), so the two must stay in step.
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.ElraRia.Audio119311.PlaylistManager.";
	}	
	
	/**
	 * Set the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that later SAVE and EXPAND requests act on.
		currentPlaylist = playlist;
	}
	
	/**
	 * Save a playlist to the given file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			// Set the error status
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Broadcast the error status
			this.broadcastError(filename, null);
			return;
		}
		
		// Update the status
		this.setStatus(PlaylistStatus.SAVING);
		
		// Use the loader to write to the file
		this.playlistFile = new Playlist.PlaylistLoader(playlist);
		if(this.playlistFile == null) {
			return;
		}

		// SAVING is already persisted here, so isSavingOrExpanding reports true while the file is
		// written.
		try {
			this.playlistFile.save(this, filename);
			
			this.setStatus(PlaylistStatus.SAVED);
			
			// Broadcast the saved status
			this.broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			// Set the error status
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Broadcast the error status
			e.printStackTrace();
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the status of the last load or expand
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field serves this instance. The static status queries read only shared preferences,
		// so every change must also be persisted.
		this.saveStatus(SHARED_PREFERENCE_STATUS, status);
	}
	
	/**
	 * Broadcasts a successfully saved playlist
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio119311_PlaylistManager.BROADCAST_PLAYLIST_SAVED)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(Audio119311_PlaylistManager.EXTRA_FILENAME, filename);
		this.bm.sendBroadcast(broadcast);
	}
	
	/**
	 * Saves the status information that will be retrievable from within the activity
	 */
	private void saveStatus(String name, PlaylistStatus status) {
		// Save status information in shared preferences
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if(prefs == null) {
			return;
		}
		SharedPreferences.Editor edit = prefs.edit();
		if(edit == null) {
			return;
		}
		edit.putString(name, status.name());
		// commit writes synchronously on the worker thread, so the new status is stored before any
		// broadcast that follows.
		edit.commit();
	}
	
	/**
	 * Creates and broadcasts an error intent
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		// The error carries the current status, so setStatus must be called before this.
		broadcast.setAction(Audio119311_PlaylistManager.BROADCAST_ERROR)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(Audio119311_PlaylistManager.EXTRA_STATUS, this.status.name());
		
		if(filename != null) {
			broadcast.putExtra(Audio119311_PlaylistManager.EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null) {
			broadcast.putExtra(Audio119311_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.bm.sendBroadcast(broadcast);
	}
	
	/**
	 * Whether an expansion is taking place
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if(status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	/**
	 * Whether a load or expansion is taking place
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if(status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Whether a save or expansion is taking place
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if(status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	// Get the current playlist
	static Playlist getCurrentPlaylist() {
		return Audio119311_PlaylistManager.currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Create the broadcast manager
		this.bm = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel loading or expanding if they are running
		if(this.status != PlaylistStatus.SAVING) {
			// While saving, the loader is writing the file and is left to finish. Only a load in
			// progress is cancelled.
			if(this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending())) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set the status
			this.setStatus(PlaylistStatus.LOADING);
			
			// Set flags and data
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// This default is used only when the extra is missing, since createLoadIntent always
			// sets 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000); // 24 hrs
			
			// Do not try to load if the filename is blank
			if(filename == null || "".equals(filename)) {
				// Set the error status
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			
				// Broadcast the error status
				this.broadcastError(filename, null);
				return;
			}
			
			// Load the playlist file specified
			Playlist playlist = this.loadPlaylist(filename, maxAge);
			
			// Do not send the completed broadcast if the service was cancelled
			if(this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				// Cancellation can come from onStartCommand or from the loader or expander state.
				// Any of them turns a finished load into CANCELLED_LOADING.
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				// Broadcast the error status
				this.broadcastError(filename, null);
				return;
			}
			
			// If the playlist was successfully loaded return a message
			if(playlist != null) {
				// Loading successful, broadcast the intent
				if(playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(Audio119311_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Set the current playlist
					Audio119311_PlaylistManager.currentPlaylist = playlist;
					
					broadcast.putExtra(Audio119311_PlaylistManager.EXTRA_FILENAME, filename);
					broadcast.putExtra(Audio119311_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					
					// currentPlaylist is assigned before sending, so receivers that call
					// getCurrentPlaylist see the new playlist.
					this.bm.sendBroadcast(broadcast);
				}
			}
			else {
				// The playlist failed to load
				Intent broadcast = new Intent();
				broadcast.setAction(Audio119311_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why loading failed. It is STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcast.putExtra(Audio119311_PlaylistManager.EXTRA_STATUS, this.status.name());
				broadcast.putExtra(Audio119311_PlaylistManager.EXTRA_FILENAME, filename);
				
				this.bm.sendBroadcast(broadcast);
			}
		}
		else if(ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			
			// Get the current playlist
			Playlist playlist = Audio119311_PlaylistManager.currentPlaylist;
			
			// Flags
			String filename = null;
			Resources res = null;
			Playlist expandedPlaylist = null;
			boolean savePlaylist = false;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			
			if(playlist == null) {
				// Set the error status
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			
				// Broadcast the error status
				this.broadcastError(filename, null);
				return;
			}
			else {
				// All four array resource ids come from the intent. A missing one stays 0 and is
				// passed to getStringArray as is.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			}
			
			// Get the filename of the file to save the expanded playlist
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// With the flag set and a null filename, savePlaylist is still called and reports
			// ERROR_SAVING.
			if("".equals(filename) ||
					!intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				// Blank filename or flag not set, don't save the playlist
				savePlaylist = false;
			}
			else {
				savePlaylist = true;
			}
			
			// Don't continue if the service was cancelled
			if(this.cancelled) {
				// Set the error status
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				// Broadcast the error status
				this.broadcastError(null, playlist.id);
				return;
			}
			else if(playlist != null) {
				res = this.getResources();
				if(res != null) {
					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if(this.expander != null) {
						// The arrays go to expand in this order: files, titles, descriptions,
						// track types.
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						
						this.expander.description = playlist.description;
						this.expander.language = playlist.language;
						this.expander.author = playlist.author;
						this.expander.copyright = playlist.copyright;
						
						expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Do not continue if the service was cancelled
			if(this.expander != null && this.expander.isCancelled()) {
				// Set the error status
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				// Broadcast the error status
				this.broadcastError(null, playlist.id);
				return;
			}
			
			if(expandedPlaylist != null) {
				// Set the status
				this.setStatus(PlaylistStatus.EXPANDED);
				
				// This receives the playlist as it was before expansion, not expandedPlaylist.
				AudioService.onPlaylistExpanded(playlist);
				
				// Make sure this was successful
				if(expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(Audio119311_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED)
						.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Set the current playlist
					Audio119311_PlaylistManager.currentPlaylist = expandedPlaylist;
					
					// Add the id of the playlist that has been expanded
					broadcast.putExtra(Audio119311_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					
					// currentPlaylist already holds the expanded playlist when this is sent.
					this.bm.sendBroadcast(broadcast);
				}
				
				if(savePlaylist) {
					// Saving happens only after the expanded broadcast, and it sends its own SAVED
					// or error broadcast.
					this.savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				// Set the status
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				// Broadcast the error status
				this.broadcastError(null, playlist.id);
			}
		}
		else if(ACTION_SAVE.equals(action)) {
			// SAVING is set here and again inside savePlaylist. A null current playlist or a blank
			// filename turns it into ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Save the current playlist to the given file
			this.savePlaylist(currentPlaylist, filename);
		}
		else if(ACTION_CANCEL.equals(action)) {
			// Do nothing, cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, before it is queued. A CANCEL
		// therefore takes effect while an earlier request is still running on the worker thread.
		if(intent != null) {
			// Don't start an intent if there is a CANCEL request
			if(Audio119311_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
				// Cancel the service and return
				this.cancelled = true;
				// cancelled stays true for the rest of this instance, so requests already queued
				// behind the running one see it.
				if(this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
