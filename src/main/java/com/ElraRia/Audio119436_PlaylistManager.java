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
 * Loads, expands and saves playlists in the background.
 * After each operation, broadcasts a message to clients via LocalBroadcastManager
 * to indicate the outcome of the operation requested by the action intent,
 * for example PLAYLIST_LOADED.
 */
public class Audio119436_PlaylistManager extends IntentService {
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Kept in memory and also persisted by setStatus, so the static readers can see it without a
	 * service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled; // set by a cancel request; checked while loading and expanding
	
	// track the most recently loaded or expanded playlist
	private static Playlist loadedPlaylist; // the playlist most recently loaded
	private volatile Playlist.PlaylistLoader loader; // the playlist loader (in order to cancel loading or saving operations)
	private volatile Playlist.PlaylistExpander expander; // the playlist expander (in order to cancel expanding operations)
	
	/**
	 * Return the broadcast action prefix for this subclass
	 */
	public static String getActionPrefix() {
		return "com.ElraRia.Audio119436.PlaylistManager.";
	}

	/**
	 * Create an intent to load a playlist from the given file
	 * 
	 * @param url the file name of the playlist
	 * 
	 */
	static Intent createLoadIntent(Context context, String url) {
		Intent intent = new Intent("com.ElraRia.Audio119436.PlaylistManager.action.LOAD", null,
				context, Audio119436_PlaylistManager.class);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", url);

		// A max age of 0 disables the age check of the stored playlist.
		intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads a playlist from the given file.
	 * If maxAgeMillisecs is positive and the stored playlist is older than that
	 * (or its timestamp lies in the future), the status becomes STALE and null is returned.
	 * 
	 * @param url the file name of the playlist
	 * @param maxAgeMillisecs the maximum accepted age of the stored playlist, or 0 for no limit
	 */
	private Playlist loadPlaylist(String url, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		PlaylistStatus loadStatus;
		if (loader != null) {
			try {
				// The time is taken before reading. A timestamp later than this counts as a
				// negative age and is treated as stale.
				long now = System.currentTimeMillis();

				loader.load(this, url);

				// On cancel, null is returned and the status is left at LOADING. A loader error
				// with no exception returns null with status ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAgeMillisecs 86400000 (24 h), a playlist stored 25 h
					// earlier has age 90000000 and is STALE.
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);

						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is notified before onHandleIntent sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				loadStatus = PlaylistStatus.NOT_FOUND;
				setStatus(loadStatus);

			} catch (IOException e) {
				e.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(loadStatus);
			}
		}
		return playlist;
	}

	/**
	 * Read the current status of PlaylistManager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ElraRia.Audio119436.PlaylistManager",
				Context.MODE_PRIVATE);
		// If the stored name matches no PlaylistStatus constant, valueOf throws.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Save a playlist to the given file
	 * @param playlist A Playlist object
	 * @param url The file name to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String url) {
		// A null playlist, or a null or empty url, ends in ERROR_SAVING. The error broadcast then
		// carries no filename if url is null.
		if (playlist != null && url != null && !"".equals(url)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, url);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(url);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(url, null);
	}

	/** Set the current status of the playlist manager */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so readStatus called after this returns sees the new value.
		saveStatus("STATUS", status);
	}

	/**
	 * Notify clients that the current the playlist has been saved
	 * @param filename The filename of the playlist
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ElraRia.Audio119436.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ElraRia.Audio119436.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(statusKey, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Notify clients that an error has happened
	 * @param filename The filename of the playlist
	 * @param requestId The playlist id
	 */
	private void broadcastError(String filename, String requestId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ElraRia.Audio119436.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the current status field, so callers must call setStatus before
		// broadcastError.
		broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
		}
		if (requestId != null) {
			broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", requestId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Return the most recently loaded or expanded playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/** Set the currently most recently loaded (or expanded) playlist */
	static void setLoadedPlaylist( Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Check whether a playlist is currently expanding
	 * @return true if the playlist is currently expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These checks read the persisted status, so they work whether or not the service is
		// running.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/** Check whether the playlist manager is currently loading or expanding a playlist
	 * @return true if the playlist manager is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Check whether the playlist manager is currently saving or expanding a playlist
	 * @return true if the playlist manager is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio119436_PlaylistManager() {
		super("Audio119436_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save already in progress is never cancelled here, so the write can finish. Loading and
		// expanding are cancelled.
		if (status != PlaylistStatus.SAVING) {
			// may cancel loading, but not saving
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// The loader is cancelled by setting its state directly.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time on the IntentService worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ElraRia.Audio119436.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
				// If the extra is absent the default is 86400000 ms, which is 24 hours.
				// createLoadIntent sets it to 0.
				long maxAge = intent.getLongExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				boolean hasFilename = (filename != null && !("".equals(filename)));
				if (hasFilename) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist != null) {
						Playlist loadedPlaylist = playlist;
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ElraRia.Audio119436.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This assigns the static field. The local variable of the same name
							// shadows it.
							this.loadedPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					}

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ElraRia.Audio119436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whichever one loadPlaylist left, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if ("com.ElraRia.Audio119436.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				Playlist loadedPlaylist = this.loadedPlaylist;
				// Expanding needs a previously loaded playlist. Without one the result is
				// ERROR_EXPANDING with no id.
				if (loadedPlaylist != null) {
					String requestId = loadedPlaylist.id;
					// All four resource ids must be passed. The default 0 is not a valid resource
					// id for getStringArray.
					int filesId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
					// A null filename passes this check. savePlaylist then reports ERROR_SAVING.
					boolean shouldSave =
							!("".equals(filename))
							&& intent.getBooleanExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {

							expander = new Playlist.PlaylistExpander(
									loadedPlaylist.id,
									loadedPlaylist.title);

							if (expander != null) {

								String[] files;
								String[] titles;
								String[] descriptions;
								String[] tracktypes;

								files =
										resources.getStringArray(
												filesId);

								titles =
										resources.getStringArray(
												titlesId);

								descriptions =
										resources.getStringArray(
												descriptionsId);

								tracktypes =
										resources.getStringArray(
												trackTypesId);

								// set the expanded playlist meta information to equal
								// the meta information of the input playlist
								expander.description = loadedPlaylist.description;
								expander.language = loadedPlaylist.language;
								expander.author = loadedPlaylist.author;
								expander.copyright = loadedPlaylist.copyright;
								playlist = expander.expand(files, titles, descriptions,
										tracktypes).build();
							}
						}
					}
					
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(loadedPlaylist);
							Playlist expandedPlaylist = playlist;
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.ElraRia.Audio119436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the loaded one, so a later SAVE
								// or EXPAND uses the expanded playlist.
								this.loadedPlaylist = expandedPlaylist;
								broadcastIntent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}

							// Without saving, the method falls through to the end with status
							// EXPANDED.
							if (shouldSave) {
								// should save the expanded playlist to disk
								savePlaylist(playlist, filename);
								return;
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, requestId);
							return;
						}

					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, requestId);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if ("com.ElraRia.Audio119436.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
				// This saves whatever playlist was most recently loaded or expanded, which may
				// belong to an earlier request.
				savePlaylist(loadedPlaylist, filename);


				return;
			}
			else if ("com.ElraRia.Audio119436.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread. Through onHandleIntent it would only run
			// after the current request finished.
			if ("com.ElraRia.Audio119436.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
