/*
 * Loads, expands and saves playlists on the IntentService worker thread, choosing the work from
 * each intent's action string and reporting results as local broadcasts. Each status change is
 * also committed to private shared preferences under "STATUS", so the static helpers can check
 * progress from other components. LOAD reads a file through a PlaylistLoader and stores the result
 * in the static lastPlaylist. EXPAND builds a new playlist from lastPlaylist and four string-array
 * resources, and SAVE writes lastPlaylist, so both need a LOAD or setLastPlaylist first. CANCEL is
 * handled in onStartCommand on the main thread while the worker may be busy, which is why the
 * shared flag and worker fields are volatile.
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

public class Audio119445_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; a successful LOAD or EXPAND and
	 * setLastPlaylist write it, and EXPAND and SAVE read it.
	 */
	private static Playlist	lastPlaylist;

	/**
	 * Set by CANCEL in onStartCommand and never cleared in this class, so once set it stays set
	 * for the rest of this instance.
	 */
	private volatile boolean		cancelled;

	/**
	 * The current workers are kept in fields so onStartCommand and onDestroy can cancel them from
	 * another thread while onHandleIntent is using them.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;

	/**
	 * In-memory copy of the last status; setStatus keeps it in step with the persisted value.
	 */
	private volatile PlaylistStatus	status	= PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Audio119445_PlaylistManager() {
		super("Audio119445_PlaylistManager");
	}

	/**
	 * The max age of 0 switches off the staleness check in loadPlaylist, which needs maxAgeMillis
	 * > 0, so a file of any age loads instead of the one-day default used when the extra is
	 * missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent("com.ElraRia.Audio119445.PlaylistManager.action.LOAD", null,
				context, Audio119445_PlaylistManager.class);

		result.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return result;
	}

	/**
	 * Returns null if the loader is cancelled or fails, or the file is missing, unreadable or
	 * stale. On cancel the status stays LOADING; on failure it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Age is measured from the moment loading starts, not from when it ends.
				long startMillis = System.currentTimeMillis();
				loader.load(this, filename);

				if ((loader.isCancelled() == false) && (loader.hasFailed() == false)) {
					// Example: start 100000 and timestamp 40000 give an age of 60000 ms, well
					// under the one-day 86400000 limit, so the playlist counts as fresh.
					long ageMillis = startMillis - loader.timestamp;

					// A negative age, meaning a timestamp later than the start, is also treated as
					// stale; the STALE path returns null.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(result);
					}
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

		return result;
	}

	/**
	 * Mode 0 is MODE_PRIVATE, the same file persistStatus writes, so this reflects the last
	 * committed status; without a stored value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.ElraRia.Audio119445.PlaylistManager", 0);

		if ((prefs != null) && prefs.contains("STATUS")) {
			// A stored string that is not a PlaylistStatus name makes valueOf throw
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Action strings are this prefix plus "action.X" and broadcasts are this prefix plus
	 * "broadcast.X"; the extras use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.ElraRia.Audio119445.PlaylistManager.";
	}

	static void setLastPlaylist(Playlist lastPlaylist) {
		Audio119445_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. An IOException reaches the same path after its stack trace is printed. Success
	 * gives SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets CANCEL reach a save in progress, while onDestroy
			// leaves it running because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

					// Returning here keeps a successful save from falling through to the error
					// path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is set first so a broadcast built right after sees the new status; persistence
		// lets readStatus in other components see it too.
		persistStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction("com.ElraRia.Audio119445.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	private void persistStatus(String prefItem, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ElraRia.Audio119445.PlaylistManager",
				android.content.Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putString(prefItem, status.name());

				// commit writes synchronously, so the status is on disk before the next step of
				// the worker runs.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.ElraRia.Audio119445.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which failure or cancellation happened; filename and
		// id are added only when non-null.
		i.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			i.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// EXPANDING makes isExpanding, isLoading and isSaving all return true.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any intent reaches onHandleIntent, so every broadcast below finds
		// the manager set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader doing a save, with status SAVING, is left alone; any other pending or running
		// loader is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.ElraRia.Audio119445.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				final long maxAgeMillis = intent.getLongExtra(
						"com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation wins over a loaded playlist, so a cancelled load never updates
					// lastPlaylist. An expander left over from an earlier EXPAND that was
					// cancelled also counts here.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.ElraRia.Audio119445.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist is set before sending so receivers can read it through
							// getLastPlaylist.
							lastPlaylist = playlist;
							i.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction("com.ElraRia.Audio119445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here comes from loadPlaylist, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						i.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", this.status.name());
						i.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.ElraRia.Audio119445.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final String playlistId;

				// Without a prior LOAD or setLastPlaylist this is null, and the request ends in
				// ERROR_EXPANDING with no playlist id.
				Playlist playlist = lastPlaylist;

				if (playlist != null) {
					playlistId = playlist.id;
					final Playlist sourcePlaylist = playlist;

					// All four ids default to 0; 0 is not a valid Android resource id, so
					// getStringArray would throw Resources.NotFoundException unless the caller
					// supplies each extra.
					final int filesResId = intent.getIntExtra(
							"com.ElraRia.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFilename = intent.getStringExtra(
							"com.ElraRia.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, so with the flag set savePlaylist runs
					// and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFilename)
							&& intent.getBooleanExtra(
									"com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

					// Do the work of expanding the playlist.

					if (cancelled) {
						// A cancel that arrives before expansion begins reports the source
						// playlist's id.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						String[]	files;
						String[]	titles;
						String[]	descriptions;
						String[]	trackTypes;
						Resources	res		= getResources();

						if (res != null) {
							// The expander is stored in the field before expand runs so CANCEL can
							// reach it partway through.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);

								// These metadata fields are copied by hand because the constructor
								// takes only the id and title.
								expander.description = playlist.description;
								expander.language = playlist.language;
								expander.author = playlist.author;
								expander.copyright = playlist.copyright;

								// The local variable now holds the expanded playlist, while
								// sourcePlaylist still refers to the original.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// A cancel during expansion discards a built playlist and reports
					// CANCELLED_EXPANDING.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the source playlist, not the expanded one.
							AudioService.onPlaylistExpanded(sourcePlaylist);

							if (playlist != null) {
								Intent i = new Intent();
								i.setAction("com.ElraRia.Audio119445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces lastPlaylist, so a later SAVE or
								// EXPAND works on it.
								lastPlaylist = playlist;
								i.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(i);
							}

							// The save runs on the same worker thread after the PLAYLIST_EXPANDED
							// broadcast has gone out.
							if (saveAfterExpanding) {
								savePlaylist(playlist, saveFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ElraRia.Audio119445.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, and a null lastPlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME"));
			} else if ("com.ElraRia.Audio119445.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect at once instead of waiting behind the current job.
			if ("com.ElraRia.Audio119445.PlaylistManager.action.CANCEL".equals(action)) {
				// Set the cancelled flag so that the intent-processing loop
				// won't do any more work.
				cancelled = true;

				if (loader != null) {
					// The loader is cancelled by setting its state directly, while the expander
					// uses its own cancel method.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which cancels any remaining worker.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued by the superclass; onHandleIntent receives it and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
