/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It tracks progress as a status that is mirrored into private shared preferences, so other
 * components can poll it through the static getStatus helpers. Each action sets a starting status,
 * does its work through Playlist.PlaylistLoader or Playlist.PlaylistExpander, records a final
 * status and announces the outcome with a local broadcast. The loaded or expanded playlist is kept
 * in a static field that expand and save read back, so both need an earlier successful load or a
 * setCurrentPlaylist call. A CANCEL intent is acted on in onStartCommand on the main thread, by
 * setting volatile state that the worker checks after each step.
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

public class Audio119276_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives a service instance between requests; holds the last loaded or
	 * expanded playlist, which EXPAND expands and SAVE writes.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these workers from the main
	 * thread while the worker thread may still be using them.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never reset, so every later load or expand handled by the
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate; every broadcast helper assumes it is already set.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio119276_PlaylistManager() {
		super("Audio119276_PlaylistManager");
	}

	/**
	 * Sends a maximum age of 0, which loadPlaylist treats as no age limit; without the extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.ElraRia.Audio119276.PlaylistManager.action.LOAD", null, context, Audio119276_PlaylistManager.class);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, failed or cancelled. A failed
	 * read sets ERROR_LOADING; a cancelled read leaves the status as it was, which is LOADING when
	 * called from onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field rather than a local so a CANCEL or onDestroy on the main thread can
		// mark it cancelled during the read.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: timestamp 5000, now 9000 and maxAgeMillis 3000 give age 4000, so
					// the status is STALE and null is returned; maxAgeMillis 0 skips the check.
					long age = now - playlistFile.timestamp;
					// a positive maximum age rejects playlists older than that or dated in the future
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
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
	 * Reads the status last stored by setStatus, so any component can check it without a handle to
	 * the running service; UNKNOWN when nothing has been stored yet. valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.ElraRia.Audio119276.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			ret = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return ret;
	}
	
	/**
	 * Every action and broadcast name used here starts with this prefix; the extra keys do not.
	 */
	public static String getActionPrefix() {
		return "com.ElraRia.Audio119276.PlaylistManager.";
	}

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE intent will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	/**
	 * A null playlist, a null or empty filename, or a failed write all fall through to
	 * ERROR_SAVING with an error broadcast; only a successful save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see it; onDestroy does not cancel it while the
			// status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every status change goes through here so the in-memory value and the stored copy read by
	 * getStatus stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ElraRia.Audio119276.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences("com.ElraRia.Audio119276.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status so receivers can tell which failure happened; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ElraRia.Audio119276.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus s = getStatus(context);
    	return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus s = getStatus(context);
    	return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled because every broadcast goes through this
		// manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish; a pending or running load is marked cancelled so
		// loadPlaylist and onHandleIntent see it as cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
			playlistBuilder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ElraRia.Audio119276.PlaylistManager.action.LOAD".equals(action)) {
		    	// Set before the filename check, so even a request with no filename passes through
		    	// LOADING before ending in ERROR_LOADING.
		    	setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, one day, when the extra is absent; createLoadIntent
				// always sends 0.
				final long maxAgeMillis = intent.getLongExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel signals, the service flag or either worker's
					// cancelled state, turns the outcome into CANCELLED_LOADING even if a playlist
					// was read.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled())) {  // not cancelled
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.ElraRia.Audio119276.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast goes out, so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ElraRia.Audio119276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {  // cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.ElraRia.Audio119276.PlaylistManager.action.EXPAND".equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so the whole expansion works on one playlist even if
				// setCurrentPlaylist replaces the field meanwhile.
				Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist != null) {
					Playlist newPlaylist = null;
					String sourcePlaylistId = srcPlaylist.id;
					// The four resource ids default to 0 when absent; getStringArray then throws
					// Resources.NotFoundException, which is not caught here.
					int dataRes = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesRes = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrRes = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesRes = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist still runs and ends in ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// A CANCEL received before the expansion starts ends the request here without
					// building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					} else {				
						if (srcPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								playlistBuilder = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
								if (playlistBuilder != null) {
									String[] data = res.getStringArray(dataRes);
									String[] titles = res.getStringArray(titlesRes);
									String[] descriptions = res.getStringArray(descrRes);
									String[] trackTypes = res.getStringArray(trackTypesRes);
									// The expander gets the source id, title and descriptive
									// fields; the track data comes from the four resource arrays.
									playlistBuilder.description = srcPlaylist.description;
									playlistBuilder.language = srcPlaylist.language;
									playlistBuilder.author = srcPlaylist.author;
									playlistBuilder.copyright = srcPlaylist.copyright;
									newPlaylist = ((playlistBuilder.expand(data, titles, descriptions, trackTypes)).build());
								}
							}
						}
					}
					
					// Checked first so a cancel during expand wins over any playlist it returned.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the source playlist, not the new one, before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(srcPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ElraRia.Audio119276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the PLAYLIST_EXPANDED broadcast and moves the status on to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) 
							savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);					
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ElraRia.Audio119276.PlaylistManager.action.SAVE".equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
		    	// Read when the intent is handled, so it saves whatever the last load, expand or
		    	// setCurrentPlaylist left.
		    	Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			} else if ("com.ElraRia.Audio119276.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread because IntentService queues intents, so a CANCEL in
		// onHandleIntent would only run after the work it should stop.
		if (intent != null && "com.ElraRia.Audio119276.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistBuilder != null)
				playlistBuilder.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued by super and reaches onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
