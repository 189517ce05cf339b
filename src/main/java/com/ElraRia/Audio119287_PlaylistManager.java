/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when it is older than a given maximum age, and keeps the
 * result in the static loadedPlaylist. An expand builds a new playlist from string-array resources
 * on top of that stored one and can save it, and a save writes whatever loadedPlaylist holds. Each
 * step sets a PlaylistStatus both in a field and in shared preferences, where the static query
 * methods read it. Cancel intents are caught in onStartCommand, which marks the current loader and
 * expander cancelled.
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
 * A {@link IntentService} subclass that loads, expands and saves Playlists in the background.
 */
public class Audio119287_PlaylistManager extends IntentService {

	/**
	 * Obtained in onCreate and used by every broadcast method, so results go only to receivers
	 * registered in this app's process.
	 */
	private LocalBroadcastManager localBroadcaster;

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread; its name travels in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * onStartCommand and onDestroy mark these cancelled from the main thread while onHandleIntent
	 * uses them on the worker thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent; load and expand check it to report a cancelled status instead
	 * of a result.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives each service instance; it is set when a load or expand
	 * succeeds or through setLoadedPlaylist, and read by expand and save requests.
	 */
	private static Playlist loadedPlaylist;

	private static final String ACTION_LOAD  = "com.ElraRia.Audio119287.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.ElraRia.Audio119287.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.ElraRia.Audio119287.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.ElraRia.Audio119287.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ElraRia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.ElraRia.Audio119287.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ElraRia.Audio119287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ElraRia.Audio119287.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ElraRia.Audio119287.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.ElraRia.Audio119287.PlaylistManager.broadcast.ERROR";

	private static final String PREFS_NAME = "com.ElraRia.Audio119287.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// 24 hours
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	public Audio119287_PlaylistManager() {
		super("Audio119287_PlaylistManager");
	}

	/**
	 * Creates a load intent without a maximum age for the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio119287_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra would get DEFAULT_MAX_AGE_MILLISECS instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING with an error broadcast carrying the filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in the field so onDestroy can see it, though onDestroy leaves the loader alone
			// while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if(playlistLoader == null) return;
			
			try {
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null when loading fails, is cancelled, finds no file or finds it stale; every case
	 * but cancellation leaves a matching status for the not-loaded broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (playlistLoader != null) {
			try {
				// Captured before reading, so the age is measured from when this request started.
				long timestamp = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if(!playlistLoader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				long age = timestamp - playlistLoader.timestamp;

				// Example: with a limit of 86400000 and a stored timestamp 90000000 ms earlier,
				// age exceeds the limit and the result is STALE; a negative age, meaning a
				// timestamp later than now, is also stale.
				if (maxAgeMillisecs > 0) {
					if(age < 0 || age > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				playlist = playlistLoader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

                // AudioService learns of the playlist here, before onHandleIntent broadcasts it.
                AudioService.onPlaylistLoaded(playlist);

				return playlist;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(status);
		}

		return playlist;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		putStatus(PREF_STATUS, status);
	}

	/**
	 * Stores a status in this service's shared preferences, where {@link #readStatus(ContextWrapper)} reads it.
	 */
	private void putStatus(String key, PlaylistStatus val) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs == null) return;

		SharedPreferences.Editor editor = prefs.edit();

		if (editor == null) return;

		editor.putString(key, val.name());

		// commit writes synchronously, so a readStatus call made right after sees this value.
		editor.commit();
	}

	/**
	 * Returns UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if(prefs != null)
			if(prefs.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * Every ACTION_ and BROADCAST_ constant begins with this string; the EXTRA_ keys do not.
	 */
	public static String getActionPrefix() {
		return "com.ElraRia.Audio119287.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a pending or running loader is marked
		// CANCELLED.
		if(status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// An expander is cancelled whatever the status.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// Stored first, so isLoadingOrExpanding is true for the whole request, including the
			// empty-filename error case.
			setStatus(PlaylistStatus.LOADING);

			final String filename    = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if(filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// A cancel wins over any result: even a playlist that loaded is dropped and
				// reported as CANCELLED_LOADING.
				if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Works on the playlist kept from an earlier load or setLoadedPlaylist call and fails
			// at once if there is none.
			final Playlist playlist = loadedPlaylist;

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String uuid      = playlist.id;
			int filesId      = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId     = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descId       = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename  = intent.getStringExtra(EXTRA_FILENAME);

			// An empty filename rules out saving; a null one still reads the flag, and
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist expanded = null;

			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources res = getResources();

				if (res != null) {
					// The expander takes only id and title, so the lines below copy the remaining
					// metadata onto it.
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

					if (playlistExpander != null) {

						String[] files      = res.getStringArray(filesId);
						String[] titles     = res.getStringArray(titlesId);
						String[] descs      = res.getStringArray(descId);
						String[] trackTypes = res.getStringArray(trackTypesId);

						Playlist.PlaylistExpander pe = playlistExpander;

						pe.description = playlist.description;
						pe.language = playlist.language;
						pe.author = playlist.author;
						pe.copyright = playlist.copyright;

						expanded = pe.expand(files, titles, descs, trackTypes).build();
					}
				}
			}

			// A cancel arriving during expand discards the result, reported with the playlist id.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, uuid);
				return;
			}

			if (expanded != null) {
				// Set before broadcasting, so receivers that call readStatus see EXPANDED.
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService gets the playlist as it was before expansion, while the broadcast
				// below stores the expanded one as loadedPlaylist.
				publishLoadedPlaylistPositionInfo(playlist);

				broadcastPlaylistExpanded(expanded);

				// The save ends with its own saved or error broadcast.
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, uuid);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// After an expand this is the expanded playlist.
			Playlist playlist = getLoadedPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here in onHandleIntent. See onStartCommand
		}
	}

	/**
	 * Handles cancel requests as soon as they arrive, before queued intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, so a cancel takes effect while an
		// earlier intent is still on the worker thread.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if(playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if(playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Stores the loaded Playlist and broadcasts locally the file it was loaded from and its id.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) return;
		
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Stored before sending, so a receiver calling getLoadedPlaylist gets this playlist.
        loadedPlaylist = playlist;

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		localBroadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		localBroadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

        loadedPlaylist = playlist;
		
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		localBroadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		localBroadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String uuid) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Reads the status field, so callers must set the failing status before calling.
		intent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if(uuid != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, uuid);
		}

		localBroadcaster.sendBroadcast(intent);
	}

	private void publishLoadedPlaylistPositionInfo(Playlist playlist) {
		if (playlist == null) return;

        AudioService.onPlaylistExpanded(playlist);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist newLoadedPlaylist) {
		loadedPlaylist = newLoadedPlaylist;
	}

	/**
	 * These read the stored status rather than a live instance, so they answer from any
	 * ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
