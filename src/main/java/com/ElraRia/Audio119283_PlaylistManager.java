/*
 * Runs playlist work on the IntentService's single worker thread. A load intent reads a stored
 * playlist and checks its age, an expand intent rebuilds the current playlist from four
 * string-array resources, and a save intent writes the current playlist to a file. Results go out
 * as local broadcasts, and a loaded or expanded playlist becomes the static current playlist
 * before its broadcast is sent. Each step is written through setStatus to shared preferences, so
 * the static getStatus helpers can read progress from any context. A cancel intent is caught in
 * onStartCommand on the main thread and flags the running loader or expander, which the worker
 * checks once the load or expansion returns.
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
 * A background service which will load, expand, and save playlists.
 * Communicates with our Activities by sending broadcasts.
 */

public class Audio119283_PlaylistManager extends IntentService {
	
	/**
	 * Shared by all instances. It is set by the loaded and expanded broadcasts or by
	 * setCurrentPlaylist, and it is the input to expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because it is written on the worker thread and read on the main thread in
	 * onDestroy. Every change is also copied to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set by a cancel intent and not cleared afterwards, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	
	public static final String ACTION_PREFIX = "com.ElraRia" + "." + "Audio119283" + "." + "PlaylistManager" + ".";
	private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast" + "."; 
	private static final String EXTRA_PREFIX = "com.ElraRia" + "." + "PlaylistManager" + ".";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME= EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
		
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";	

	private static final String PREF_FILENAME = "com.ElraRia.Audio119283.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86400000, the default maximum age of a loaded playlist.
	 */
	private static final long DAY_MILLISECS = 86400000L;
		
	public Audio119283_PlaylistManager() {
		super("Audio119283_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this local manager, so only receivers in this app's process
		// get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// clean up resources
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status.
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the age check in loadPlaylist, so any playlist that loads is
		// accepted however old.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio119283_PlaylistManager.class);
		intent.putExtra(Audio119283_PlaylistManager.EXTRA_FILENAME, filename);	
		intent.putExtra(Audio119283_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/*
	 * Loads, expands or saves a playlist, as the intent's action asks.
	 * 
	 * @param intent The intent passed to startService().
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With the one-day default, a playlist stamped 25 hours ago has an age of 90000000
				// ms, which is over 86400000. It is marked STALE, no playlist is returned, and the
				// not-loaded broadcast carries that status.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS); // one day by default
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is tested first, so a playlist that did load is still reported
					// as a cancel if a cancel intent arrived meanwhile.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);								
					}
					else if (playlist != null) {						
						broadcastLoaded(filename, playlist);						
					}
					else {
						broadcastNotLoaded(filename);
					}
				}
				else {
					// A null or empty filename is an error, and the loader is not used.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist was last loaded, expanded or set. With
				// none, it ends in the error branch below with no playlist ID.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					Playlist newPlaylist = null;
					String playlistId = oldPlaylist.id; // for error reporting
					// All four ids must name string-array resources. 0 is not a valid resource id,
					// and getStringArray throws for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME); // may be blank ("") or null, if not to be saved
					// A null filename does not turn saving off here. With the flag true,
					// savePlaylist rejects it and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id); // pass the playlist ID to the UI
						return;
					}
					else { 
						Resources resources = getResources();
						if (resources != null) { 
							// The id and title go into the expander here and the other metadata
							// below. The track lists come only from the resources.
							builder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (builder != null) {
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descrsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								builder.description = oldPlaylist.description;
								builder.language = oldPlaylist.language;
								builder.author = oldPlaylist.author;
								builder.copyright = oldPlaylist.copyright;
								newPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// builder.cancel() may be called from onStartCommand while expand runs, so
					// this is tested before the result is used.
					if (builder != null && builder.isCancelled()) { // if specifically cancelled 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId); // pass the playlist ID to the UI
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(oldPlaylist);
						
						if (newPlaylist != null) {
							broadcastExpanded(newPlaylist);						
						}

						// broadcastExpanded has already made newPlaylist current, so receivers see
						// it before the save starts.
						if (saveAfterExpanding)	{ // after the expanded broadcast
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId); // pass the playlist ID to the UI
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist. If there is none, or the filename is null or
				// empty, savePlaylist broadcasts ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);	

			} else if (ACTION_CANCEL.equals(action)) {
   				// handled in onStartCommand
			}
		}


	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// work already running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (builder != null) {
					builder.cancel();
				}

				// stopSelf() ends the service even with intents still queued. IntentService's
				// onDestroy then quits its worker looper.
				stopSelf(); // force onDestroy() to be called
			}
		}



		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) { 
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader(); 
		
		if (loader != null) {
			try {
				// The time is taken before the load, so age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader leaves playlist null and the status at LOADING. The caller
				// then reports the cancel.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age, from a timestamp later than now, also counts as stale. A max
					// age of 0 or less skips the check.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				// A missing file gets its own status, so the not-loaded broadcast can tell it
				// apart from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);			
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in loader so a cancel or onDestroy can reach the saving loader too.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);				
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);						
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}		
		}
		// Reached by a null playlist, a null or empty filename, or an IOException, since success
		// returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is persisted, so other components can read it through getStatus.
		putStatus(PREF_STATUS, status);
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the persisted value, so the status needs no service instance and outlasts the
		// service. It is UNKNOWN if nothing has been stored.
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}			
		}
		return status;
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a getStatus call right after setStatus sees
				// the new value.
				editor.commit();
			}			
		}		
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private void broadcastLoaded(String filename, Playlist newPlaylist) {
		Intent intent = new Intent();
		intent.setAction(Audio119283_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver calling getCurrentPlaylist gets this playlist.
		currentPlaylist = newPlaylist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio119283_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells why the playlist was not loaded, for example STALE or NOT_FOUND from
		// loadPlaylist.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(Playlist newPlaylist) {
		Intent intent = new Intent();
		intent.setAction(Audio119283_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = newPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio119283_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio119283_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is always sent. Filename and playlist ID are sent only when given: loads report
		// the filename, expands the ID.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}		
		broadcastManager.sendBroadcast(intent);		
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// These read the persisted status, not this instance's field, so they work from any
		// Activity.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
}
