/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step goes through updateStatus, which keeps
 * the status in memory and also writes it to shared preferences, so other components can query it
 * with readStatus and the is… helpers without a service instance. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which expand and save then read, so those actions depend on
 * an earlier load or setCurrentPlaylist. Cancel intents are caught in onStartCommand on the main
 * thread, and onHandleIntent checks the cancel flags once the work returns.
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

public class Audio119444_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.ElraRia.Audio119444.PlaylistManager.";
	private static final String PREFS_NAME = "com.ElraRia.Audio119444.PlaylistManager";
	/**
	 * Extra keys use this prefix rather than ACTION_PREFIX, so senders and receivers must use
	 * these constants and not rebuild the strings.
	 */
	private static final String EXTRA_PREFIX = "com.ElraRia.PlaylistManager.";
	private static final String ACTION_LOAD = 
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = 
			ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = 
			ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Broadcast actions nest under the action prefix, so BCAST_ERROR is ACTION_PREFIX +
	 * "broadcast.ERROR".
	 */
	private static final String BCAST_PREFIX = 
			ACTION_PREFIX + "broadcast.";
	private static final String BCAST_PLAYLIST_LOADED = 
			BCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = 
			BCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED = 
			BCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BCAST_ERROR = 
			BCAST_PREFIX + "ERROR";
	private static final String BCAST_PLAYLIST_NOT_LOADED = 
			BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * updateStatus writes the literal "STATUS", which equals this key, so readStatus finds what
	 * the service stores.
	 */
	private static final String PREF_STATUS =
			"STATUS";

	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelRequested;
	/**
	 * In-memory copy of the persisted status, sent as EXTRA_STATUS in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = 
			PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy cancel the loader and expander from the main
	 * thread while the worker uses them.
	 */
	private volatile Playlist.PlaylistLoader 
			loader;
	private volatile Playlist.PlaylistExpander
			expander;
	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast path can use
	 * it.
	 */
	private LocalBroadcastManager 
			broadcaster;
	/**
	 * Static, so the playlist outlives a single service instance and survives between separate
	 * requests.
	 */
	private static Playlist currentPlaylist; 
	

	public Audio119444_PlaylistManager() {
		super("Audio119444_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, while an intent sent without
	 * this extra gets the one-day default.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				c, Audio119444_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);//Zero means no max age
		
		return intent;
	}
	
	/**
	 * Returns the playlist only if the load succeeds and is recent enough, otherwise null with the
	 * status already set. The one exception is a cancel, which leaves the status unchanged.
	 * Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before the start time, the
	 * age exceeds the limit and the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		PlaylistStatus errStatus;
		try	{
			// The time is taken before loading, so the age is measured from when the request
			// started.
			long curTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load returns without changing status, so the caller can report the cancel.
			if (loader.isCancelled()) {
				return null;
			}
			if (loader.hasFailed()) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long loadTimeMillis = loader.timestamp;
			if (maxAgeMillis > 0) {
				long ageMillis = curTimeMillis - loadTimeMillis;
				// A negative age means the timestamp is later than the start time, and that is
				// treated as stale too.
				if (ageMillis < 0 || ageMillis > maxAgeMillis) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			// FRESH is stored and AudioService is told before the caller stores currentPlaylist
			// and sends the loaded broadcast.
			playlist = loader.getPlaylist(this);
			updateStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch(FileNotFoundException e) {
			errStatus = PlaylistStatus.NOT_FOUND;
		} catch(IOException e) {
			e.printStackTrace();
			errStatus = PlaylistStatus.ERROR_LOADING;
		}
		// Both catch paths end here with playlist still null.
		updateStatus(errStatus);
		return playlist;
	}

	/**
	 * Reads the persisted status and returns UNKNOWN when the key is absent. valueOf needs the
	 * stored string to be an enum name, which holds because saveStatusPref writes status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper self) 	{
		SharedPreferences settings = 
				self.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings != null && settings.contains(PREF_STATUS)
				? PlaylistStatus.valueOf(settings.getString(PREF_STATUS, 
						PlaylistStatus.UNKNOWN.name()))
				: PlaylistStatus.UNKNOWN;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips saving and reports ERROR_SAVING with an
	 * error broadcast. The loader field is replaced with one that wraps the playlist. During
	 * SAVING, onDestroy leaves that loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {			
					loader.save(this, filename);
					saved = true;					
			} catch(IOException e) {
				e.printStackTrace();
			}	
		}
		if (saved) {
			updateStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Each status change is persisted at once, so readStatus in other components sees it.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				EXTRA_FILENAME,
				filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so the status is stored before the
	 * broadcast that follows. A receiver that calls readStatus then gets the new value.
	 */
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so receivers can tell NOT_FOUND, STALE and
	 * the CANCELLED_* and ERROR_* cases apart. The filename and id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				EXTRA_STATUS,
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper self) {
		PlaylistStatus mgrStatus = readStatus(self);
		return mgrStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper self) {
		PlaylistStatus mgrStatus = readStatus(self);
		return mgrStatus == PlaylistStatus.LOADING
				|| mgrStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper self) {
		PlaylistStatus mgrStatus = readStatus(self);
		return mgrStatus == PlaylistStatus.SAVING
				|| mgrStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override 
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader is not cancelled while SAVING, so a save that is in progress can finish. A pending
	 * or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding returns true for the whole
				// load.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result. A cancelled load returns null without
				// setting a status, and it is reported here as CANCELLED_LOADING.
				if (cancelRequested
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers that call getCurrentPlaylist
						// get this playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
								EXTRA_FILENAME,
								filename);
						broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else { 
					// The status here was set by loadPlaylist, as STALE, NOT_FOUND or
					// ERROR_LOADING, and it tells receivers why nothing was loaded.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							EXTRA_STATUS,
							status.name());
					broadcastIntent.putExtra(
							EXTRA_FILENAME,
							filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the filename is not empty and the flag is true. A
					// null filename passes this check, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelRequested) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						playlist = null;
						return;
					} else {
						playlist = null;
						if (currentPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(
										currentPlaylist.id, 
										currentPlaylist.title);
								if (expander != null) {
									String[] playlistFilenames = res.getStringArray(filesResId),
											playlistTitles = res.getStringArray(titlesResId),
											playlistDescriptions = res.getStringArray(descriptionsResId),
											playlistTrackTypes = res.getStringArray(trackTypesResId);
									expander.description = currentPlaylist.description;
									expander.language = currentPlaylist.language;
									expander.author = currentPlaylist.author;
									expander.copyright = currentPlaylist.copyright;
									playlist = expander
											.expand(playlistFilenames, playlistTitles, playlistDescriptions, playlistTrackTypes)
											.build();
								}
							}
						}
					}
					// A cancelled expander takes precedence over any result it produced.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService gets currentPlaylist while it still holds the playlist from
						// before expansion. The expanded one replaces it just below.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Runs after the expanded broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread, so a cancel takes effect while the worker is busy. The cancel
	 * intent still goes to super and is queued, and onHandleIntent ignores it when it arrives.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null 
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			
			if (loader != null) {
				// The state is set directly, and loadPlaylist checks isCancelled after load
				// returns.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf asks the service to stop, which leads to onDestroy.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
