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
 * Service responsible for loading, expanding and saving playlists (asynchronously).
 * Tracks the status of these operations.
 */
public class Audio119446_PlaylistManager extends IntentService {
	private final static String BASE_NAME = "com.ElraRia.PlaylistManager";
	/**
	 * Extras use BASE_NAME, which lacks the Audio119446 segment that action and broadcast names
	 * carry, so extras do not share getPrefix().
	 */
	private final static String EXTRA_PREFIX = (BASE_NAME + ".extra.");
	private final static String BROADCAST_PREFIX = "com.ElraRia.Audio119446.PlaylistManager.broadcast.";
	private final static String EXTRA_FILENAME = (EXTRA_PREFIX + "FILENAME");
	private final static String EXTRA_STATUS = (EXTRA_PREFIX + "STATUS");
	private final static String EXTRA_PLAYLIST_ID = (EXTRA_PREFIX + "PLAYLIST_ID");
	private final static String BROADCAST_PLAYLIST_LOADED = (BROADCAST_PREFIX + "PLAYLIST_LOADED");
	private final static String BROADCAST_PLAYLIST_SAVED = (BROADCAST_PREFIX + "PLAYLIST_SAVED");
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = (BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
	private final static String BROADCAST_PLAYLIST_EXPANDED = (BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
	private final static String BROADCAST_ERROR = (BROADCAST_PREFIX + "ERROR");
	private static final String EXTRA_FILES_RES_ID = (EXTRA_PREFIX + "FILES_RES_ID");
	private static final String EXTRA_TITLES_RES_ID = (EXTRA_PREFIX + "TITLES_RES_ID");
	private static final String EXTRA_DESCRIPTIONS_RES_ID = (EXTRA_PREFIX + "DESCRIPTIONS_RES_ID");
	private final static String EXTRA_TRACK_TYPES_RES_ID = (EXTRA_PREFIX + "TRACK_TYPES_RES_ID");
	private static final String EXTRA_SAVE_AFTER_EXPANDING = (EXTRA_PREFIX + "SAVE_AFTER_EXPANDING");
	private static final String EXTRA_MAX_AGE_MILLISECS = (EXTRA_PREFIX + "MAX_AGE_MILLISECS");
	private static final String ACTION = "action.";
	private final static String ACTION_PREFIX = ("com.ElraRia.Audio119446.PlaylistManager." + ACTION
		);
	private final static String ACTION_LOAD = (ACTION_PREFIX + "LOAD");
	private final static String ACTION_SAVE = (ACTION_PREFIX + "SAVE");
	private static final String ACTION_EXPAND = (ACTION_PREFIX + "EXPAND");
	private final static String ACTION_CANCEL = (ACTION_PREFIX + "CANCEL");
	/**
	 * readStatus and writeStatus must use the same file name and key, or the static status queries
	 * fall back to UNKNOWN.
	 */
	private final static String SHARED_PREFS_NAME = "com.ElraRia.Audio119446.PlaylistManager";
	private static final String SHARED_PREFS_STATUS = "STATUS";
	// The in-memory copy of the playlist - "cache":
	private static Playlist cachedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
	 * is only ever set to true.
	 */
	private volatile boolean cancelled;
	// Used to store and retrieve the playlist and associated data from disk:
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	// This flag needs to be available to threads besides the main thread:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	/**
	 * The name passed to super names the IntentService worker thread that runs onHandleIntent.
	 */
	public Audio119446_PlaylistManager() {
		super("Audio119446_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent load = new Intent(ACTION_LOAD, null, context,
				com.ElraRia.Audio119446_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so this load accepts a file of any age;
		// without this extra the default is 86400000 ms (24 h).
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return load;
	}

	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;

		// This should never happen...
		storage = new Playlist.PlaylistLoader();
		if (storage == null) return result;
		
		// Try to load it from disk...
		try {
			final long now = System.currentTimeMillis();
			// storage is assigned before open so a CANCEL arriving on the main thread can mark
			// this loader cancelled while it reads.
			storage.load(this, filename);
			// See if we were able to retrieve it from disk.
			if (storage.isCancelled() || storage.hasFailed()) {
				// Nothing was loaded: the loader was cancelled or failed.
				if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} else {
				// Track how old the playlist is:
				final long filesAge = now - storage.timestamp;
				// maxAge <= 0 accepts any age, and a negative age (timestamp ahead of the clock)
				// counts as stale. Example: maxAge 86400000 and a file saved 90000000 ms ago gives
				// STALE and a null result.
				if (maxAge <= 0 || (filesAge >= 0 && filesAge <= maxAge)) {
					result = (storage.getPlaylist(this));
					setStatus(PlaylistStatus.FRESH);
					// The playlist goes to AudioService here, before the caller caches or
					// broadcasts it.
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException ignored) {
			// A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch must
			// stay ahead of the IOException one, its superclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Null unless the file was read and fresh; status then holds the reason.
		return result;
	}


	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast without an id.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing storage makes a later CANCEL act on this saver; onDestroy leaves it alone
		// while status is SAVING.
		storage = new Playlist.PlaylistLoader(p);
		if (storage == null) return;

		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * Reads the current status from shared preferences and returns the
	 * {@link PlaylistStatus} enum value. If no status has been stored, the
	 * status returned will be {@link PlaylistStatus#UNKNOWN}.
	 * 
	 * @param context
	 *            Used to get to the {@link SharedPreferences}.
	 * @return The {@link PlaylistStatus} value read from shared preferences or
	 *         {@link PlaylistStatus#UNKNOWN}.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(
				SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(SHARED_PREFS_STATUS)) {
			// valueOf throws IllegalArgumentException for a name that is not a constant, so
			// renaming a PlaylistStatus constant breaks reading a value stored earlier.
			result = PlaylistStatus.valueOf(sp.getString(SHARED_PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}


	/**
	 * @return the common prefix of this service's action and broadcast names.
	 */
	public static String getPrefix() {
		// Must match the stem of ACTION_PREFIX and BROADCAST_PREFIX.
		return "com.ElraRia.Audio119446.PlaylistManager.";
	}


	/**
	 * Replaces the in-memory playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The next EXPAND or SAVE intent works on this playlist.
		cachedPlaylist = playlist;
	}


	/**
	 * Sets the current status value and writes it to shared preferences via
	 * {@link #writeStatus(String, PlaylistStatus)}.
	 * 
	 * @param value
	 *            the status value to write.
	 */
	private void setStatus(final PlaylistStatus value) {
		// Set the status to the value passed in:
		status = value;
		// Store it in shared preferences:
		writeStatus(SHARED_PREFS_STATUS, value);
	}


	/**
	 * Broadcast the PLAYLIST_SAVED action using
	 * {@link LocalBroadcastManager#sendBroadcast(Intent)} together with the
	 * filename the playlist was saved to.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}


	/**
	 * private method to write a {@link PlaylistStatus} value to shared
	 * preferences.
	 * 
	 * @param key
	 *            Key to save the status type value with.
	 * @param value
	 *            The {@link PlaylistStatus} value to write to shared
	 *            preferences.
	 */
	private void writeStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME,
				MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so a readStatus call after setStatus returns
				// already sees the new value, even from another component.
				edit.commit();
			}
		}
	}


	/**
	 * @param fn
	 *            The filename associated with the message / error, or
	 *            <code>null</code> if there isn't one.
	 * @param id
	 *            The ID of the playlist (if one had been created), or
	 *            <code>null</code> if there wasn't one.
	 */
	private void broadcastError(String fn, String id) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the kind of failure from the current status, so callers must call
		// setStatus before broadcastError.
		i.putExtra(EXTRA_STATUS, status.name());
		if (fn != null) i.putExtra(EXTRA_FILENAME, fn);
		if (id != null) i.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(i);
	}


	/**
	 * Returns the current {@link Playlist} in memory. This may point to
	 * an older playlist that is no longer in existence.
	 * 
	 * @return the {@link #cachedPlaylist} member variable (may be <code>null</code>).
	 */
	static Playlist getCurrentPlaylist() {
		return cachedPlaylist;
	}


	/**
	 * Returns <code>true</code> iff the stored status is
	 * {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted value, so it reports the last status written even after the service
		// has stopped; onDestroy writes no status.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Returns <code>true</code> iff the stored status is
	 * {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Returns <code>true</code> iff the stored status is
	 * {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// Cancel any loading or expansion going on:
		if (status != PlaylistStatus.SAVING) {
			// Cancel loading:
			if (storage != null && (storage.isRunning() || storage.isPending())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel expanding:
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		// Clean up:
		super.onDestroy();
	}


	/**
	 * Every intent indicates an operation, something very much like a
	 * function-call, but asynchronous. An intent with
	 * {@link #ACTION_LOAD} loads the playlist, one with
	 * {@link #ACTION_EXPAND} expands it and one
	 * with {@link #ACTION_SAVE} saves the playlist.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Runs on the single worker thread, one queued intent at a time; CANCEL is acted on in
		// onStartCommand, since here it would only run after the work it is meant to stop.
		if (intent != null) {
			// All intents have actions associated with them:
			final String actionString = intent.getAction();
			if (ACTION_LOAD.equals(actionString)) {
				// Set first so isLoadingOrExpanding reports the load while it runs, including the
				// early exit below.
				setStatus(PlaylistStatus.LOADING);
				final String fn = intent.getStringExtra(EXTRA_FILENAME);
				// By default consider the data stale every 24 hours:
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000);
				// Gotta have a filename - if not, notify, quit.
				if (fn == null || "".equals(fn)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fn, null);
					return;
				}

				final Playlist playlist = loadPlaylist(fn, maxAge);

				// Loading may have been cancelled from another thread, either
				// directly via #cancelled or via the loader or expander.
				// Tell anyone who's listening so they don't wait forever:
				if (cancelled
						|| (storage != null && storage.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fn, null);
				}
				// If it wasn't...
				else {
					// status here is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist.
					if (playlist == null) {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, fn);
						broadcastManager.sendBroadcast(i);
					} else {
						// Tell whoever started us that the playlist is loaded:
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Locally cache the new, loaded playlist:
						cachedPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, fn);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// cachedPlaylist is set before sending, so receivers calling
						// getCurrentPlaylist get this playlist.
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(actionString)) {
				setStatus(PlaylistStatus.EXPANDING);
				// cache the current playlist so I can work with its Id:
				final Playlist currentPlaylist = cachedPlaylist;
				// Without a playlist there is nothing to expand:
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Get the ID of the playlist, which is needed for the purposes
				// of broadcast:
				final String playlistId = currentPlaylist.id;
				Playlist expandedPlaylist = null;
				// The resource IDs of the string arrays to build the playlist
				// from:
				final int filesid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
						0);
				final int mediatypesid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves only when asked and the filename is not empty; a null filename passes this
				// check and then fails in savePlaylist with ERROR_SAVING.
				final boolean toSave = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				// Now check to see if whoever creates this intent cancelled it:
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Expansion error broadcasts carry the playlist id but no filename.
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					// Get the resources:
					final Resources r = getResources();
					if (r != null) {
						// Create the expander by passing in the ID of
						// the playlist:
						expander = new Playlist.PlaylistExpander(
										currentPlaylist.id,
										currentPlaylist.title);
						if (expander != null) {
							final String[] files = r.getStringArray(filesid);
							final String[] titles = r
									.getStringArray(titlesid);
							final String[] descriptions = r
									.getStringArray(descsid);
							final String[] types = r
									.getStringArray(mediatypesid);
		
							// Copy the playlist's attributes to the expander:
							expander.description = currentPlaylist.description;
							expander.language = currentPlaylist.language;
							expander.author = currentPlaylist.author;
							expander.copyright = currentPlaylist.copyright;
		
							expandedPlaylist = expander
									.expand(files, titles, descriptions, types)
									.build();
						}
					}
				}

				// If this was cancelled while it was expanding, notify:
				if (expander != null && expander.isCancelled()) {
					// Checked after expand returns because onStartCommand can cancel the expander
					// from the main thread mid-expansion; a cancel outranks any result.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (expandedPlaylist != null) {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						cachedPlaylist = expandedPlaylist;
						i.putExtra(
								EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
					// Save the expanded playlist for future use:
					if (toSave) {
						// savePlaylist replaces EXPANDED with SAVING and then SAVED or
						// ERROR_SAVING, and sends its own broadcast.
						savePlaylist(expandedPlaylist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(actionString)) {
				// Saves whatever cachedPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Get the filename:
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Get the playlist to save:
				final Playlist p = cachedPlaylist;
				// Save the playlist:
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(actionString)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach
		// work already running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Signal any running load or expansion to stop:
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
