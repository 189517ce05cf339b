/*
 * Runs playlist loading, expansion and saving as queued jobs on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. onHandleIntent dispatches on the
 * intent action: LOAD goes through loadPlaylist, EXPAND builds a new playlist from four
 * string-array resources and can chain into savePlaylist, and SAVE writes whatever currentPlaylist
 * holds. Each step records a PlaylistStatus through setStatus, both in the volatile field and in
 * private shared preferences, so the static helpers such as isExpanding can read it from other
 * components. CANCEL is handled in onStartCommand on the calling thread, which flags the running
 * loader or expander. The static currentPlaylist is shared by all instances and holds the last
 * loaded or expanded playlist.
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
 * PlaylistManager loads, saves, and expands playlists in a separate thread.
 * It is designed to read and write large playlists without blocking the UI
 * thread.
 */
public class Audio119432_PlaylistManager extends IntentService {
	//
	// Constants
	//

	// Actions that will be processed by onHandleIntent
	private static final String ACTION_PREFIX = "com.ElraRia.";
	/**
	 * Every action, the preferences file name and the broadcast prefix are built from this prefix,
	 * so changing it changes all of those keys together.
	 */
	private static final String ACTION_APP_PREFIX = ACTION_PREFIX + "Audio119432.";
	private static final String ACTION_LOAD = ACTION_APP_PREFIX + "PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = ACTION_APP_PREFIX + "PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = ACTION_APP_PREFIX + "PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_APP_PREFIX + "PlaylistManager.action.CANCEL";

	// Shared preferences
	private static final String PREFS_NAME = ACTION_APP_PREFIX + "PlaylistManager";
	/**
	 * Key in the PREFS_NAME file that holds the enum name of the last status written by setStatus.
	 */
	private static final String PREF_STATUS = "STATUS";

	// Prefix of the broadcasts this class sends
	private static final String THIS_BROADCAST_PREFIX = ACTION_APP_PREFIX + "PlaylistManager.broadcast.";

	// Extras
	private static final String EXTRA_PREFIX = ACTION_PREFIX + "PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * When this extra is absent, LOAD falls back to DEFAULT_MAX_AGE_MSECS; a value of 0 or less
	 * turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Default value for loadPlaylist()'s max age if unspecified in an intent
	private static final long DEFAULT_MAX_AGE_MSECS = 24 * 3600 * 1000; // 24 hours


	//
	// Class/Static variables
	//
	
	/**
	 * currentPlaylist will always refer to the currently loaded/expanded playlist.
	 * As soon as playlist is loaded, this will point to the loaded playlist. If
	 * the playlist is successfully expanded, then currentPlaylist will point to
	 * the newly expanded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Keeps track of our current status. Initially, we're in an unknown state.
	 * Every change is also written to the shared preferences, where
	 * readStatus() picks it up.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the thread that delivers onStartCommand and read on the worker thread. Nothing in
	 * this class sets it back to false, so after a CANCEL every later LOAD or EXPAND on this
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/* package */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 means the loaded file is accepted however old it is.
		Intent load_intent = new Intent(ACTION_LOAD, null,
				context, Audio119432_PlaylistManager.class);
		load_intent.putExtra(EXTRA_FILENAME, filename);
		long maxAge = 0;
		load_intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		return load_intent;
	}
	

	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the loader for the most recent load or save. It is volatile because onStartCommand and
	 * onDestroy mark it cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;


	//
	// Static methods
	//
	
	public static String getActionPrefix() {
		// For example, this yields "com.ElraRia.Audio119432.PlaylistManager.", the common start of
		// every action string.
		return ACTION_APP_PREFIX + "PlaylistManager.";
	}


	/* package */
	static PlaylistStatus readStatus(ContextWrapper c) {
		// Falls back to UNKNOWN when nothing has been stored yet. valueOf throws
		// IllegalArgumentException if the stored string is not a constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			String temp = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(temp);
		}
		return status;
	}


	/* package */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/* package */
	static void setCurrentPlaylist(Playlist playlist) {
		// This static is not synchronized, and the worker thread also assigns it in
		// onHandleIntent.
		currentPlaylist = playlist;
	}


	/* package */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}


	/* package */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted status, not the instance field, so callers without a reference to
		// the service still get the last committed value.
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}


	/* package */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}


	//
	// Instance/Non-static methods
	//

	public Audio119432_PlaylistManager() {
		// The name passed here is given to the IntentService worker thread.
		super("Audio119432_PlaylistManager");
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(THIS_BROADCAST_PREFIX + "PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}


	/**
	 * Updates the field before persisting it. broadcastError reads the field, so the status set
	 * just before an error broadcast is the one that receivers get.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		putStatus(PREF_STATUS, s);
	}


	private void broadcastError(String filename, String playlist_id) {
		Intent i = new Intent();
		i.setAction(THIS_BROADCAST_PREFIX + "ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(i);
	}


	private void putStatus(String pref_name, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(pref_name, status.name());
				// commit writes synchronously, so a readStatus call that follows sees the new
				// value.
				editor.commit();
			}
		}
	}


	private Playlist loadPlaylist(String filename, long maxAgeMSecs) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// now is taken before load, so the time the read takes does not count toward the
				// age. For example, with the 24 h default of 86,400,000 ms, a file stamped 25
				// hours earlier gives fileAge 90,000,000 and becomes STALE; a timestamp in the
				// future gives a negative age and is also STALE.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// A cancelled load sets no status here. The caller detects it through
				// storage.isCancelled().
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long fileAge = now - storage.timestamp;
					if (maxAgeMSecs > 0L
						&& (fileAge < 0L || fileAge > maxAgeMSecs)) {
						// The playlist is too old!
						setStatus(PlaylistStatus.STALE);
					} else {
						// Build the in-memory Playlist object from the loaded data
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!storage.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null
		&& filename != null && !"".equals(filename))
		{
			// A null or empty playlist or filename skips this block and ends in ERROR_SAVING with
			// an error broadcast.
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					success = true;
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			} else {
				return;
			}
		}
		// On IOException the status stays SAVING until this step replaces it.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING
		&& storage != null)
		{
			if (storage.isPending() || storage.isRunning()) {
				// The loader is cancelled by setting its state directly, while the expander is
				// cancelled through cancel().
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so an empty request briefly
				// shows as loading.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MSECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = this.loadPlaylist(filename, max_age);

					// Cancellation is checked before the null result because a cancelled load also
					// returns null. A cancelled expander left over from an earlier EXPAND also
					// counts.
					if (cancelled
					||
						((storage != null && storage.isCancelled())
						||
						(expander != null && expander.isCancelled())
						)
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// Reached for STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylist
						// left in status; receivers tell them apart through the STATUS extra.
						Intent i = new Intent();
						i.setAction(THIS_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(BROADCAST_EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					} else {
						// Save the newly parsed playlist to the class' static member
						currentPlaylist = playlist;
						Intent i = new Intent();
						i.setAction(THIS_BROADCAST_PREFIX + "PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Pass only the ID and filename
						i.putExtra(EXTRA_FILENAME, filename);
						// Only the id and filename are sent; receivers get the object itself
						// through getCurrentPlaylist.
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Takes a local copy of the static so that a concurrent setCurrentPlaylist cannot
				// change the source halfway through the expansion.
				Playlist source_playlist = currentPlaylist;
				if (source_playlist != null) {
					String playlist_id = source_playlist.id;
					// All four ids must be supplied. A missing extra yields 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean will_save_after_expanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source_playlist.id);
						return;
					} else {
						if (source_playlist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(source_playlist.id, source_playlist.title);
								if (expander != null) {
									// The four arrays go to expand as parallel inputs.
									String[] file_names = res.getStringArray(files_res_id);
									String[] titles = res.getStringArray(titles_res_id);
									String[] media_descriptions = res.getStringArray(descriptions_res_id);
									String[] track_types = res.getStringArray(track_types_res_id);
									// Carry the source playlist's settings over to the expander
									expander.description = source_playlist.description;
									expander.language = source_playlist.language;
									expander.author = source_playlist.author;
									expander.copyright = source_playlist.copyright;
									
									playlist = expander.expand(file_names, titles, media_descriptions, track_types).build();
								}
							}
						}
					}
	
					// Cancellation is checked first, so a cancelled expansion is reported as
					// cancelled even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, not the expanded one, and it
						// is called before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(source_playlist);
						if (playlist != null) {
							// Save the newly expanded playlist to the class' static member
							Intent i = new Intent();
							i.setAction(THIS_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so that receivers calling
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						if (will_save_after_expanding) {
							// The save runs after the EXPANDED broadcast and overwrites the status
							// with SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// With no loaded playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when the job runs; if it is null,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs outside the worker thread while a load or expansion may be in
				// progress, so the volatile flags are how the worker sees the cancellation.
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which again cancels any loader or expander that is
				// still pending or running.
				this.stopSelf();
			}
		}
		// The CANCEL intent is still passed on, so it is queued and reaches onHandleIntent, which
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
