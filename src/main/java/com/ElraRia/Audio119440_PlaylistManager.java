/*
 * Runs as an IntentService that handles load, expand and save requests for a playlist one at a
 * time on its worker thread. Each step's PlaylistStatus is kept in a volatile field and also
 * committed to private SharedPreferences, so other components can read it through the static
 * readStatus helpers. A load reads a file through a PlaylistLoader, rejects it as stale when it is
 * older than the requested age, and on success makes it the static current playlist, notifies
 * AudioService and sends a local broadcast. An expand builds a fuller playlist from string-array
 * resources around the current playlist's metadata and can go on to save it. Cancel requests are
 * caught in onStartCommand on the main thread, and the worker checks the flags they set after its
 * long steps.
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

public class Audio119440_PlaylistManager extends IntentService {
	/**
	 * Results go out through LocalBroadcastManager, so only receivers in the same process,
	 * registered for these exact prefixed strings, get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	// Extras use a prefix without the "Audio119440." part.
	static final String EXTRA_FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "com.ElraRia.PlaylistManager.extra.STATUS";
	
	/**
	 * This is static so it outlives one service instance, since IntentService stops itself once
	 * its queue is empty. The loaded and expanded broadcasts set it, and ACTION_EXPAND and
	 * ACTION_SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These are written on the worker thread in onHandleIntent and touched from the main thread in
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ACTION_CANCEL sets this, and nothing resets it, so once set, every later load or expand
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The broadcast helpers use this, so they depend on onCreate having run.
	 */
	private LocalBroadcastManager broadcastManager;
	
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * The status is stored in this file under the key "STATUS".
	 */
	static final String PLAYLIST_MANAGER_PREFS = "com.ElraRia.Audio119440.PlaylistManager";

	public static String getActionPrefix() {
		return "com.ElraRia.Audio119440.PlaylistManager.";
	}

	public Audio119440_PlaylistManager() {
		super("Audio119440_PlaylistManager");
	}
	
	/**
	 * maxAge 0 turns off the age check in loadPlaylist and overrides the one-day default (86400000
	 * ms) that applies when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, 
				Audio119440_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING because savePlaylist reuses the loader field for
		// the save. Otherwise a pending or running load is marked cancelled by setting its state
		// directly.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and the cancel check
			// below overrides that with CANCELLED_LOADING.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;					
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
				// Any cancel flag set on the main thread during the load discards the result, even
				// when a playlist was read.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result means stale, not found or failed. The not-loaded broadcast carries
				// the status so receivers can tell these cases apart.
				if (null != playlist)
					broadcastPlaylistLoaded(playlist, filename);
				else
					broadcastPlaylistNotLoaded(filename);
				return;
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken as a local copy so a concurrent setCurrentPlaylist can't change which
				// playlist gets expanded partway through.
				final Playlist thePlaylist = currentPlaylist;
				if (null == thePlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;					
				}
                final String playlistId = thePlaylist.id;
 				// All four array ids are required. A missing extra gives 0, which names no
 				// resource, and getStringArray throws Resources.NotFoundException for it.
 				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
 				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
 				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
 				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
 				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is suppressed for an empty filename. A null filename still reaches
				// savePlaylist, which ends it with ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename) ? false :
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedList = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, thePlaylist.id);
					return;
				} else {
					final Resources res = getResources();
					if (null != res) {
						expander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.title);
						if (null != expander) {
							final String[] filesArray = res.getStringArray(filesResId),
									titlesArray = res.getStringArray(titlesResId),
									descriptionsArray = res.getStringArray(descriptionsResId),
									trackTypesArray = res.getStringArray(trackTypesResId);
							expander.description = thePlaylist.description;
							expander.language = thePlaylist.language;
							expander.author = thePlaylist.author;
							expander.copyright = thePlaylist.copyright;
							final Playlist.PlaylistExpander filledExpander = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray);
							expandedList = filledExpander.build();
						}
					}
				}
				// This is checked again after expansion because ACTION_CANCEL may call
				// expander.cancel() from the main thread while expand runs.
				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// The status is committed before the notifications, so a receiver calling
				// readStatus sees EXPANDED or ERROR_EXPANDING rather than EXPANDING.
				if (null != expandedList)
					setStatus(PlaylistStatus.EXPANDED);
				else
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				if (null != expandedList)
					AudioService.onPlaylistExpanded(thePlaylist);
				else {
					broadcastError(null, playlistId);
					return;
				}
				if (null != expandedList)
					broadcastPlaylistExpanded(expandedList);
				// The status then moves through SAVING to SAVED or ERROR_SAVING, after the
				// expanded broadcast has gone out.
				if (saveAfterExpanding && null != expandedList)
					savePlaylist(expandedList, filename);
				return;
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever playlist was last loaded or expanded. A null current
				// playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
				
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * onStartCommand runs on the main thread for each start request before it is queued, so
	 * ACTION_CANCEL takes effect at once instead of waiting behind the running job. The cancel
	 * intent still passes to super, gets queued, and reaches the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startid);
	}

	/**
	 * A new loader is stored in the field on each call so cancellation and onDestroy can reach it.
	 * Age is the start time minus loader.timestamp. For example, with maxAge 86400000 and a
	 * timestamp 90000000 ms before the start, the age is over the limit, so the status is STALE
	 * and the result is null. A negative age, meaning a future timestamp, is stale too. A
	 * cancelled load returns null without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;
		try {
			final long startTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			final long ageMilliSeconds = startTime - loader.timestamp;
			if (maxAgeMilliSeconds > 0 && (ageMilliSeconds < 0 || ageMilliSeconds > maxAgeMilliSeconds)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			// On success the status is FRESH and AudioService is told before the caller
			// broadcasts.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * This reads the committed value, so it reports the last step recorded even after the service
	 * has stopped. It returns UNKNOWN if nothing was stored, and valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return PlaylistStatus.EXPANDING == readStatus(cw);
	}
	
	/**
	 * EXPANDING counts as loading here too.
	 */
	static boolean isLoading(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (PlaylistStatus.LOADING == status ||
				PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (PlaylistStatus.SAVING == status ||
				PlaylistStatus.EXPANDING == status);
	}

	/**
	 * commit() writes synchronously, so the stored status is current before the next step runs.
	 * The field copy feeds the status extra in the broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String statusName, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(statusName, status.name());
		editor.commit();
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The status name lets receivers tell which step failed or was cancelled. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bcastIntent);
	}

	/**
	 * The current playlist is set before sending, so a receiver calling getCurrentPlaylist sees
	 * the new one.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (null == playlist)
			return;
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		Audio119440_PlaylistManager.setCurrentPlaylist(playlist);
		bcastIntent.putExtra(EXTRA_FILENAME, filename);
		bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(bcastIntent);		
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		bcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcastIntent);		
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (null == playlist)
			return;
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		final Playlist expandedPlaylist = playlist;
		Audio119440_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
		bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcastManager.sendBroadcast(bcastIntent);		
	}

	/**
	 * There is no status extra here, so receivers go by the action alone.
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcastIntent);		
	}

	/**
	 * After the null and empty checks, the playlist is wrapped in a new loader held in the loader
	 * field, which is why onDestroy skips loader cancellation while SAVING. An IOException sets
	 * ERROR_SAVING and sends an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == filename || "".equals(filename) || null == playlist) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
		 	loader = new Playlist.PlaylistLoader(playlist);
		 	if (null == loader) {
				return;
		 	}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
	}

}
