/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can poll it through readStatus and
 * the isXxx helpers. The static loadedPlaylist is shared by the three actions: load and expand
 * replace it, while expand and save read it. A cancel intent is acted on in onStartCommand, on the
 * main thread, and the worker checks the volatile flags and the loader's or expander's own cancel
 * state after each step.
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

public class Audio119316_PlaylistManager extends IntentService {
	
	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio119316_PlaylistManager() {
		super("Audio119316_PlaylistManager");
	}

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist reuses this field for the saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; loads and expands check it after the load and before building.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; it is set on each successful load or
	 * expand broadcast and through setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	private static final String ACTION_PREFIX = "com.ElraRia.Audio119316.PlaylistManager.";
	private static final String COMPONENT = "com.ElraRia.Audio119316.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	// Extras use a prefix without the "Audio119316." part
	private static final String EXTRA_PREFIX = "com.ElraRia.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String PREF_KEY_STATUS = "STATUS";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist loads
	 * whatever its timestamp.
	 */
	static Intent newLoadIntent(Context fromContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, fromContext, Audio119316_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
	        // Cancel is handled here rather than in onHandleIntent, because queued intents wait
	        // until the current one finishes, so a queued cancel would arrive too late to stop it.
	        if(ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	    		if(loader != null)
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		if(expander != null)
	    			expander.cancel();
	    		stopSelf();
	        }
		}	
	    // The cancel intent is still queued; its branch in onHandleIntent does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saver, so it is left alone and the write is not
		// marked cancelled.
		boolean saving = status == PlaylistStatus.SAVING;
		if(!saving && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;
		String action = intent.getAction();
        if(ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// If the extra is missing, the default maximum age is 86400000 ms, which is 24 hours.
    		long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
    		if(filename == null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
        		// The filename may be null here, and broadcastError then omits the filename extra.
        		broadcastError(filename, null);
    		}
			else {
	    		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	    		// A cancel can come from the flag, the loader or the expander, so all three are
	    		// checked before the result is trusted.
	    		boolean isCancelled = cancelled;
	    		if(!isCancelled) {
	    			if(loader != null && loader.isCancelled()) isCancelled = true;
	    			else if(expander != null && expander.isCancelled()) isCancelled = true;
	    		}
	    		if(isCancelled) {
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	    		}
	    		else if(playlist != null) {
					// A null playlist reaches broadcastPlaylistNotLoaded with whatever status
					// loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastPlaylistLoaded(playlist, filename);
	    		}
	    		else {
					broadcastPlaylistNotLoaded(filename);
	    		}
			}
        }
        else if(ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// Copied to a local so that later writes to the static field do not change which
        	// playlist this run expands.
        	Playlist playlistToExpand = loadedPlaylist;
        	if(playlistToExpand != null) {
        		String playlistId = playlistToExpand.id;
	    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// A null filename still gives true here, and savePlaylist then reports
	    		// ERROR_SAVING.
	    		boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    		
	    		Playlist expandedPlaylist = null;
	    		if(cancelled) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
	    			return;
	    		}
	    		else if(playlistToExpand != null) {
		    		final Resources res = getResources();
		    		if(res != null) {
			    		// Metadata is copied from the loaded playlist, and the four resource
			    		// arrays give the file, title, description and track type for each track.
			    		this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
			    		if(this.expander != null) {
				    		String[] files = res.getStringArray(filesResId);
				    		String[] titles = res.getStringArray(titlesResId);
				    		String[] descriptions = res.getStringArray(descriptionsResId);
				    		String[] trackTypes = res.getStringArray(trackTypesResId);
				    		this.expander.description = playlistToExpand.description;
				    		this.expander.language = playlistToExpand.language;
				    		this.expander.author = playlistToExpand.author;
				    		this.expander.copyright = playlistToExpand.copyright;
				    		expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
			    		}
		    		}
	    		}
	    		// A cancel during expand or build discards any playlist that was built.
	    		if(expander != null && expander.isCancelled())
	    		{
	    			// Checked before the result, so a playlist built after a cancel is never
	    			// broadcast.
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
	    		}
	    		else if(expandedPlaylist != null) {
	    			setStatus(PlaylistStatus.EXPANDED);
	    			
	    			AudioService.onPlaylistExpanded(playlistToExpand);
					broadcastPlaylistExpanded(expandedPlaylist);
					// Saving runs after the expanded broadcast, so the status goes from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if(saveAfter)
						savePlaylist(expandedPlaylist, filename);
	    		}
	    		else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	    		}
        	}
    		else {
    			// With no loaded playlist, the error carries neither a filename nor a playlist id.
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
    		}
				
        }
        else if(ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
			// A null loadedPlaylist or a missing filename ends as ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if(ACTION_CANCEL.equals(action)) {
        	// Handled in onStartCommand
        }
		
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
	 * on a stored name that is not a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(COMPONENT, MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * The field must be set before any broadcast, because the broadcasts copy status.name() into
	 * EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_KEY_STATUS, status);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
    	// Write status to shared prefs so it is available to others
		SharedPreferences prefs = getSharedPreferences(COMPONENT, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a reader polling readStatus sees the new status
				// before the following broadcast goes out.
				editor.commit();
			}
		}
	}
	
	/**
	 * These helpers read the persisted status, so they work from any context without holding a
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio119316_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
		    	// The time is taken before loading, so the age is measured from the start of the
		    	// load.
		    	long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel the status stays LOADING here, and onHandleIntent replaces it with
				// CANCELLED_LOADING.
				if(loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if(!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					long age = now - loader.timestamp;
					// A timestamp in the future (negative age) also counts as stale. For example,
					// with a max of 86400000 and a timestamp 90000000 ms old, the age is greater
					// than the max, so the result is STALE and null.
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			try {
				// Replaces any earlier loader in the field with one that wraps the playlist to
				// write.
				this.loader = new Playlist.PlaylistLoader(playlist);
				if(loader == null) return;
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending, so receivers calling getLoadedPlaylist get this playlist.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Tells receivers why nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces the loaded one, so a later ACTION_SAVE writes the
		// expanded version.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Each extra is added only when known; receivers must handle either one being absent.
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}	

}
