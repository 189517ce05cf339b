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

// Service to handle time-consuming Playlist loading, saving or expanding
public class Audio119292_PlaylistManager extends IntentService {
	// set when cancelling is requested
	private volatile boolean cancelRequested;

	/**
	 * @return the currently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so every service instance and caller in the process shares it; it is never
		// persisted and is null until a load or expand sets it.
		return currentPlaylist;
	}

	/**
	 * @return the status when playlist manager was last invoked
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
		// Defaults to UNKNOWN when no status was ever stored. A stored name that matches no
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the preferences file that putStatus writes, so the last status outlives the
		// service instance and can be read from any context.
		final SharedPreferences preferences = cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * @return the prefix of the playlist manager's action names
	 */
	public static String getActionPrefix() {
		// Every ACTION_ name below starts with this prefix; the EXTRA_ names do not.
		return "com.ElraRia.Audio119292.PlaylistManager.";
	}

	/**
	 * @param playlist
	 *            the new current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @param appContext
	 *            the application context
	 * @return whether status indicate the service is for expanding a playlist
	 */
	static boolean isExpanding(final ContextWrapper appContext) {
		return getStatus(appContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param appContext
	 *            the application context
	 * @return whether status indicate the service is for loading or expanding a
	 *         playlist
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper appContext) {
		final PlaylistStatus status = getStatus(appContext);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param appContext
	 *            the application context
	 * @return whether status indicate the service is for saving or expanding a
	 *         playlist
	 */
	static boolean isSavingOrExpanding(final ContextWrapper appContext) {
		final PlaylistStatus status = getStatus(appContext);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param srcContext
	 *            the context creating the Intent
	 * @param srcFilename
	 *            the file name that references the playlist contents
	 * @return a playlist loading Intent.
	 */
	static Intent createLoadIntent(final Context srcContext, final String srcFilename) {
		// The explicit component means only this service receives it, and its work runs on the
		// IntentService worker thread, one intent at a time.
		final Intent intent = new Intent(ACTION_LOAD, null, srcContext, Audio119292_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, srcFilename);
		// a maximum age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// name of shared preference item for status of last usage of the playlist
	// manager
	private static final String STATUS = "STATUS";

	// name of the shared preferences holding the status
	private static final String PREFERENCES_NAME = "com.ElraRia.Audio119292.PlaylistManager";

	// persists in memory until the process ends
	private static Playlist currentPlaylist;

	// default maximum age of a loaded playlist file
	private static final long MAX_FRESH_DURATION_MILLISEC = 24 * 60 * 60 * 1000L;

	/**
	 * @param filename
	 *            identifies the playlist builder file
	 * @return the parsed playlist
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisec) {
		// Stays null when reading was cancelled, failed, threw, or the file was stale; the status
		// set here tells which.
		Playlist result = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null)
			try {
				final long beginTimeMillisec = System.currentTimeMillis();
				fileLoader.load(this, filename);
				// only use the file if reading was neither cancelled nor failed
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					// Example: a file stamped 1000 ms before the start gives diff 1000, well under
					// the default 86,400,000 ms (24 hours), so it is used. A negative diff means
					// the file is newer than the start time and is treated as stale.
					final long diff = beginTimeMillisec - fileLoader.timestamp;
					// A maximum age of 0 or less skips the age check, so any file read without
					// cancel or failure is used.
					if (maxAgeMillisec > 0L && ((diff < 0 /* clock switched back */) || (diff > maxAgeMillisec))) {
						// A stale file is not built; the caller then broadcasts
						// PLAYLIST_NOT_LOADED carrying the STALE status.
						setStatus(PlaylistStatus.STALE);
					} else {
						result = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to be reachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return result;
	}

	/**
	 * @param playlist
	 *            the playlist to save to a file with the given filename
	 * @param playlistFilename
	 *            the name of the file for saving the playlist
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFilename) {
		// A null playlist, or a null or empty file name, writes nothing and reports ERROR_SAVING.
		if ((playlist == null) || (playlistFilename == null) || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null)
				return;
			try {
				fileLoader.save(this, playlistFilename);
				// Only reached when writeFile did not throw; the return skips the error reporting
				// below.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
			// Only reached after an IOException.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set its state while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;

	// concurrent access OK
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * @param value
	 *            the new status, also stored in the shared preferences
	 */
	private void setStatus(final PlaylistStatus value) {
		// Broadcasts report this in-memory copy; the stored copy is what getStatus returns to
		// other components.
		status = value;
		putStatus(STATUS, value);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * @param key
	 *            of the preference field
	 * @param val
	 *            of the preference field
	 */
	private void putStatus(final String key, final PlaylistStatus val) {
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, val.name());
				// commit writes synchronously, so a getStatus call right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	// for sending out local broadcasts
	private LocalBroadcastManager broadcaster;

	// allows canceling when expanding
	private volatile Playlist.PlaylistExpander expander;

	// name of implemented action for loading playlist
	private static final String ACTION_LOAD = "com.ElraRia.Audio119292.PlaylistManager.action.LOAD";

	// name of implemented action for expanding playlist
	private static final String ACTION_EXPAND = "com.ElraRia.Audio119292.PlaylistManager.action.EXPAND";

	// name of implemented action for saving playlist
	private static final String ACTION_SAVE = "com.ElraRia.Audio119292.PlaylistManager.action.SAVE";

	// name of implemented action for cancelling
	private static final String ACTION_CANCEL = "com.ElraRia.Audio119292.PlaylistManager.action.CANCEL";

	// name of broadcast error when loading/expanding/saving playlist
	private static final String ACTION_ERROR = "com.ElraRia.Audio119292.PlaylistManager.broadcast.ERROR";

	// name of broadcast action when playlist is loaded
	private static final String ACTION_PLAYLIST_LOADED = "com.ElraRia.Audio119292.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// name of broadcast action when playlist is not loaded
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ElraRia.Audio119292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// name of broadcast action when playlist is expanded
	private static final String ACTION_PLAYLIST_EXPANDED = "com.ElraRia.Audio119292.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// name of broadcast action when playlist is saved
	private static final String ACTION_PLAYLIST_SAVED = "com.ElraRia.Audio119292.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// name of queued playlist file name
	private static final String EXTRA_FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME";

	// name of load file age in milliseconds allowed
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// name of extra indicating saving playlist to file after expanding
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// name of extra indicating files resource ID of playlist builder
	private static final String EXTRA_FILES_RES_ID = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";

	// name of extra indicating titles resource ID of playlist builder
	private static final String EXTRA_TITLES_RES_ID = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";

	// name of extra indicating descriptions resource ID of playlist builder
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	// name of extra indicating track types resource ID of playlist builder
	private static final String EXTRA_TRACKTYPES_RES_ID = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// name of extra indicating playlist id
	private static final String EXTRA_PLAYLIST_ID = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";

	// name of extra indicating status
	private static final String EXTRA_STATUS = "com.ElraRia.PlaylistManager.extra.STATUS";

	public Audio119292_PlaylistManager() {
		// The name is given to the worker thread.
		super(Audio119292_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every result is reported through it;
		// local broadcasts stay inside the process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING the file loader is left to finish; only loading and expanding are
	 * cancelled here.
	 */
	@Override
	public void onDestroy() {
		// cancel any unfinished loading or expanding
		if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending()))
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before the file name is checked, so isLoadingOrExpanding is true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String playlistBuilderFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent carry 0, which skips the age check; without the
				// extra the 24-hour default applies.
				final long maxFreshMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_FRESH_DURATION_MILLISEC);
				if ((playlistBuilderFilename == null) || "".equals(playlistBuilderFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistBuilderFilename, null);
				} else {
					final Playlist newPlaylist = loadPlaylist(playlistBuilderFilename, maxFreshMillisec);
					// Checked after reading, so a cancel that arrives during the load wins over a
					// result. The expander field still holds the builder from any earlier expand
					// by this instance, so its cancelled state counts here too.
					if (cancelRequested || ((fileLoader != null) && fileLoader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistBuilderFilename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							// compose and send the broadcast message
							final Intent pbIntent = new Intent();
							pbIntent.setAction(ACTION_PLAYLIST_LOADED);
							pbIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// keep as the current playlist
							setCurrentPlaylist(newPlaylist);
							// Receivers get only the file name and id; the playlist itself is read
							// through getCurrentPlaylist, which was set just above.
							pbIntent.putExtra(EXTRA_FILENAME, playlistBuilderFilename);
							pbIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(pbIntent);
						}
					} else {
						// playlist not loaded
						final Intent pnlIntent = new Intent();
						pnlIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						pnlIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STALE, NOT_FOUND or ERROR_LOADING.
						pnlIntent.putExtra(EXTRA_STATUS, status.name());
						pnlIntent.putExtra(EXTRA_FILENAME, playlistBuilderFilename);
						broadcaster.sendBroadcast(pnlIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist thisPlaylist = getCurrentPlaylist();
				if (thisPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Captured before expanding, so the error broadcasts below name the playlist
					// that was being expanded.
					final String currentPlaylistId = thisPlaylist.id;
					// A missing resource extra defaults to 0, and getStringArray then throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
					final String playlistBuilderFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a file name that is not empty. A null name passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(playlistBuilderFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylist.id);
						return;
					} else if (thisPlaylist != null) {
						final Resources res = this.getResources();
						if (res != null) {
							// The new builder keeps the current playlist's id and title, so the
							// expanded playlist replaces it under the same id.
							expander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander builder = expander;
								// carry the current playlist's details over
								builder.description = thisPlaylist.description;
								builder.language = thisPlaylist.language;
								builder.author = thisPlaylist.author;
								builder.copyright = thisPlaylist.copyright;
								newPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel from onStartCommand during expand or build marks the expander
					// cancelled. That is reported even if build returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the playlist from before expansion, before the
						// current playlist is replaced.
						AudioService.onPlaylistExpanded(thisPlaylist);
						if (newPlaylist != null) {
							// compose and send the broadcast message
							final Intent peIntent = new Intent();
							peIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							peIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// keep as the current playlist
							setCurrentPlaylist(newPlaylist);
							peIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(peIntent);
						}
						// Runs after the EXPANDED broadcast; the status then moves on to SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, playlistBuilderFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist thisPlaylist = getCurrentPlaylist();
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; with none loaded this reports ERROR_SAVING.
				savePlaylist(thisPlaylist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	// broadcasts the current status with the optional file name and playlist id
	private void broadcastError(final String errGrammarFilename, final String errPlaylistId) {
		// compose and send the broadcast message
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use this status to tell a cancel from an error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (errGrammarFilename != null)
			intent.putExtra(EXTRA_FILENAME, errGrammarFilename);
		if (errPlaylistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, errPlaylistId);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Handled here on the main thread, because onHandleIntent runs queued intents in order and
		// would see a cancel only after the current work ends.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (fileLoader != null)
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Leads to onDestroy, which also cancels a loader or expander that is still pending.
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
