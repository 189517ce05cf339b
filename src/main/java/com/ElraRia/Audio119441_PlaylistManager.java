/*
 * An IntentService that loads, expands and saves one playlist on its single worker thread and
 * reports each outcome through local broadcasts. Every status change is stored both in a field and
 * in private shared preferences, so the static query methods can read it from other components. A
 * playlist that loads or expands successfully becomes the static currentPlaylist, which later
 * expand and save requests read, so an expand needs a prior load or a call to setCurrentPlaylist.
 * A cancel request is caught in onStartCommand on the main thread, where it flags the service and
 * stops the running loader or expander.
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

public class Audio119441_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts use this prefix, but extras use the different EXTRA_PREFIX, so
	 * senders and receivers must use these constants rather than build keys themselves.
	 */
	private static final String PACKAGE_PREFIX = "com.ElraRia.Audio119441.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ElraRia.PlaylistManager.";

	/**
	 * The preferences file holds only the latest status, under the STATUS key.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_FILENAME = "com.ElraRia.Audio119441.PlaylistManager";
	
	/**
	 * onHandleIntent dispatches LOAD, EXPAND and SAVE; CANCEL is acted on in onStartCommand.
	 */
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this app
	 * process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; used only when a load intent has no max-age extra.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = (24 * 60 * 60 * 1000);	// 24 hours
	
	/**
	 * Static, so it outlives a single service instance; it is replaced only by a successful load
	 * or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and the cancel code reads these fields.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean mCancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a readable file is always
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio119441_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null when the playlist is stale, not found, cancelled, failed or unreadable. Status
	 * is left unchanged for cancelled loads and is ERROR_LOADING for failed ones.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	
		// Stored in the field before loading so that a cancel or onDestroy can reach the loader
		// while the load is still running.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return null;
		
		Playlist playlist = null;
		try {
			// The time is taken before the load, so the time spent reading does not count toward
			// the playlist's age.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				final long ageMillis = now - playlistLoader.timestamp;
				// With maxAgeMillis 86,400,000 and a timestamp 25 hours old, ageMillis is
				// 90,000,000, so the result is STALE and null is returned; a timestamp in the
				// future (negative age) is also treated as stale.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before onHandleIntent makes this the current
					// playlist.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException is a subclass of IOException, so this handler must come before
			// the general one or a missing file would be reported as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	/**
	 * Lets other code set the playlist that EXPAND and SAVE work on without going through a load.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
		// broadcast; the filename extra is left out when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader in the field; onDestroy leaves the loader alone while the
		// status is SAVING, so a running save is not cancelled.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every transition is written at once, so the static queries in other components see it
		// straight away.
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(key, status.name());
		// commit() writes synchronously, which blocks the worker thread until the status is
		// stored.
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status name, since every kind of failure uses the
		// same BROADCAST_ERROR action.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These queries read the persisted status, not the field, so they work from any component
	 * without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so none of them may run before onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop the loader and expander if they are still running.
		if (status != PlaylistStatus.SAVING
			&& playlistLoader != null
			&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// The loader is cancelled by setting its state directly, while the expander has a
			// cancel() method.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
			&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	public Audio119441_PlaylistManager() {
		super("Audio119441_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Load the playlist and notify as appropriate.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default applies only when the extra is absent; createLoadIntent always
			// sets it to 0.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist pl = loadPlaylist(filename, maxAgeMillis);
				// A cancel takes priority over the load result, so a playlist loaded just before a
				// cancel is dropped and CANCELLED_LOADING is reported.
				if (mCancelled
					||
					(playlistLoader != null && playlistLoader.isCancelled())
					||
					(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (pl == null) {
					// When pl is null without a cancel, the status sent tells why: STALE,
					// NOT_FOUND or ERROR_LOADING, or LOADING if the loader neither failed nor was
					// cancelled.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				} else if (pl != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced only after a successful, uncancelled load.
					currentPlaylist = pl;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expand the current playlist & notify as appropriate.
			setStatus(PlaylistStatus.EXPANDING);
			// The static is copied into a local so that the whole expansion works on one playlist
			// even if the static changes meanwhile.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				final String playlistId = playlist.id;
				// Each of the four resource ids is needed by getStringArray below, and the 0
				// default is not a valid resource id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save happens only when the flag is true and the filename is not empty; a null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !("".equals(filename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// A cancel that arrives before this point skips building the expander and ends the
				// request early.
				if (mCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources r = getResources();
					if (r != null) {
						// Stored in the field before expand() runs, so onStartCommand can cancel
						// it midway.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							final String[] tracks = r.getStringArray(filesResId);
							final String[] trackTitles = r.getStringArray(titlesResId);
							final String[] trackDescriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							final Playlist.PlaylistExpander expander = playlistExpander;
							// Metadata is copied from the source playlist, while the tracks come
							// from the four resource arrays.
							expander.description = playlist.description;
							expander.language = playlist.language;
							expander.author = playlist.author;
							expander.copyright = playlist.copyright;
							expandedPlaylist = expander.expand(tracks, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}
										
				// Cancellation is checked first, so a cancelled expansion is reported as
				// CANCELLED_EXPANDING even if build() returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, before currentPlaylist is
					// replaced by the expanded one.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current, so a later SAVE writes it.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// The save runs after the expanded broadcast, so the status goes from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Save the current playlist and notify as appropriate.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the static holds; if nothing was ever loaded or set it is null, which
			// gives ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing.
			// Cancelling is performed in onStartCommand().
		}
	}	// onHandleIntent()

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check for a cancel command.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread before the intent is queued, so it takes effect while
			// the worker is busy; nothing here clears the flag, so later loads and expands in this
			// service instance report cancellation.
			mCancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf() lets the service be destroyed once its queue is empty, and onDestroy also
			// stops any loader or expander still running.
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and it reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}	// class Audio119441_PlaylistManager
