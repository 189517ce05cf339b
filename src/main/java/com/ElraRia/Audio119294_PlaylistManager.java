/*
 * Runs playlist load, expand and save jobs in a background IntentService, one intent at a time on
 * its worker thread, and reports each outcome through local broadcasts. Each job records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through readStatus and the isLoading, isExpanding and isSaving helpers. The playlist last loaded
 * or expanded is kept in a static field. The expand action builds from that field and the save
 * action writes it out, so both need a prior load or a call to setCurrentPlaylist. Cancel requests
 * arrive through onStartCommand on the main thread, which sets volatile flags that the worker
 * checks after its work.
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
public class Audio119294_PlaylistManager extends IntentService {
	/**
	 * Name of the SharedPreferences file that holds the persisted status under STATUS_KEY.
	 */
	private static final String PREFS_NAME = "com.ElraRia.Audio119294.PlaylistManager";
	private static final String PREFS_PREFIX = "com.ElraRia.Audio119294.PlaylistManager.";
	/**
	 * Extras use this prefix, while actions and broadcasts use PREFS_PREFIX, so senders and
	 * receivers must match these exact strings.
	 */
	private static final String EXTRA_PREFIX = "com.ElraRia.PlaylistManager.";
	private static final String STATUS_KEY = "STATUS";
	private static final String LOAD_ACTION = PREFS_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = PREFS_PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = PREFS_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = PREFS_PREFIX
			+ "action.CANCEL";
	
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";	
	private static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String PLAYLIST_LOADED_BROADCAST = PREFS_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = PREFS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = PREFS_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = PREFS_PREFIX + "broadcast.ERROR";
	
	/**
	 * Static, so the playlist outlives a single service instance within the process;
	 * broadcastLoaded and broadcastExpanded replace it as a side effect.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio119294_PlaylistManager() {
		super("Audio119294_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service; passing it to startService queues a load with no
	 * age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(LOAD_ACTION, null, context,
				Audio119294_PlaylistManager.class);
		result.putExtra(FILENAME_EXTRA, filename);
		// A max age of 0 makes loadPlaylist accept a saved playlist of any age.
		result.putExtra(MAX_AGE_EXTRA, 0L);
		return result;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of this call
				// back to the loader's timestamp.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader matches neither branch, so the status stays LOADING and null
				// is returned; onHandleIntent then reports the cancellation.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					// Example: with maxAge 86400000 and a timestamp 1000 ms before now, age is
					// 1000 and the playlist is accepted; a timestamp later than now gives a
					// negative age and marks it STALE.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	static PlaylistStatus readStatus(ContextWrapper owner) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;	
		SharedPreferences prefs = owner.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			// With no saved value the result is UNKNOWN; a stored value is the enum name written
			// by putStatus.
			if (prefs.contains(STATUS_KEY))
				result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getPrefix(){
		return PREFS_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Keeps the field and the stored copy in step, because other components read only the stored
	 * copy through readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)  {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell failures apart, for example
		// ERROR_SAVING versus CANCELLED_EXPANDING.
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			intent.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context){
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load, and any pending or
		// running expansion, are cancelled when the service stops.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
				expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// LOADING is stored before the filename is checked, so a poller sees the job as
				// soon as it starts.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(FILENAME_EXTRA);
				// Without a max-age extra the limit defaults to 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a cancel request wins even when a
				// playlist was loaded.
				if ((cancelled) || 
					 ((loader != null) && loader.isCancelled()) ||
					 ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					broadcastLoaded(playlist, filename);
				}
				else {
					// Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra tells
					// receivers which one.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
					notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} 
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist last loaded or set; without one the job fails
				// at once.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = currentPlaylist.id;				
				// Each resource id must name a string array; the 0 default names none, so callers
				// supply all four.
				final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A null filename still reads the flag, but savePlaylist then rejects it and
				// reports ERROR_SAVING.
				boolean saveAfter = !("".equals(filename)) ? intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)
						: false;
				
				Playlist expanded = null;
				// Honours a cancel that arrived before expansion began.
				if (cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id); 
					return;
				}
				else if (currentPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander takes the id, title and metadata of the current playlist,
						// so the expanded playlist keeps them and adds the tracks from the four
						// arrays.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							String[] urls = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypeStrs = res.getStringArray(trackTypesResId);				
							expander.description = currentPlaylist.description;
							expander.language = currentPlaylist.language;
							expander.author = currentPlaylist.author;
							expander.copyright = currentPlaylist.copyright;
							
							expanded = expander.expand(urls, titles, descriptions, 
										trackTypeStrs).build();
						}
					}
				}
				
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId); 
				}
				else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// currentPlaylist still holds the unexpanded playlist here, because
					// broadcastExpanded replaces it with the expanded one on the next line.
					AudioService.onPlaylistExpanded(currentPlaylist); 
					broadcastExpanded(expanded);				
					// Saving runs in the same job, so the status moves from EXPANDED to SAVING and
					// then to SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(expanded, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist was last loaded, expanded or set; if there is none,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent
						.getStringExtra(FILENAME_EXTRA);
				
				savePlaylist(playlist, filename);				
			} 
			else if (CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * A missing playlist, a null or empty filename, or an IOException each leads to ERROR_SAVING
	 * and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if ((playlist != null) &&
			(filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist for writing and is stored in the field, so a cancel
			// request can reach it; onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent loaded = new Intent();
			loaded.setAction(PLAYLIST_LOADED_BROADCAST);
			loaded.addCategory(Intent.CATEGORY_DEFAULT);
			// This makes the loaded playlist the one that later expand and save jobs use.
			currentPlaylist = playlist;
			loaded.putExtra(FILENAME_EXTRA, filename);
			loaded.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(loaded);
		}			
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			expandedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(expandedIntent);
		}			
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier job.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				// The load and expand jobs check this flag after their work.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
