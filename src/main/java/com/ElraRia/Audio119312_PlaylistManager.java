/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each action is an Intent handled in
 * onHandleIntent. LOAD reads a file and stores the result in the static currentPlaylist. EXPAND
 * builds a larger playlist from string-array resources plus currentPlaylist's metadata, replaces
 * currentPlaylist and can then save it. SAVE writes currentPlaylist. Every status change goes
 * through setStatus, which also commits it to shared preferences so the static is* helpers can
 * read it from anywhere. CANCEL is handled on the main thread in onStartCommand, which is why the
 * fields it touches are volatile.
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

public class Audio119312_PlaylistManager extends IntentService {
	/**
	 * getActionPrefix appends "PlaylistManager." to this, giving the common prefix of every action
	 * and broadcast string below.
	 */
	private static final String ACTION_PREFIX = "com.ElraRia.Audio119312.";
	static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.ElraRia." + "PlaylistManager.extra.FILENAME";
	/**
	 * The max age is 0 from createLoadIntent, which turns the staleness check off. When the extra
	 * is absent, onHandleIntent defaults it to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ElraRia." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * These string-array resource ids are read only by EXPAND, each defaulting to 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.ElraRia." + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ElraRia." + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElraRia." +"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElraRia." +"PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElraRia." +"PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds a PlaylistStatus name, so receivers can turn it back with PlaylistStatus.valueOf.
	 */
	static final String EXTRA_STATUS = "com.ElraRia." +"PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.ElraRia." +"PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The status name is persisted under this file and key so that static callers see the last
	 * committed status without a service instance.
	 */
	private static final String PREFERENCES_NAME = "com.ElraRia.Audio119312.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	/**
	 * This is the in-memory copy of the status. The error and not-loaded broadcasts read it, so it
	 * must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written only in onStartCommand and never reset, so once set it makes every later LOAD or
	 * EXPAND on this instance report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader; // Volatile cuz might i/t from diff threads
	private volatile Playlist.PlaylistExpander expander; // Volatile cuz might be i/t from diff threads
	/**
	 * Static, so it outlives the service instance. A successful LOAD or EXPAND and
	 * setCurrentPlaylist write it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
	 * rely on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio119312_PlaylistManager() {
		super("Audio119312_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when the key is missing. A stored name that matches no enum constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static final PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus presentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFERENCE_STATUS)) {
				presentStatus = PlaylistStatus.valueOf(
						preferences.getString(PREFERENCE_STATUS,
						presentStatus.name()));
			}
		}
		return presentStatus;
	}

	static final boolean isExpanding(ContextWrapper context) {
		PlaylistStatus presentStatus = getStoredStatus(context);
		return presentStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Like the other helpers here, this reads the persisted status fresh on each call, so it
	 * reflects the latest commit from the worker thread.
	 */
	static final boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus presentStatus = getStoredStatus(context);
		return presentStatus == PlaylistStatus.LOADING ||
				presentStatus == PlaylistStatus.EXPANDING;
	}
	
	static final boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus presentStatus = getStoredStatus(context);
		return presentStatus == PlaylistStatus.SAVING ||
				presentStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns null on cancel, loader failure, stale file, missing file or IO error. If the loader
	 * is cancelled, status stays LOADING; if it fails without throwing, status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before load so that the age is measured from when the
				// request began.
				long loadStart = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// This is the age of the stored playlist at load start. With maxAge 86,400,000
					// and a timestamp 90,000,000 ms before loadStart, loadTime exceeds the limit,
					// so the result is STALE and null is returned. A negative age also counts as
					// stale, and a maxAge of 0 skips the test.
					long loadTime = loadStart - loader.timestamp;
					if (maxAgeInMillis > 0 && (loadTime < 0 || loadTime > maxAgeInMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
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
	 * seemsToHaveWorked becomes true only after save returns without throwing. Any other path ends
	 * in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Boolean seemsToHaveWorked = false;

		// A null playlist or a null or empty filename skips saving and goes straight to the error
		// broadcast, with the filename possibly null.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the save loader in the shared field while status is SAVING is what lets
			// onDestroy recognise it and leave it alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					seemsToHaveWorked = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Status is set before broadcastError because that method copies the current status into
		// the intent.
		if (!seemsToHaveWorked) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * If a LOAD or EXPAND is in progress, we'll attempt to cancel it.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// NEVER attempt to cancel a save!
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// The loader is cancelled by writing its state directly, while the expander is
				// stopped through cancel().
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * A cancel request is handled here right away instead of being queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while onHandleIntent is still busy with an earlier request. The worker reads the
		// cancelled flag and the loader and expander states only after load or expand returns.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Cancel the in-progress operations...
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf asks the service to stop, which leads to onDestroy repeating the cancel
			// checks. The intent is still handed to super and reaches onHandleIntent, where CANCEL
			// does nothing.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX + "PlaylistManager.";
	}

	/**
	 * Passing a max age of 0 means this load never reports STALE.
	 */
	static final Intent createLoadIntent(Context context,
			String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio119312_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field and the preference are updated together so that in-process reads and the
		// static helpers agree.
		saveStatusPreference(PREFERENCE_STATUS, status);
	}

	private void saveStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences preferences =
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is on disk
				// before the next step or broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error carrying the current status, plus the filename
	 * and/or playlist id when they are given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent doneIntent = new Intent();
		doneIntent.setAction(BROADCAST_ERROR);
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			doneIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);		
		}
		broadcastManager.sendBroadcast(doneIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent doneIntent = new Intent();
		doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(doneIntent);
	}

	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio119312_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/*
	 *  -------------- onHandleIntent starts here. --------------
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding is true for the whole
				// request, including the empty-filename case.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If maxAge is > 0, we will return stale if older...
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after the load returns. A cancelled expander
					// left over from an earlier EXPAND also makes this load report
					// CANCELLED_LOADING.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent doneIntent = new Intent();
								doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so receivers
								// that call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								doneIntent.putExtra(EXTRA_FILENAME, filename);
								doneIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(doneIntent);
							}
						} else { // Finished, but didn't find anything...
							// EXTRA_STATUS tells the cases apart: STALE, NOT_FOUND or
							// ERROR_LOADING.
							final Intent doneIntent = new Intent();
							doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							doneIntent.putExtra(EXTRA_STATUS, status.name());
							doneIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(doneIntent);
						}
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever LOAD or setCurrentPlaylist last stored. When nothing is
				// stored, it reports ERROR_EXPANDING with neither filename nor id.
				final Playlist playlist = currentPlaylist;
				boolean save = false;
				if (playlist != null) {
					String playlistId = playlist.id;
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test because "".equals(null) is false.
					// savePlaylist then rejects it and sets ERROR_SAVING.
					if (!"".equals(filename) && true ==
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						save = true;
					}
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point skips building the expansion
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else
					if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander gets id and title at construction, and the remaining
							// metadata is copied onto it before expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes =
										res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.language = playlist.language;
								expander.author = playlist.author;
								expander.copyright = playlist.copyright;
								// The four arrays are passed in the order files, titles,
								// descriptions, track types, and build() produces the new
								// playlist.
								expandedPlaylist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before success, so an expansion cancelled mid-way
					// reports CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the playlist from before expansion, not expandedPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						// If we succeeded, broadcast it before saving...
						if (expandedPlaylist != null) {
							final Intent doneIntent = new Intent();
							doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before the broadcast
							// and before the optional save, and the save writes that same object.
							currentPlaylist = expandedPlaylist;
							doneIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(doneIntent);
						}
						if (save) {
							// savePlaylist then moves the persisted status past EXPANDED to SAVED
							// or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. A null currentPlaylist or a missing
				// filename ends in ERROR_SAVING with an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand.
			}
		}
	}
}
