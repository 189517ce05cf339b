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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio119427_PlaylistManager extends IntentService {

	/**
	 * Builds an explicit LOAD intent for this service class. The filename is not checked here; a
	 * null or empty one is rejected only in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio119427_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Want to always load the specified playlist if possible. This value tells us to
		// load it from the local cache if it exists, regardless of how old it is; if it's
		// greater than zero, the local copy is used only if its age is not greater than
		// the specified value, in milliseconds.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // means always use any local copy of the playlist found
		return intent;
	}

	/**
	 * Returns the playlist only when the local copy is fresh enough. A stale copy, a missing file,
	 * a read error, or a loader already cancelled or finished all give null. Only the fresh path
	 * sets FRESH and hands the playlist to AudioService. A cancelled or finished loader leaves the
	 * status as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if ( null != loader ){
			try {
				// Taken before the load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					boolean reload = false;
					if ( maxAgeMillisecs > 0 ) {
						long playlistAge = now - loader.timestamp;
						// A negative age, a timestamp later than now, also counts as stale.
						// Example: with the 24-hour default of 86,400,000 ms, a copy stamped 25
						// hours ago has an age of 90,000,000 ms and is treated as stale.
						reload = playlistAge < 0 || playlistAge > maxAgeMillisecs;
					}
					if ( reload ) {
						// the local copy of the playlist for this filename is too old to use
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// hand the loaded playlist to AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// else just return null
			}
			catch ( FileNotFoundException fex ) {
				// A missing file is not broadcast from here; the caller reports it through the
				// not-loaded broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch ( IOException e ) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Status goes SAVING, then SAVED or ERROR_SAVING. A null playlist or a null or empty filename
	 * fails before any file is touched.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ( null == playlist || null == filename || "".equals(filename) ){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if ( null != loader ){
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 * broadcastError copies it into EXTRA_STATUS, so setStatus must run before each broadcastError
	 * call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Preferences key under which the status is stored */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Reads the stored copy, so it works from any component without a running service instance.
	 * Returns UNKNOWN when nothing is stored. The stored string must be an enum constant name:
	 * renaming a constant makes valueOf throw IllegalArgumentException for values already stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ( null != prefs && prefs.contains(PREF_STATUS) ){
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Keeps the field and the stored copy in step. The field feeds the broadcasts; the stored copy
	 * feeds the static getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ( null != preferences ){
			final SharedPreferences.Editor editor = preferences.edit();
			if ( null != editor ){
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * A null filename or playlist id is left out of the extras, so receivers must allow either to
	 * be absent. The cause is carried in EXTRA_STATUS.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These read the stored status, so they reflect the last status written, even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context){
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status  == PlaylistStatus.EXPANDING ;
	}

	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Static, so it outlives each service instance and is shared by every caller in the process.
	 */
	private static Playlist currentPlaylist;

	static final String PREFS_NAME = "com.ElraRia.Audio119427.PlaylistManager";

	/**
	 * @return the prefix of this service's action names
	 */
	public static String getPrefsName() {
		return FROM_PLAYLIST_MANAGER;
	}

	// Actions this service listens for

	/** Load the specified playlist */
	private static final String ACTION_LOAD = "com.ElraRia.Audio119427.PlaylistManager.action.LOAD";

	/** Expand the playlist specified in this request */
	private static final String ACTION_EXPAND = "com.ElraRia.Audio119427.PlaylistManager.action.EXPAND";

	/** Save the current playlist, optionally specifying the filename to use */
	private static final String ACTION_SAVE = "com.ElraRia.Audio119427.PlaylistManager.action.SAVE";

	/** Cancel any pending service requests */
	private static final String ACTION_CANCEL = "com.ElraRia.Audio119427.PlaylistManager.action.CANCEL";

	/*
	 * Each of these is broadcast as a local intent after the corresponding
	 * action completes. This class also makes the current playlist available
	 * to other classes in the package by way of some static utility methods.
	 */

	/** Broadcast intent for playlist loaded session event */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.ElraRia.Audio119427.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Broadcast intent for playlist not loaded event */
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.ElraRia.Audio119427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast intent for playlist expanded session event */
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.ElraRia.Audio119427.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Broadcast intent for playlist saved session event */
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.ElraRia.Audio119427.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Broadcast intent this service sends after an error condition */
	private static final String BROADCAST_ACTION_ERROR = "com.ElraRia.Audio119427.PlaylistManager.broadcast.ERROR";

	/** Prefix of the action names */
	static final String FROM_PLAYLIST_MANAGER = "com.ElraRia.Audio119427.PlaylistManager.";

	// Extra data keys used with some Intents.

	/** Key to retrieve loaded playlist id from broadcast intent extras */
	static final String EXTRA_PLAYLIST_ID = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";

	/** Key to retrieve playlist filename from broadcast intent extras */
	static final String EXTRA_FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME";

	/** Key to retrieve status from broadcast intent extras */
	static final String EXTRA_STATUS = "com.ElraRia.PlaylistManager.extra.STATUS";

	/** Key for the maximum age, in milliseconds, of a usable local copy of the playlist */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Key used to store/retrieve result resource id for the filenames from the xml file */
	static final String EXTRA_FILES_RES_ID = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";

	/** Key used to store/retrieve result resource id for the titles from the xml file */
	static final String EXTRA_TITLES_RES_ID = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";

	/** Key used to store/retrieve result resource id for the descriptions from the xml file */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Key used to store/retrieve result resource id for the track types from the xml file */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Key for the flag telling whether to save the playlist after expanding it */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Reference to the broadcast intent sender, so we can send broadcasts from
	 * the worker threads
	 */
	private LocalBroadcastManager broadcastManager;

	/** Loader and expander of the current task */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/** Simple flag we use to signal the worker thread to cancel each task. */
	private volatile boolean cancelled;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio119427_PlaylistManager() {
		super("Audio119427_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread. A save in progress is left to finish. Otherwise a loader that is
	 * loading or saving is marked cancelled, and a running or completed expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		// sanity check
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * The intent tells what to do:
	 * 
	 * - ACTION_LOAD, with extras for the playlist file name and the maximum
	 * age of a local copy.
	 * 
	 * - ACTION_EXPAND, with extras for the resource ids of the entries and
	 * (optionally) for saving the expanded playlist.
	 * 
	 * - ACTION_SAVE, with an extra for the output filename.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent: 24 * 3600 * 1000 = 86,400,000
				// ms, which fits in an int before widening to long. createLoadIntent always sets
				// 0, so its requests take any cached copy.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000); // default 24 hours
				if (null != filename && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns. A cancel during loading
					// reports CANCELLED_LOADING and leaves currentPlaylist unchanged, even if a
					// playlist came back.
					if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (null != playlist) {
								if (null != playlist) {
									Intent broadcast = new Intent();
									broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									// set before broadcasting, so it's ready when the receivers ask for it
									currentPlaylist = playlist;
									broadcast.putExtra(EXTRA_FILENAME, filename);
									broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									broadcastManager.sendBroadcast(broadcast);
								}
						}
						else {
							// A null playlist is reported with the status left by loadPlaylist:
							// STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, this.status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
							return;
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field of the same name, so the static is written
				// below through the class name.
				final Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = null;
				if ( null != currentPlaylist  ){
					playlistId = currentPlaylist.id;
					
					// Each resource id defaults to 0 when its extra is missing. getStringArray
					// throws Resources.NotFoundException for id 0, so all four must be supplied.
					int fileNamesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off here. A null filename with the flag
					// set still calls savePlaylist, which then reports ERROR_SAVING.
					boolean save =
						!("".equals(filename))
						&&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before this point skips building the expanded playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if ( null != currentPlaylist ){
						Resources resources = getResources();
						if ( null != resources ){
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if ( null != expander ) {
								String[] fileNames = resources.getStringArray(fileNamesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypeResId);
								expander.description = currentPlaylist.description;
								expander.language = currentPlaylist.language;
								expander.author = currentPlaylist.author;
								expander.copyright = currentPlaylist.copyright;
								playlist = expander
										.expand(fileNames, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel during the build is found only here, after it returns; any playlist
					// it built is not published.
					if ( null != expander && expander.isCancelled() ){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if ( null != playlist ){
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified with the playlist as it was before expansion,
						// before the static field is switched to the expanded one.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (null != playlist) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio119427_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the expanded broadcast. A failed save replaces
						// EXPANDED with ERROR_SAVING as the stored status.
						if ( save ) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again. With no current playlist it ends in
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand, nothing to do here
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for the worker. A cancel
	 * can therefore reach a task already running in onHandleIntent. The cancel intent is still
	 * passed on, and onHandleIntent treats it as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The worker checks this flag between steps; the loader and expander are also
				// marked directly.
				cancelled = true;
				if ( null != loader ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( null != expander ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
