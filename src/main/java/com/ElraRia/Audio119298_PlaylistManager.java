/*
 * Runs playlist work on a background worker thread: it loads a playlist file, expands the loaded
 * playlist from string-array resources, or saves a playlist, and reports each outcome as a local
 * broadcast. onHandleIntent dispatches on the intent action; loading goes through loadPlaylist,
 * expanding builds a new playlist from the static loadedPlaylist, and saving goes through
 * savePlaylist. Each status change is written to a field and to shared preferences through
 * setStatus, so the static isLoading, isSaving and isExpanding checks can read progress from any
 * context. Cancel requests arrive on the main thread in onStartCommand and reach the worker only
 * through volatile flags and the current task objects.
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

public class Audio119298_PlaylistManager extends IntentService {
	/**
	 * Preferences file shared by storeStatus and readStatus, so the last status outlives the
	 * service instance.
	 */
	private static final String SETTINGS_NAMESPACE = "com.ElraRia.Audio119298.PlaylistManager";

	private static final String ACTION_LOAD = "com.ElraRia.Audio119298.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ElraRia.Audio119298.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ElraRia.Audio119298.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ElraRia.Audio119298.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_LOADED = "com.ElraRia.Audio119298.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "com.ElraRia.Audio119298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = "com.ElraRia.Audio119298.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "com.ElraRia.Audio119298.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ElraRia.Audio119298.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ElraRia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the last loaded or expanded playlist survives after the service stops when its
	 * queue empties; EXPAND and SAVE both start from it.
	 */
	private static Playlist loadedPlaylist;

	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}
	/**
	 * Volatile so a cancel on the main thread sees the task object that the worker thread most
	 * recently created.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;


	public Audio119298_PlaylistManager() {
		// Name given to the IntentService worker thread.
		super("Audio119298_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast helper can use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish writing; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null && (fileTask.isRunning() || fileTask.isPending())) fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
	
			// Loads a playlist file and broadcasts whether it was loaded.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
	
				final String playlistFilePath = intent.getStringExtra(EXTRA_FILENAME);
				// With the extra absent the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms;
				// createLoadIntent passes 0, which turns the age check in loadPlaylist off.
				final long validIntervalMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
	
				Playlist playlist = null;
				// A null or empty path fails at once; with a null path the error broadcast carries
				// no filename.
				if (playlistFilePath != null && !"".equals(playlistFilePath)) {
					playlist = loadPlaylist(playlistFilePath, validIntervalMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilePath, null);
					return;
				}

				// A cancel can arrive while the load runs, so this check comes after it and
				// reports CANCELLED_LOADING even if a playlist came back.
				if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilePath, null);
					return;
				}

    			if (playlist != null) {
    				Intent broadcast = new Intent();
    				broadcast.setAction(BROADCAST_LOADED);
    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, playlistFilePath);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    				broadcastManager.sendBroadcast(broadcast);
        			return;
    			}

    			// Reached when loadPlaylist returned null; the status name (STALE, NOT_FOUND,
    			// ERROR_LOADING) tells the receiver why.
    			Intent broadcast = new Intent();
    			broadcast.setAction(BROADCAST_NOT_LOADED);
    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, playlistFilePath);
    			broadcastManager.sendBroadcast(broadcast);
    			return;
			}

			// This action has expanded files data included. It uses it to create a Playlist which is then optionally saved.
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = currentPlaylist.id;

				// Callers must supply all four array ids, because each one is passed to
				// getStringArray below.
				final int filesArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsArrayResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesArrayResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is only considered when a filename is given; a null name still passes
				// this test, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
	
				Resources res;
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
	        		if ((res = this.getResources()) != null) {
	            		// The expander starts from the current playlist's id and title; the
	            		// remaining metadata is copied onto it below.
	            		expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
	            		if (expander != null) {
	            			String[] files = res.getStringArray(filesArrayResourceId);
	            			String[] titles = res.getStringArray(titlesArrayResourceId);
	            			String[] descriptions = res.getStringArray(descriptionsArrayResourceId);
	            			String[] trackTypes = res.getStringArray(trackTypesArrayResourceId);
	
	            			// Carry over values from the current playlist to the one being expanded.
							expander.description = currentPlaylist.description;
							expander.language = currentPlaylist.language;
							expander.author = currentPlaylist.author;
							expander.copyright = currentPlaylist.copyright;
	
	            			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	            		}
	        		}
				} 

				// The expander may have been cancelled from onStartCommand while expand was
				// running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
    	    	    // AudioService is given the playlist as it was before expansion, because
    	    	    // loadedPlaylist is only replaced below.
    	    	    AudioService.onPlaylistExpanded(currentPlaylist);

        			if (playlist != null) {
        				Intent broadcast = new Intent();
        				broadcast.setAction(BROADCAST_EXPANDED);
        				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        				broadcastManager.sendBroadcast(broadcast);
        			}

	        		// Saving changes the status from EXPANDED to SAVING, then to SAVED or
	        		// ERROR_SAVING.
	        		if (saveAfterExpanding) {
	        			savePlaylist(playlist, fileName);
	        			return;
	        		}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}

			// Saves the loaded playlist.
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			// Cancelling is handled in onStartCommand.
			else if (ACTION_CANCEL.equals(action)) {
			}
		}

	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns a playlist only when it is fresh; every other outcome returns null after setting the
	 * status. Example: timestamp 1000, load starts at 5000, limit 3000, so elapsed is 4000 > 3000
	 * and the status is STALE. A negative elapsed time (timestamp after the start) is also treated
	 * as stale.
	 */
	private Playlist loadPlaylist(String playlistFilePath, long validIntervalMillis) {
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			PlaylistStatus endStatus;

    		try {
        		// Taken before loading, so the age is measured from the start of the load.
        		long currentTimeMillis = System.currentTimeMillis();
        		fileTask.load(this, playlistFilePath);
        		if (fileTask.isCancelled() || fileTask.hasFailed()) {
        			// A failure sets ERROR_LOADING. A cancel leaves the status to the caller's
        			// cancellation check.
        			if (fileTask.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        			return playlist; 
        		} else {
        			long validIntervalElapsed = currentTimeMillis - fileTask.timestamp;
        			if (validIntervalMillis > 0 && (validIntervalElapsed < 0 || validIntervalElapsed > validIntervalMillis)) {
        				setStatus(PlaylistStatus.STALE);
            			return playlist;
            		}
        		}
        		playlist = fileTask.getPlaylist(this);
    			setStatus(PlaylistStatus.FRESH);
    			AudioService.onPlaylistLoaded(playlist);
    			return playlist;
        	} catch (FileNotFoundException e) {
        		endStatus = PlaylistStatus.NOT_FOUND;
        	} catch (IOException e) {
	        	e.printStackTrace();
        		endStatus = PlaylistStatus.ERROR_LOADING;
	        }

			setStatus(endStatus);
			return playlist;
		}
		return playlist;
	}

	/**
	 * Stores the saving task in fileTask, so a cancel from onStartCommand can still mark it.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilePath) {
		if (playlist != null && playlistFilePath != null && !"".equals(playlistFilePath)) {
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask != null) {
        		try {
        			fileTask.save(this, playlistFilePath);
        			setStatus(PlaylistStatus.SAVED);
        			broadcastPlaylistSaved(playlistFilePath);
        			return;
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
			}
		}
		// Reached for a null playlist, a null or empty path, or an IOException during the write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilePath, null);
	}

	/**
	 * The field is set before the status is persisted, and broadcastError reads this field, so
	 * callers set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Expanding counts as loading here, and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void storeStatus(String name, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(SETTINGS_NAMESPACE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes synchronously, so a readStatus right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = ctx.getSharedPreferences(SETTINGS_NAMESPACE, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string does not match a
			// PlaylistStatus constant name.
			return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return defaultValue;
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status current at the time of the call, so the caller's preceding setStatus
		// decides what receivers see.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// Handled here on the main thread because onHandleIntent would reach a queued cancel
			// only after the current work finished. stopSelf leads to onDestroy, which marks the
			// tasks as well.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when it gets there.
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String playlistFilePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio119298_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilePath);
		// A zero age limit disables the stale check, so any successfully read file counts as
		// fresh.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Matches the start of the ACTION_ and BROADCAST_ strings; the EXTRA_ keys use a shorter
	 * prefix without it.
	 */
	public static String getActionPrefix() {
		String ACTION = "com.ElraRia.Audio119298.PlaylistManager.";
		return ACTION;
	}

}
