/*
 * Runs playlist loading, expanding and saving as queued intents on one IntentService worker
 * thread, and reports each outcome through local broadcasts and a PlaylistStatus that is kept in a
 * field and in private shared preferences. onHandleIntent dispatches by action to loadPlaylist,
 * the inline expansion branch or savePlaylist. A successful load or expansion replaces the static
 * current playlist, which a later save writes out. Cancel requests skip the queue: onStartCommand
 * runs on the main thread and marks the live loader and expander cancelled, and the worker checks
 * those marks after each step. Other components read progress through the static readStatus
 * helpers.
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
 * Loads, expands and saves the current Playlist on a worker thread.
 */
public class Audio119285_PlaylistManager extends IntentService {
	
	// Actions
	private static final String ACTION_LOAD = "com.ElraRia.Audio119285.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ElraRia.Audio119285.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ElraRia.Audio119285.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ElraRia.Audio119285.PlaylistManager.action.CANCEL";
	
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ElraRia.Audio119285.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ElraRia.Audio119285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ElraRia.Audio119285.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ElraRia.Audio119285.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Sent for every failed or cancelled operation; it carries the status name and, when known,
	 * the filename or playlist ID.
	 */
	private static final String BROADCAST_ERROR = "com.ElraRia.Audio119285.PlaylistManager.broadcast.ERROR";
	
	// Extras
	private static final String EXTRA_FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Read only by the load action; the age check runs only for a value above 0, so 0 or a
	 * negative value turns it off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ElraRia.PlaylistManager.extra.STATUS";
	
	/**
	 * Used only when a load intent has no max-age extra; 86400000 ms is 24 hours.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	// Status prefs
	private static final String STATUS_PREFS_NAME = "com.ElraRia.Audio119285.PlaylistManager";
	/**
	 * The single preference key; each updateStatus overwrites it, so it holds only the latest
	 * status.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Set by ACTION_CANCEL in onStartCommand(), since the worker thread cannot simply be interrupted.
	private volatile boolean cancelled;
	
	/**
	 * Most recent loader, used for both loads and saves; kept in a field so onStartCommand and
	 * onDestroy on the main thread can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Most recent expander, kept in a field so the main thread can cancel it while the worker runs
	 * it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	// The playlist last loaded or expanded.
	private static Playlist currentPlaylist;
	
	/**
	 * Stores the status by name with commit(), which writes synchronously, so readStatus elsewhere
	 * sees it once updateStatus returns; a null prefs or editor skips the write.
	 */
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
		if (prefs==null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor==null) {
			return;
		}
		editor.putString(key, status.name());
		editor.commit();
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is read at send time, so callers set the failing status with updateStatus before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Every status change goes through here so the field and the stored preference stay in step.
	 */
	private void updateStatus(PlaylistStatus s) {
		status = s;
		saveStatusPref(STATUS_KEY, status);
	}
	
	/**
	 * Static, so the playlist outlives this service instance and is shared within the package; the
	 * worker sets it after a successful load or expansion.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	private void savePlaylist(Playlist p, String f) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without creating
		// a loader.
		if (p==null || f==null || "".equals(f)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(f, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// Kept in the loader field, so onDestroy can see it; onDestroy leaves it alone while
		// status is SAVING.
		this.loader = new Playlist.PlaylistLoader(p);
		if (this.loader==null) {
			return;
		}
		try {
			this.loader.save(this, f);
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(f);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(f, null);
		}
	}
	
	// Loads the playlist from the given file; a playlist older than maxAgeMilliseconds (if positive) is treated as stale.
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		if (loader==null) return null;  // should never happen
		Playlist playlist = null;
		try {
			// Time is taken before the load, and the age is that time minus the timestamp the
			// loader holds afterwards.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load returns null and leaves status unchanged. One that failed without
			// an exception returns null with ERROR_LOADING.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				final long playlistAge = now - loader.timestamp;
				// Example: with max age 86400000 and a timestamp 90000000 ms before now, the age
				// exceeds the limit, so the status is STALE and null is returned; a negative age,
				// from a timestamp after now, is stale too.
				if (maxAgeMilliseconds > 0L && (playlistAge < 0L || playlistAge > maxAgeMilliseconds)) {
					updateStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				// AudioService is told before the caller sets the current playlist or broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			} else if (loader.hasFailed()) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Creates an intent that loads the playlist from the given file, without a maximum age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// Max age 0 turns off the staleness check, overriding the 24-hour default used when the
		// extra is absent.
		final Intent p = new Intent(ACTION_LOAD, null, context, Audio119285_PlaylistManager.class);
		p.putExtra(EXTRA_FILENAME, filename);
		p.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return p;
	}
	
	/**
	 * Matches the prefix of the action and broadcast strings, not the extras, which use a shorter
	 * prefix.
	 */
	public static String getPackagePrefix() {
		return "com.ElraRia.Audio119285.PlaylistManager.";
	}
	
	/**
	 * Returns the status of the Audio119285_PlaylistManager, stored in the Audio119285_PlaylistManager.STATUS_PREFS_NAME preferences.
	 * @return The status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
		// valueOf needs the stored text to be a constant name, which updateStatus ensures by
		// storing name(); without the key the result is UNKNOWN.
		if (prefs != null && prefs.contains(STATUS_KEY)) status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These helpers read the stored preference, not an instance field, so they report the last
	 * status written by any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Audio119285_PlaylistManager() {
		super("Audio119285_PlaylistManager");  // Worker thread name
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this local manager, so it is set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish.
		if (status!=PlaylistStatus.SAVING && this.loader!=null && (this.loader.isPending() || this.loader.isRunning())) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// A pending or running expander is cancelled whatever the current status.
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) this.expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null) this.expander.cancel();
				stopSelf();
			}
		}
		// Cancel intents are still passed on and queued; onHandleIntent does nothing with them.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Status becomes LOADING before any check, so an empty filename goes from LOADING to
			// ERROR_LOADING.
			updateStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename==null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist p = loadPlaylist(filename, maxAgeMilliseconds);
			// A cancel outranks the result: a playlist loaded just before the cancel is dropped
			// and reported as CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (p != null) {
				if (p != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced only on success; a failed or stale load
					// keeps the previous one.
					this.setCurrentPlaylist(p);
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
				return;
			}
			final Intent notLoadedIntent = new Intent();
			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());   // Lets listeners tell a cancelled or stale load from other failures.
			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(notLoadedIntent);
		} else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			final Playlist p = getCurrentPlaylist();  // Expands the current playlist.
			Playlist expanded = null;
			String playlistId = null;
			if (p != null) {
				playlistId = p.id;
				// A missing resource ID extra reads as 0, so callers must supply all four
				// string-array IDs.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String f = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null one leaves the flag as sent, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(f))?(false):(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				// A cancel received before expansion starts ends the branch without building
				// anything.
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					expanded = null;
					return;
				} else if (p != null) {
					final Resources r = getResources();
					if (r == null) {
						expanded = null;
					} else {
						expander = new Playlist.PlaylistExpander(p.id, p.title);
						if (expander == null) {
							expanded = null;
						} else {
							final String files[] = r.getStringArray(filesResId);
							final String titles[] = r.getStringArray(titlesResId);
							final String descriptions[] = r.getStringArray(descriptionsResId);
							final String typeStrings[] = r.getStringArray(trackTypesResId);
							expander.description = p.description;
							expander.language = p.language;
							expander.author = p.author;
							expander.copyright = p.copyright;
							// Runs on the worker thread; a cancel() from the main thread during it
							// is checked right after it returns.
							expanded = expander.expand(files, titles, descriptions, typeStrings).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(p);
					if (expanded != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the optional save,
						// so a later SAVE action writes the expanded version.
						this.setCurrentPlaylist(expanded);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// The save runs in this same worker call, so its SAVING and SAVED statuses
					// follow EXPANDED.
					if (saveAfterExpanding) this.savePlaylist(expanded, f);
					return;
				}
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// Reached when there is no current playlist to expand.
			updateStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again and handles a null playlist or filename itself.
			updateStatus(PlaylistStatus.SAVING);
			final Playlist p = this.getCurrentPlaylist();
			final String f = intent.getStringExtra(EXTRA_FILENAME);
			this.savePlaylist(p, f);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}
}
