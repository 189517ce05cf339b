/*
 * Handles playlist load, expand, save and cancel requests one at a time on the IntentService
 * worker thread, and reports each outcome as a local broadcast. After each step it writes a status
 * value to SharedPreferences, so other components can poll it through the static readStatus,
 * isLoading, isExpanding and isSaving helpers. The current playlist lives in a static field shared
 * across requests: a successful LOAD sets it, EXPAND reads it and replaces it with the expanded
 * playlist, and SAVE writes out whatever it holds. As a result, EXPAND and SAVE only work after a
 * LOAD or a setLoadedPlaylist call. A CANCEL request is caught in onStartCommand on the main
 * thread, where it flags the running loader and expander.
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

public class Audio119282_PlaylistManager extends IntentService {

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio119282_PlaylistManager() {
		super(Audio119282_PlaylistManager.class.getSimpleName());
	}

	/**
	 * The max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp,
	 * unlike the one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(LOAD, null, context, Audio119282_PlaylistManager.class);
		intent.putExtra(FILENAME, playlistFileName);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when loading failed, was cancelled or was too old. It sets STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaves LOADING when the loader failed or was cancelled without throwing.
	 * For example, with a max age of 86400000 and a timestamp 90000000 ms before the start, the
	 * age exceeds the limit, giving STALE.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;
		// The loader is kept in the field so that onStartCommand and onDestroy can cancel it from
		// the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if (!loader.hasFailed() && !loader.isCancelled()) {
					// Age is measured from the moment before loading began, and a negative age (a
					// future timestamp) is rejected unless maxAgeMillis is 0 or less.
					long playlistAge = startTime - loader.timestamp;
					if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that names no constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.ElraRia.Audio119282.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name ends in ERROR_SAVING and an error broadcast
	 * without touching the loader.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field; onDestroy skips cancelling it while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(Audio119282_PlaylistManager.this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFileName, null);
			}
		}
	}

	/**
	 * Keeps the in-memory copy (read by broadcastError and onDestroy) and the persisted copy (read
	 * by the static helpers) in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so pollers see the new status before the broadcast
				// that follows is sent.
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers call setStatus first.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (playlistFileName != null) {
			intent.putExtra(FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving here.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is cancelled on destroy, except while a save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(FILENAME);
				// Defaults to one day (86400000 ms) when the extra is missing.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
				// Once cancelled is set, it stays true for this service instance, so later loads
				// also report CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.hasFailed()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so that receivers can
							// fetch it through getLoadedPlaylist.
							Audio119282_PlaylistManager.loadedPlaylist = playlist;
							broadcastIntent.putExtra(FILENAME, playlistFileName);
							broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND, ERROR_LOADING or, failing those,
						// still LOADING.
						broadcastIntent.putExtra(STATUS_EXTRA, status.name());
						broadcastIntent.putExtra(FILENAME, playlistFileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				return;
			}
			if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the shared playlist, so that the expansion works on one consistent
				// object.
				final Playlist loadedPlaylist = Audio119282_PlaylistManager.loadedPlaylist;
				String loadedPlaylistId = null;
				Playlist expandedPlaylist = null;
				if (loadedPlaylist != null) {
					loadedPlaylistId = loadedPlaylist.id;
					// Missing resource ids default to 0.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String playlistFileName = intent.getStringExtra(FILENAME);
					// A null file name passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(playlistFileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field so that a CANCEL can reach it;
							// the loaded playlist's metadata is copied onto it.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = loadedPlaylist.description;
								expander.language = loadedPlaylist.language;
								expander.author = loadedPlaylist.author;
								expander.copyright = loadedPlaylist.copyright;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancellation during expand wins over any result it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was loaded, not the expanded
						// one.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later SAVE writes the expanded
							// version.
							Audio119282_PlaylistManager.loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else {
					// With no loaded playlist, the error broadcast carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
				return;
			}
			if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null shared playlist leads savePlaylist to ERROR_SAVING.
				Playlist playlist = Audio119282_PlaylistManager.loadedPlaylist;
				String playlistFileName = intent.getStringExtra(FILENAME);
				savePlaylist(playlist, playlistFileName);
				return;
			}
			if (CANCEL.equals(action)) {
				// The cancel work already happened in onStartCommand.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String PREFS_NAME = "com.ElraRia.Audio119282.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String LOAD = "com.ElraRia.Audio119282.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.ElraRia.Audio119282.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.ElraRia.Audio119282.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.ElraRia.Audio119282.PlaylistManager.action.CANCEL";

	private static final String FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = "com.ElraRia.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or set them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it is shared across service instances and with the static accessors.
	 */
	private static Playlist loadedPlaylist;
	private volatile boolean cancelled;

}
