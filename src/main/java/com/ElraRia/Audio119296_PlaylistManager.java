/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, driven by
 * intents whose actions start with getActionPrefix(), and reports each outcome as a local
 * broadcast. The playlist lives in a static field shared between requests, so EXPAND and SAVE act
 * on whatever the last successful LOAD or EXPAND, or setCurrentPlaylist, stored there. Every
 * status change is written synchronously to shared preferences, so other components can query it
 * through readStatus and the isX helpers without a running service. CANCEL is caught in
 * onStartCommand on the main thread, because queued intents reach onHandleIntent only one at a
 * time, after the running request returns.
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

public class Audio119296_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
	 * "broadcast.ERROR", so senders and receivers must use the exact concatenated string.
	 */
	public static String getActionPrefix() {
		return "com.ElraRia.Audio119296.PlaylistManager.";
		}
	
	private LocalBroadcastManager broadcaster = null;	// intents for communicating with BroadcastReceivers
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread; broadcastError and the PLAYLIST_NOT_LOADED broadcast also send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Created on the worker thread in loadPlaylist, savePlaylist and EXPAND, and read on the main
	 * thread by onStartCommand and onDestroy to cancel the running job, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never reset in this class, so once set it marks every later LOAD and
	 * EXPAND handled by this service instance as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives the service instance, which stops once its queue drains; a later
	 * EXPAND or SAVE, and other classes in the package, still see it.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audio119296_PlaylistManager() {
		super("Audio119296_PlaylistManager");
		}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every result and error broadcast goes through this, so it must be set before the first
		// onHandleIntent call.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
		}
	
	@Override
	public void onDestroy() {
		if (PlaylistStatus.SAVING.equals(this.status) || this.loader == null || !(this.loader.isPending() || this.loader.isRunning())) {	// Don't abort a save operation, nor a loader that isn't active...
			}
		else {	// abort loading...
			// loadPlaylist checks isCancelled() once load returns and then gives back null without
			// changing the status.
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		if (this.expander == null || !(this.expander.isPending() || this.expander.isRunning())) {	// Nothing to abort...
			}
		else {	// abort expansion...
			this.expander.cancel();
			}
		super.onDestroy();
		}
	
	@Override
	public int onStartCommand(Intent intent, int arg1, int arg2) {
		if (intent != null) {
			final String action = intent.getAction();
			// Sets the flags on the main thread at once, so a load or expand already running on
			// the worker sees them when it returns.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancel any active operations...
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
				if (this.expander != null) {
					this.expander.cancel();
					}
				// stopSelf leads to onDestroy, which repeats the cancellation; super still queues
				// this intent, and onHandleIntent ignores the CANCEL action.
				this.stopSelf();
				}
			}
		return super.onStartCommand(intent, arg1, arg2);
		}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
				// With the extra absent, 1000 * 60 * 60 * 24 gives 86,400,000 ms; createLoadIntent
				// passes 0, which turns off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000 * 60 * 60 * 24));	// Default to 1 day
				// A null or "" filename fails at once with ERROR_LOADING; with a null filename,
				// broadcastError leaves out the FILENAME extra.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					}
				else {
					final Playlist result = this.loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back, and currentPlaylist stays
					// unchanged.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						}
					else if (result != null) {
						if (result != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is replaced before the broadcast goes out, so a
							// receiver calling getCurrentPlaylist() gets the new playlist.
							currentPlaylist = result;
							broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
							}
						}
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
						this.broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist already held in currentPlaylist; with none, it reports
				// ERROR_EXPANDING with no filename or playlist id.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					}
				else {
					final String playlistId = playlist.id;
					Playlist result = null;
					// The four extras name string-array resources; each id defaults to 0 and is
					// passed to getStringArray unchanged.
					final int filesResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
					// Saving needs the boolean extra plus a filename other than ""; a null
					// filename makes savePlaylist report ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A CANCEL received before this intent started returns here, before any
					// resources are read, with CANCELLED_EXPANDING and the playlist id.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						result = null;	// Ensure this
						return;
						}
					else if (playlist == null) {
						result = null;
						}
					else {
						final Resources res = this.getResources();
						if (res == null) {
							result = null;
							}
						else {
							// The expander goes into the field before expand runs, so
							// onStartCommand or onDestroy can cancel it mid-expansion; its
							// metadata is copied from the loaded playlist.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander == null) {
								result = null;
								}
							else {	// Ok, do it...
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								this.expander.description = playlist.description;
								this.expander.language = playlist.language;
								this.expander.author = playlist.author;
								this.expander.copyright = playlist.copyright;
								final Playlist.PlaylistExpander expander = this.expander;
								result = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					// Cancellation is checked before the result, so a cancelled expansion never
					// replaces currentPlaylist.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						}
					else if (result != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist as it was before expansion, since
						// currentPlaylist is swapped for result only on the next line.
						AudioService.onPlaylistExpanded(playlist);
						currentPlaylist = result;
						if (result != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
							}
						// The save runs after the PLAYLIST_EXPANDED broadcast, so the status moves
						// on from EXPANDED to SAVED or ERROR_SAVING and receivers get a second
						// broadcast.
						if (saveAfterExpanding) {
							this.savePlaylist(result, filename);
							}
						}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
						}
					}
				}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or a null or "" filename
				// ends in ERROR_SAVING inside savePlaylist.
				this.savePlaylist(currentPlaylist, intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME"));
				}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Already handled this...
				}
			}
		}
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error. Only cancel
	 * leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The clock is read before load, so age is measured from the request; for example,
				// timestamp 1,000 and now 90,000,000 give an age of 89,999,000, which exceeds
				// 86,400,000 and yields STALE.
				final long nowmillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled()) {	// Cancelled...
					result = null;
					}
				else if (this.loader.hasFailed()) {	// Loading failed...
					result = null;
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				else {
					final long ageMillis = nowmillis - this.loader.timestamp;
					// A timestamp later than now gives a negative age, which also counts as stale;
					// maxAgeMillis of 0 or less skips the check, so any age is accepted.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {	// Can't verify age or playlist is stale...
						result = null;
						this.setStatus(PlaylistStatus.STALE);
						}
					else {
						// Only this branch sets FRESH and notifies AudioService; every other
						// branch returns null.
						result = this.loader.getPlaylist(this);										// Normal operation...
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
						}
					}
				}
			catch (FileNotFoundException e) {
				result = null;
				this.setStatus(PlaylistStatus.NOT_FOUND);									// This will report the status as NOT_FOUND...
				}
			catch (IOException e) {
				e.printStackTrace();
				result = null;
				this.setStatus(PlaylistStatus.ERROR_LOADING);								// This will report the status as ERROR_LOADING...
				}
			}
		return result;
		}
	
	private void savePlaylist(final Playlist reference, final String filename) {
		// Starts true, so any path that does not finish the try block, whether from a null
		// playlist, a null or "" filename or an IOException, falls through to ERROR_SAVING.
		boolean exceptionThrown = true;
		if (reference != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy sees the SAVING status first and leaves this
			// loader alone.
			this.loader = new Playlist.PlaylistLoader(reference);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
					exceptionThrown = false;
					}
				catch (IOException e) {
					e.printStackTrace();
					}
				}
			}
		if (exceptionThrown) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			}
		}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// The status is kept in memory and also persisted, so readStatus sees it from other
		// components even after this service instance is gone.
		this.saveStatus("STATUS", status);
		}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences("com.ElraRia.Audio119296.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit blocks the worker thread until the write is done, so the stored status is
				// current before any following broadcast is sent.
				editor.commit();						// Synchronous write
				}
			}
		}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever setStatus stored last, so callers must set the status before calling
		// this.
		broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
			}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			}
		this.broadcaster.sendBroadcast(broadcastIntent);
		}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(broadcastIntent);
		}
	
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		// With no saved preferences or no STATUS key, the result stays UNKNOWN; a stored name that
		// matches no constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences("com.ElraRia.Audio119296.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
				}
			}
		return result;
		}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
		}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
		}
	
	/**
	 * Like the two helpers below, this reads the persisted status rather than the volatile field,
	 * so no service instance is needed.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}
	
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}
	
	static boolean isExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
		}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		// MAX_AGE_MILLISECS of 0 turns off the staleness check, so a saved playlist of any age is
		// accepted.
		final Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio119296_PlaylistManager.class);
		result.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", ((long) 0));
		return result;
		}
	}
