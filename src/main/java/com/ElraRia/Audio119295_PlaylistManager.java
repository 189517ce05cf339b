/*
 * Runs playlist jobs on the IntentService worker thread, which takes queued intents one at a time:
 * LOAD reads a manifest file, EXPAND builds a fuller playlist from resource string arrays and can
 * then save it, and SAVE writes the current playlist to a file. Each job records its progress with
 * setStatus, which writes the status to shared preferences so other components can poll it through
 * readStatus and the isBusy methods. Each job reports its outcome as a local broadcast. The static
 * currentPlaylist is shared by all jobs: a successful LOAD or EXPAND replaces it, and EXPAND and
 * SAVE read it, so one of those must succeed first. CANCEL is handled in onStartCommand on the
 * main thread, so it does not have to wait behind a job that is running.
 */
package com.ElraRia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import com.ElraRia.Playlist.PlaylistExpander;
import com.ElraRia.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads or saves a playlist manifest file or expands a playlist.
 */
public class Audio119295_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; broadcastLoaded, broadcastExpanded and
	 * setCurrentPlaylist write it.
	 */
	private static Playlist currentPlaylist;// Most recently loaded or expanded playlist
	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker thread between steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so that onStartCommand and onDestroy can reach the loader or expander that is
	 * in progress and cancel it.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

	public static String getActionPrefix() {
		return "com.ElraRia.Audio119295.PlaylistManager.";
	}

	/**
	 * A max age of 0 overrides the one-day default in onHandleIntent and turns off the staleness
	 * check in loadPlaylist, so a file loaded through this intent is never reported as STALE.
	 */
	static Intent createLoadIntent(Context context, String filespec) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
			Audio119295_PlaylistManager.class);

		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filespec);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Audio119295_PlaylistManager() {
		super("Audio119295_PlaylistManager");
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio119295_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored text always comes from
	 * saveStatus as an enum name, so valueOf can parse it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
			"com.ElraRia.Audio119295.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving because an expansion can end with a save.
	 */
	static boolean isBusyLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusySaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If possible, gracefully interrupt in-progress activities.
		// (If status is SAVING and servicing a commit successfully, allow that to occur.)
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {// be graceful
			if (loader.isPending() || loader.isRunning()) {// interrupt the load
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the status is.
		if ((expander != null)) {// be graceful
			if (expander.isPending() || expander.isRunning()) {// interrupt the expander
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Executes asynchronously on the service thread.
	 *
	 * @param intent Describes the action to execute
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// An action matching none of these branches falls through and does nothing.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {// Load playlist only
				setStatus(PlaylistStatus.LOADING);
				final String filespec =
					intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the default is one day, 86,400,000 ms; createLoadIntent
				// always supplies 0.
				long maxAgeMillisecs =
					intent.getLongExtra(
						"com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS",
						1000L * 60L * 60L * 24L);
				Playlist result = null;

				// A null or empty filename ends the job as ERROR_LOADING, and the error broadcast
				// then has no filename extra when the name is null.
				if ((filespec == null) || "".equals(filespec)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filespec, null);
				} else {
					result = loadPlaylist(filespec, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load is always
					// reported as CANCELLED_LOADING, even if a playlist came back.
					if (cancelled || ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {// canceled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filespec, null);
					} else if (result != null) {// loaded an ok playlist
						broadcastLoaded(filespec, result);
					} else {// not able to load a playlist
						// Receivers get the status that loadPlaylist left, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcastAction = new Intent();

						broadcastAction.setAction(
							getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastAction.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastAction.putExtra("com.ElraRia.PlaylistManager.extra.STATUS",
							status.name());
						broadcastAction.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
							filespec);
						broadcaster.sendBroadcast(broadcastAction);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				boolean saveAfterExpanding = false;

				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once, so a change made elsewhere during the expansion
				// does not switch playlists partway through.
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist result = null;

				if (sourcePlaylist != null) {// playlist still exists
					final String currentPlaylistId = sourcePlaylist.id;
					int filesResId =
						intent.getIntExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId =
						intent.getIntExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId =
						intent.getIntExtra(
							"com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId =
						intent.getIntExtra(
							"com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistFilespec =
						intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");

					// A null filename passes this test; in that case savePlaylist later rejects it
					// with ERROR_SAVING.
					if (!"".equals(playlistFilespec)) {
						saveAfterExpanding =
							intent.getBooleanExtra(
								"com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}
					// Returns early, so a CANCEL that arrived before this point stops the job
					// before any resources are read.
					if (cancelled) {// canceled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist == null) {
						// ... no current playlist to expand!
					} else {// expand the playlist
						Resources resources = this.getResources();

						if (resources != null) {
							expander =
								new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								// The four arrays are passed to expand together, and the builder's
								// output becomes the expanded playlist.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions =
									resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copies the playlist-level metadata so that the expanded playlist
								// keeps it.
								expander.description = sourcePlaylist.description;
								expander.language = sourcePlaylist.language;
								expander.author = sourcePlaylist.author;
								expander.copyright = sourcePlaylist.copyright;
								result =
									expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancelled expansion is reported even if
					// expand returned a playlist.
					if ((expander != null) && expander.isCancelled()) {// canceled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (result != null) {// expanded an ok playlist
						setStatus(PlaylistStatus.EXPANDED);
						// The listener receives the source playlist; broadcastExpanded then
						// replaces currentPlaylist with the result.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						broadcastExpanded(result);
						if (saveAfterExpanding) {
							// Runs after broadcastExpanded, so the expanded playlist is the one
							// written, and the final status becomes SAVED or ERROR_SAVING rather
							// than EXPANDED.
							savePlaylist(result, playlistFilespec);
						}
					} else {// unable to expand the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {// no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilespec =
					intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");

				// Saves whatever playlist is current; if nothing has been loaded yet, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFilespec);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once. super
	 * is still called, so the CANCEL intent is also queued and reaches onHandleIntent, where it
	 * does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {// interrupt any active load
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {// interrupt any active expansion
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the load succeeds and is fresh. For example, with a max age of
	 * 86,400,000 ms and a file timestamp two days old, the age is 172,800,000 ms, so the status
	 * becomes STALE and the method returns null. A timestamp in the future gives a negative age
	 * and is also STALE.
	 */
	private Playlist loadPlaylist(String filespec, long maxAgeMillisecs) {
		Playlist result = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading, so the time the load takes is not counted in
				// the age.
				long currentTime = System.currentTimeMillis();

				loader.load(this, filespec);
				// If the load is cancelled, the result stays null and status is left unchanged. If
				// it fails without throwing, the result stays null and status is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMillisecs = currentTime - loader.timestamp;

					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0)
						|| (ageMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
	 * Replaces the loader field with a saver built around the playlist, so a later cancel reaches
	 * this save. onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilespec) {
		if ((playlist == null) || (playlistFilespec == null) || "".equals(playlistFilespec)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilespec, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFilespec);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(playlistFilespec);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilespec, null);
				}
			}
		}
	}

	/**
	 * Keeps the in-memory field and the stored copy in step. The field is what broadcasts report;
	 * the stored copy is what other components read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);// allow other elements to check status with readStatus
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
			"com.ElraRia.Audio119295.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is visible to readStatus as soon
				// as setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastLoaded(String filespec, Playlist result) {
		if (result != null) {
			Intent broadcastAction = new Intent();

			broadcastAction.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			broadcastAction.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
			currentPlaylist = result;
			broadcastAction.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filespec);
			broadcastAction.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID",
				result.id);
			broadcaster.sendBroadcast(broadcastAction);
		}
	}

	private void broadcastExpanded(Playlist result) {
		if (result != null) {
			Intent broadcastAction = new Intent();

			broadcastAction.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			broadcastAction.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = result;
			broadcastAction.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID",
				result.id);
			broadcaster.sendBroadcast(broadcastAction);
		}
	}

	private void broadcastSaved(String filespec) {
		Intent broadcastAction = new Intent();

		broadcastAction.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastAction.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastAction.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filespec);
		broadcaster.sendBroadcast(broadcastAction);
	}

	/**
	 * Always includes the current status; the filename and playlist id are added only when they
	 * are not null.
	 */
	private void broadcastError(String filespec, String playlistId) {
		Intent broadcastAction = new Intent();

		broadcastAction.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastAction.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastAction.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", status.name());
		if (filespec != null) {
			broadcastAction.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", filespec);
		}
		if (playlistId != null) {
			broadcastAction.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		}
		broadcaster.sendBroadcast(broadcastAction);
	}
}
