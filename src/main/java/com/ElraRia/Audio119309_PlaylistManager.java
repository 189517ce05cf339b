/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, chosen by the intent's action. Each step records a PlaylistStatus both in the volatile
 * status field and in private SharedPreferences, so the static isLoading, isExpanding and
 * isSavingOrExpanding queries can read progress from any context. Results go out as local
 * broadcasts that carry only a filename, a playlist id or a status name. The playlist itself is
 * shared through the static currentPlaylist, which a successful load or expand replaces. A CANCEL
 * intent is acted on in onStartCommand on the main thread: it sets the cancelled flag and marks
 * the live loader or expander cancelled, and the load and expand paths check these after their
 * work.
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
 * This service manages the "current" playlist (the one that is being played
 * back) and the asynchronous tasks related to it: loading a playlist,
 * expanding it and saving it to file.
 *
 * Only one playlist is managed at any given time. All the functionality runs
 * in the service's worker thread (Intent service), to avoid blocking the UI
 * event thread during I/O operations. Status is reported back through local
 * broadcast intents, which carry only control and status information, not
 * playlist data.
 */
public class Audio119309_PlaylistManager extends IntentService {

	/**
	 * Holds the most recent loader, including the one savePlaylist creates, and the most recent
	 * expander. This lets onStartCommand and onDestroy on the main thread cancel them while the
	 * worker thread runs; volatile makes those writes visible across the two threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never reset, so every later LOAD or EXPAND that this same service
	 * instance handles ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it outlives the service instance and is reachable through getCurrentPlaylist and
	 * setCurrentPlaylist; EXPAND reads it as input and SAVE writes it to file.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Also the prefix of the action and broadcast names below, and the value that getPrefix
	 * returns.
	 */
	private static final String PREFS_PREFIX = "com.ElraRia.Audio119309.PlaylistManager.";
	private static final String PREFS_NAME = "com.ElraRia.Audio119309.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.ElraRia.PlaylistManager.extra.";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFS_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = PREFS_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = PREFS_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";


	/**
	 * Generates Intent suitable to pass to the manager service for loading a
	 * playlist. File name is the mandatory parameter.
	 *
	 * @param filename	Only the filename of the playlist, without path.
	 */
        static Intent newLoadIntent(Context context, String filename) {
	    // A max age of 0 turns off the staleness check in loadPlaylist.
	    Intent intent = new Intent(ACTION_LOAD, null, context,
		    Audio119309_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}

	/**
	 * In-memory copy of the last status, sent in error and not-loaded broadcasts; the static
	 * queries read the persisted copy under KEY_STATUS instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = PREFS_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFS_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFS_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFS_PREFIX + "action.CANCEL";

	public Audio119309_PlaylistManager() {
	    super("Audio119309_PlaylistManager");
	}

	/**
	 * Loads the playlist from file. Returns null when the playlist is stale,
	 * can't be loaded or loading has been cancelled.
	 *
	 * @param filename	Playlist's filename (without path).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
	    Playlist playlist = null;

	    loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
		// FileNotFoundException has to be caught before IOException, its superclass, or the
		// NOT_FOUND branch would not compile.
		try {
		    // Taken before loading, so the age is measured from the start of the request.
		    long now = System.currentTimeMillis();

		    loader.load(this, filename);
		    // A cancelled load sets no status here and returns null; onHandleIntent then sees the
		    // cancelled loader and reports CANCELLED_LOADING.
		    if (! loader.isCancelled() && ! loader.hasFailed()) {
			// Returns null when status is stale
			long lastModified = loader.timestamp;
			long age = now - lastModified;
			// Ages above the limit, and negative ages from a timestamp in the future, count as
			// stale. Example: limit 86400000, now 100000000 and timestamp 10000000 give an age of
			// 90000000, so the status becomes STALE and null is returned.
			if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
			    setStatus(PlaylistStatus.STALE);
			    return playlist;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// Tell the AudioService about the loaded playlist.
			AudioService.onPlaylistLoaded(playlist);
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
	 * Reads the persisted status, so it works from any context in the app. A missing key yields
	 * UNKNOWN. A stored value must be a PlaylistStatus constant name, which is what storeStatus
	 * writes, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;

	    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
		    Context.MODE_PRIVATE);
	    if (prefs != null) {
		if (prefs.contains(KEY_STATUS)) {
		    status = PlaylistStatus.valueOf(
			    prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
	    }

	    return status;
	}

	public static String getPrefix() {
	    return PREFS_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}

	/**
	 * Creates a new PlaylistLoader for the given playlist and saves the
	 * playlist to the given filename.
	 *
	 * @param newPath	Filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String newPath) {
	    // Each failure falls through to ERROR_SAVING with an error broadcast: a null playlist, a
	    // null or empty path, or an IOException during save. Only a completed save returns early
	    // with SAVED.
	    if (playlist != null) {
		if (newPath != null && ! "".equals(newPath)) {
		    setStatus(PlaylistStatus.SAVING);

		    // Kept in the loader field so a CANCEL can reach it, while onDestroy leaves it alone
		    // during SAVING.
		    loader = new Playlist.PlaylistLoader(playlist);
		    if (loader == null)
			return;

		    try {
			loader.save(this, newPath);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(newPath);
			return;
		    } catch (IOException e) {
			e.printStackTrace();
		    }
		}
	    }

	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(newPath, (String) null);
	}

	/**
	 * Every transition goes through here, which keeps the field and the persisted value equal.
	 */
	private void setStatus(PlaylistStatus status) {
	    this.status = status;
	    storeStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String path) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, path);
	    localBroadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(final String key, final PlaylistStatus status) {
	    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
		    editor.putString(key, status.name());
		    // commit writes synchronously, which is acceptable on the worker thread and makes the
		    // new status visible to readStatus before any broadcast that follows.
		    editor.commit();
		}
	    }
	}

	private void broadcastError(String filepath, String playlistId) {
	    Intent intent = new Intent();
	    intent.setAction(Audio119309_PlaylistManager.BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Receivers learn why the request failed from this status name, which callers set just
	    // before calling here.
	    intent.putExtra(Audio119309_PlaylistManager.EXTRA_STATUS, status.name());
	    if (filepath != null)
		intent.putExtra(Audio119309_PlaylistManager.EXTRA_FILENAME, filepath);
	    if (playlistId != null)
		intent.putExtra(Audio119309_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
	    localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
	    return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);
	    // EXPANDING also counts as loading.
	    return (status == PlaylistStatus.LOADING ||
		    status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);
	    return (status == PlaylistStatus.SAVING ||
		    status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
	    super.onCreate();

	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	    /*
	     * Cancel any pending loading of the playlist while exiting, unless
	     * the playlist is being saved.
	     */
	    if (status != PlaylistStatus.SAVING) {
		if (loader != null) {
		    if (loader.isPending() || loader.isRunning()) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
		}
	    }

	    // The expander is cancelled whatever the status is.
	    if (expander != null) {
		if (expander.isPending() || expander.isRunning()) {
		    expander.cancel();
		}
	    }

	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
		    setStatus(PlaylistStatus.LOADING);
		    String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // Without the extra, the limit is 86400000 ms, which is 24 hours.
		    long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		    if (filename != null && ! "".equals(filename)) {
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Checked before the result, so a load cancelled midway reports CANCELLED_LOADING even
			// if a playlist came back. The expander test also matches an expander left over from
			// an earlier EXPAND.
			if (cancelled || (loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
			    setStatus(PlaylistStatus.CANCELLED_LOADING);
			    broadcastError(filename, (String) null);
			    return;
			}
			if (playlist != null) {
			    if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before sending, so receivers that call getCurrentPlaylist see the new
				// playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			    }
			} else {
			    Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    // Here the status is normally STALE, NOT_FOUND or ERROR_LOADING, as set by
			    // loadPlaylist.
			    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		    } else {
			// A missing or empty filename fails at once, without creating a loader.
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, (String) null);
		    }
		} else if (ACTION_EXPAND.equals(action)) {
		    setStatus(PlaylistStatus.EXPANDING);
		    Resources rsrc = null;
		    // Expansion works on the static current playlist, so a LOAD or setCurrentPlaylist must
		    // come first; if none is set, the request ends as ERROR_EXPANDING.
		    Playlist playlist = currentPlaylist;
		    String id = null;
		    Playlist expandedPlaylist = null;

		    if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError((String) null, (String) null);
			return;
		    }

		    id = playlist.id;

		    // All four ids must name string-array resources; a missing extra gives 0, which
		    // getStringArray cannot resolve.
		    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

		    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

		    boolean saveAfterExpanding = false;

		    String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // A null filename passes this test, so with the flag set it reaches savePlaylist and
		    // ends as ERROR_SAVING; an empty filename turns saving off.
		    if (! "".equals(filename) &&
			    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
			saveAfterExpanding = true;
		    }

		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError((String) null, id);
			return;
		    } else {
			if (playlist != null) {
			    rsrc = getResources();
			    if (rsrc != null) {
				expander = new Playlist.PlaylistExpander(
					playlist.id, playlist.title);
			        if (expander != null) {
				    String[] files, titles, descriptions;
				    files = rsrc.getStringArray(filesResId);
				    titles = rsrc.getStringArray(titlesResId);
				    descriptions = rsrc.getStringArray(descriptionsResId);

				    String[] trackTypes = rsrc.getStringArray(trackTypesResId);

				    // Metadata is copied onto the expander before expand, so the built playlist
				    // keeps it.
				    expander.description = playlist.description;
				    expander.language = playlist.language;
				    expander.author = playlist.author;
				    expander.copyright = playlist.copyright;

					expandedPlaylist = expander.expand(files,
						titles, descriptions, trackTypes).build();
				}
			    }
			}
		    }

		    // Catches a CANCEL that arrived while expand was running.
		    if (expander != null) {
			if (expander.isCancelled()) {
			    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    broadcastError((String) null, id);
			    return;
			}
		    }

		    if (expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			// Tell the AudioService about the expanded playlist.
			AudioService.onPlaylistExpanded(playlist);

			if ((expandedPlaylist) != null) {
			    Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    // As in LOAD, the static playlist is replaced before the broadcast.
			    currentPlaylist = expandedPlaylist;
			    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
				    expandedPlaylist.id);
			    localBroadcastManager.sendBroadcast(broadcastIntent);
			}

			// Saving reuses savePlaylist, so the status moves from EXPANDED to SAVING and then to
			// SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
			    savePlaylist(expandedPlaylist, filename);
			}
		    } else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError((String) null, id);
		    }
		} else if (ACTION_SAVE.equals(action)) {
		    setStatus(PlaylistStatus.SAVING);
		    String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // SAVE writes whatever currentPlaylist holds, which is the last playlist loaded,
		    // expanded or set.
		    savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
		    // Cancelling is handled in onStartCommand().
		}
	    }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
		final String action = intent.getAction();
		// Runs on the main thread as the intent arrives, so cancelling does not wait behind the
		// request the worker is processing.
		if (ACTION_CANCEL.equals(action)) {
		    cancelled = true;

		    /*
		     * Cancel any pending loading or expanding of the playlist
		     * immediately.
		     */
		    if (loader != null) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }

		    if (expander != null) {
			expander.cancel();
		    }

		    stopSelf();
		}
	    }

	    // The CANCEL intent is still queued here, and onHandleIntent then ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}
}
