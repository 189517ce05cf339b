/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It records each
 * phase as a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static readStatus helpers. onHandleIntent dispatches on the
 * action: load reads a file with Playlist.PlaylistLoader and checks its age, expand builds a new
 * playlist from the cached current playlist plus four string-array resources, and save writes the
 * cached playlist. Results go out as local broadcasts, and a successful load or expand replaces
 * the static currentPlaylist. A cancel request reaches onStartCommand, which flags the running
 * loader or expander; onHandleIntent checks those flags after each step.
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

public class Audio119291_PlaylistManager extends IntentService {
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing sets it back to false, so any later load or expand handled
	 * by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives a single service instance and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the loader of the latest load or save; onDestroy and onStartCommand reach it here to
	 * cancel it.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander; // can be cancelled
	/**
	 * In-memory copy of the last status set; the broadcast methods put its name in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio119291_PlaylistManager() {
		super("Audio119291_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet, otherwise the enum constant named by the
	 * stored string.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preference file name must match the one in writeStatus, or readers would never see
		// the written status.
		SharedPreferences pref = contextWrapper
				.getSharedPreferences(
						"com.ElraRia.Audio119291" + "."
								+ "PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			result = PlaylistStatus.valueOf(pref.getString("STATUS", result
					.name()));
		}
		return result;
	}

	/**
	 * Uses commit, which writes synchronously, so the value is stored by the time setStatus
	 * returns.
	 */
	private void writeStatus(String name, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(
				"com.ElraRia.Audio119291" + "."
						+ "PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(name, value.name());
				edit.commit();
			}
		}
	}

	// returns package prefix
	public static String getPackagePrefix() {
		return "com.ElraRia.Audio119291" + "."
				+ "PlaylistManager" + ".";
	}

	// use this method to read current playlist after loading it
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// sets the cached current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return Audio119291_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here as well.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio119291_PlaylistManager
				.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio119291_PlaylistManager
				.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 makes the maxAgeMs > 0 test in loadPlaylist false, so the file's timestamp
	 * never marks it STALE.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(Audio119291_PlaylistManager.ACTION_LOAD,
				null, context, Audio119291_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFile);
		// 0L = ignore timestamps. always load
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not touched, so a save in progress keeps its state;
		// otherwise a pending or running loader and expander are cancelled before the service goes
		// away.
		if (status != PlaylistStatus.SAVING && fileLoader != null
				&& (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	private static final String ACTION_LOAD = "com.ElraRia.Audio119291.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ElraRia.Audio119291.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ElraRia.Audio119291.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ElraRia.Audio119291.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_ERROR = "com.ElraRia.Audio119291.PlaylistManager.broadcast.ERROR";
	// sent after a playlist has been loaded from file
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ElraRia.Audio119291.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String EXTRA_PLAYLIST_FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ElraRia.PlaylistManager.extra.STATUS";

	// sent after a playlist has been expanded
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ElraRia.Audio119291.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILES_RES_ID = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// whether to save the playlist after it has been expanded
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ElraRia.Audio119291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Runs on the IntentService worker thread, handling one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFile = intent
						.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// The one-day default applies only when the extra is missing; intents built by
				// createLoadIntent always carry 0.
				long maxAgeMs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECONDS,
						86400000L); // one day
				if (playlistFile != null && !"".equals(playlistFile)) {
					Playlist playlist = loadPlaylist(playlistFile, maxAgeMs);
					// Cancellation wins over the result: even a playlist that loaded is dropped
					// and only an error broadcast is sent.
					if (cancelled
							|| (fileLoader != null && fileLoader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
						return;
					}
					if (playlist != null) {
						broadcastPlaylistLoaded(playlist, playlistFile);
					} else {
						broadcastPlaylistNotLoaded(playlistFile);
					}
				}
				// playlistFile == null || "".equals(playlistFile)
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = getCurrentPlaylist();
				if (current != null) {
					Playlist expanded = null;
					// The id is kept before expanding so the error broadcasts below can name the
					// playlist.
					String currentId = current.id;
					int filesResourceId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFile = intent
							.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					// A null file name passes the empty-string test, so save can be true;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					boolean save = !"".equals(playlistFile)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes id and title from the current playlist, and its
							// other metadata is copied from it before expand runs.
							expander = new Playlist.PlaylistExpander(
									current.id, current.title);
							if (expander != null) {
								String[] fileRefs = resources
										.getStringArray(filesResourceId);
								String[] titleRefs = resources
										.getStringArray(titlesResourceId);
								String[] descriptionRefs = resources
										.getStringArray(descriptionsResourceId);
								String[] trackTypeRefs = resources
										.getStringArray(trackTypesResourceId);
								expander.description = current.description;
								expander.language = current.language;
								expander.author = current.author;
								expander.copyright = current.copyright;
								expanded = expander.expand(fileRefs, titleRefs,
										descriptionRefs, trackTypeRefs).build();
							}
						}
					}
					// A cancel that arrived during expansion discards the expanded playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
						return;
					}
					// AudioService is told with the pre-expansion playlist; the expanded one
					// becomes current only inside broadcastPlaylistExpanded.
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(current);
						broadcastPlaylistExpanded(expanded);
						// Saving runs after the broadcast, so its status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, playlistFile);
						}
					}
					// (expanded == null)
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String playlistFile = intent
						.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// With no cached playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), playlistFile);
			} else if (ACTION_CANCEL.equals(action)) {
				// performed only by onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, so it can flag work that
			// onHandleIntent is still running.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent later reaches its empty
		// ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when loading succeeded and the file is fresh; every other outcome
	 * returns null and leaves its reason in status.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMs) {
			fileLoader = new Playlist.PlaylistLoader();
			Playlist result = null;
			if (fileLoader != null) {
				try {
					// The clock is read before loading, so age is measured from the start of the
					// load.
					long now = System.currentTimeMillis();
					fileLoader.load(this, playlistFile);
					if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
						// cancelled before it had finished loading
						result = null;
						// A plain cancellation leaves status at LOADING; onHandleIntent then sets
						// CANCELLED_LOADING.
						if (fileLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					} else {
						// Example: timestamp 1000, now 5000 and maxAgeMs 3000 give an age of 4000
						// > 3000, so STALE; a timestamp later than now gives a negative age, also
						// STALE.
						long age = now - fileLoader.timestamp;
						if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							result = fileLoader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(result);
						}
					}
				} catch (FileNotFoundException e) {
					// Caught before IOException, since FileNotFoundException is its subclass, so a
					// missing file is told apart from other read errors.
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			return result;
	}

		/**
		 * The playlist is cached before sending, so receivers that call getCurrentPlaylist get the
		 * new one; the caller passes only non-null playlists.
		 */
		private void broadcastPlaylistLoaded(Playlist playlist, String playlistFile) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFile);
			intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}

	private void broadcastPlaylistNotLoaded(String playlistFile) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Gives receivers the reason: STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFile);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// With a null playlist the broadcast still goes out, but without a playlist id, and the
		// cache is left unchanged.
		if (playlist != null) {
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
		if (playlist != null && playlistFile != null
				&& !"".equals(playlistFile)) {
			setStatus(PlaylistStatus.SAVING);
			// The field gets a loader wrapping the playlist, so onDestroy sees this save's loader
			// and skips it while status is SAVING.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, playlistFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFile);
				// Returning here skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFile, null);
	}


	// broadcasts that a playlist has been saved to file
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ElraRia.Audio119291.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private void broadcastPlaylistSaved(String playlistFile) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFile);
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	/**
	 * Always carries the current status name; the file name and id extras are added only when
	 * non-null.
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFile != null)
			intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFile);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
