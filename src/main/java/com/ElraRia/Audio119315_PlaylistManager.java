/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process listeners through LocalBroadcastManager. Each step
 * records a PlaylistStatus both in the volatile status field and in private SharedPreferences, so
 * the static getStatus, isLoading, isSaving and isExpanding helpers can read progress from any
 * context without a service instance. A successful load or expand replaces the static
 * currentPlaylist, which a later expand or save reads; with no current playlist an expand reports
 * ERROR_EXPANDING and a save reports ERROR_SAVING. A cancel request is acted on in onStartCommand
 * on the main thread, where it flags the loader and expander the worker thread may be using.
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

public class Audio119315_PlaylistManager extends IntentService {

	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, so they are volatile to make each thread see the other's latest value.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives the service instance between requests and stays readable
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio119315_PlaylistManager() {
		super("Audio119315_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service. A max age of 0 turns the age check off in
	 * loadPlaylist, so the file is used however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio119315_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	// blocking- execute in non-UI thread
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		// The loader is stored in the field before loading so onStartCommand and onDestroy can
		// cancel this load from the main thread.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist p = null;
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// The file is read only when the loader, after reading the header, is neither
				// cancelled nor failed. Otherwise null is returned; a failure sets ERROR_LOADING,
				// and after a cancel the status set by the caller stays.
				if (!playlistLoader.isCancelled()
						&& !playlistLoader.hasFailed()) {
					long ageMilliSecs = now - playlistLoader.timestamp;
					// With the default of 86,400,000 ms, a timestamp 2 hours old gives an age of
					// 7,200,000 and the playlist loads as FRESH. A timestamp 30 hours old gives
					// 108,000,000, which is over the limit, so the status becomes STALE and null
					// is returned. A timestamp in the future gives a negative age and is also
					// STALE unless maxAgeMilliSecs is 0 or less.
					if (maxAgeMilliSecs <= 0 || ageMilliSecs >= 0
							&& ageMilliSecs <= maxAgeMilliSecs) {
						p = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent stores
						// it as currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name fails before any loader is made. It gets
		// ERROR_SAVING and an error broadcast that carries the file name if there is one.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Replacing the field with a saving loader means onStartCommand and onDestroy see this
		// loader from now on.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void putStatus(String key, PlaylistStatus stat) {
		// commit writes synchronously on the worker thread, so the status is stored before the
		// following broadcast is sent.
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, stat.name());
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus stat) {
		// Every status change goes through here, which keeps the field and the stored copy in
		// step.
		status = stat;
		putStatus(STATUS, status);
	}

	/**
	 * Reads the stored status, which outlives the service. UNKNOWN is returned when nothing has
	 * been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains(STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as both loading and saving, so while an expand runs, isLoading and isSaving
	 * both return true.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus stat = getStatus(ctx);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus stat = getStatus(ctx);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio119315_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void broadcastError(String fileName, String playlistId) {
		// Error broadcasts carry the current status name so receivers can tell which failure
		// occurred. The file name and playlist id are added only when they are non-null.
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ACTION_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			bcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bcastIntent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(bcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, because every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is left as it is. Otherwise a pending or running
		// loader is marked CANCELLED. A pending or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning())
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander
						.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before IntentService queues it for
		// onHandleIntent. This lets a cancel reach a loader or expander that the worker thread is
		// still using. The cancelled flag stays set for the life of this instance.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				//Stop background thread that loads playlist:
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				//stop background thread that expands playlist:
				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so status readers see the request while the file is
				// being read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// An intent without this extra uses the one-day default.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// A cancel received during loading, or a loader or expander still running,
					// overrides whatever loadPlaylist returned. The status becomes
					// CANCELLED_LOADING and an error broadcast is sent even if a playlist was
					// read.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isRunning())
							|| (playlistExpander != null && playlistExpander
									.isRunning())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// NOT_LOADED carries the status left by loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcastIntent);
					} else if (playlist != null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes currentPlaylist only on this success path.
						currentPlaylist = playlist;
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(bcastIntent);
					}
				} else {
					// A null or empty file name is reported as ERROR_LOADING without creating a
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND builds a new playlist from four string-array resources named by the
				// extras. Without a current playlist, it ends with ERROR_EXPANDING and an error
				// broadcast with no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist original = currentPlaylist;
				if (original != null) {
					String id = original.id;
					// Each resource id defaults to 0 when absent. Resources.getStringArray throws
					// NotFoundException for an id it cannot find, so all four extras are needed.
					int arrayResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A save needs the flag set and a file name that is not empty. A null file
					// name passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveFlag = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel already received ends the expand before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field before expand runs so a cancel
							// on the main thread can reach it. It keeps the original playlist's id
							// and title.
							playlistExpander = new Playlist.PlaylistExpander(original.id, original.title);
							if (playlistExpander != null) {
								String[] files = res
										.getStringArray(arrayResId);
								String[] titles = res
										.getStringArray(titlesArrayResId);
								String[] descriptions = res
										.getStringArray(descriptionsArrayResId);
								String[] trackTypes = res.getStringArray(trackTypesArrayResId);
								// The expander takes the current playlist's description, language,
								// author and copyright. Its tracks come from the resource arrays.
								playlistExpander.description = original.description;
								playlistExpander.language = original.language;
								playlistExpander.author = original.author;
								playlistExpander.copyright = original.copyright;
								playlist = playlistExpander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// An expander cancelled while expand ran is reported as cancelled, not expanded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService is given the playlist that was current before
							// expansion. Only after that does the expanded one replace
							// currentPlaylist and get broadcast with its id.
							AudioService.onPlaylistExpanded(original);
							
							if (playlist != null) {
								Intent bcastIntent = new Intent();
								bcastIntent
										.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
								bcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								bcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(bcastIntent);
							}

							// The save runs after the EXPANDED broadcast on the same worker
							// thread. The status therefore moves from EXPANDED to SAVING and then
							// to SAVED or ERROR_SAVING.
							if (saveFlag)
								savePlaylist(playlist, filename);
						} else {
							// A playlist that was not built is reported as ERROR_EXPANDING with
							// the original id.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever currentPlaylist holds at this moment: the last successful
				// load or expand, or a value from setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist p = currentPlaylist;
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * The action and broadcast constants below call this method in their initializers, so it must
	 * not rely on instance state.
	 */
	public static String getActionPrefix() {
		return "com.ElraRia.Audio119315.PlaylistManager.";
	}

	/**
	 * Name of the private preferences file that holds the STATUS entry read by getStatus and
	 * written by putStatus.
	 */
	private static final String PREFS_NAME = "com.ElraRia.Audio119315.PlaylistManager";

	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	// EXTRA keys for intents.
	public static final String EXTRA_FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.ElraRia.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Key under which setStatus stores the status name in the PREFS_NAME preferences.
	 */
	public static final String STATUS = "STATUS";

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";

	/**
	 * 24 * 60 * 60 * 1000 is 86,400,000, which fits in int arithmetic before it is widened to
	 * long.
	 */
	private final static long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;
	private final static long DEFAULT_MAX_PLAYLIST_AGE = ONE_DAY_MILLISECS;

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";

}
