/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued LOAD,
 * EXPAND or SAVE intent at a time, and reports each outcome as a local broadcast. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static helpers at the end can query progress from other components. The static sharedPlaylist
 * carries the playlist between steps: the load and expand broadcasts store their result there, and
 * EXPAND and SAVE read it. Cancellation arrives through onStartCommand on the main thread, which
 * sets flags on the live loader or expander that onHandleIntent checks once the work returns.
 */
package com.ElraRia;

import static com.ElraRia.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio119320_PlaylistManager extends IntentService {

	private static final String ACTION_EXPAND =
			"com.ElraRia.Audio119320.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD =
			"com.ElraRia.Audio119320.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
			"com.ElraRia.Audio119320.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.ElraRia.Audio119320.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME =
			"com.ElraRia.PlaylistManager" + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.ElraRia.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";

	/**
	 * Sent after a fresh load, with the filename and the playlist id.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.ElraRia.Audio119320.PlaylistManager" + ".broadcast.PLAYLIST_LOADED";
	private static final String EXTRA_PLAYLIST_ID =
			"com.ElraRia.PlaylistManager" + ".extra.PLAYLIST_ID";

	/**
	 * Sent when a load yields no playlist, with the status name (STALE, NOT_FOUND or
	 * ERROR_LOADING) and the filename.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.ElraRia.Audio119320.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_STATUS =
			"com.ElraRia.PlaylistManager" + ".extra.STATUS";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.ElraRia.Audio119320.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED";

	/**
	 * Carries the status name, plus the filename and the playlist id only when they are non-null.
	 */
	private static final String BROADCAST_ERROR =
			"com.ElraRia.Audio119320.PlaylistManager" + ".broadcast.ERROR";

	private static final String EXTRA_FILES_RES_ID =
			"com.ElraRia.PlaylistManager" + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.ElraRia.PlaylistManager" + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.ElraRia.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.ElraRia.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.ElraRia.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sent after a successful save, with the filename.
	 */
	private static final String ACTION_SAVED =
			"com.ElraRia.Audio119320.PlaylistManager" + ".broadcast.PLAYLIST_SAVED";

	/**
	 * Private preferences file holding the last status under STATUS_KEY, so the status outlives
	 * this service instance.
	 */
	private static final String SHARED_PREFERENCES_NAME =
			"com.ElraRia.Audio119320.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Not volatile; it is written on the worker thread by the broadcast methods and read or
	 * replaced through the static accessors.
	 */
	private static Playlist sharedPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Audio119320_PlaylistManager() {
		super("Audio119320_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a playlist of any age; without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(final Context c, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio119320_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Stores the new loader in the field before loading so a cancel can reach it, and returns a
	 * playlist only for a successful, fresh load, with the status set on every path.
	 */
	private Playlist loadPlaylist(final String filename, final long max_age) {

		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age counts from the start of the load; for
				// example, a timestamp of 1000 read at now 5000 gives age 4000, which a max age of
				// 3600000 accepts.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load sets no status here; onHandleIntent reports it.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(ERROR_LOADING);
					}
				} else {
					final long age = now - loader.timestamp;

					// A non-positive max age accepts a playlist of any age.
					if (!(max_age > 0) || (age >= 0 && age <= max_age)) {
						result = loader.getPlaylist(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored text names no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Matches the prefix of the action and broadcast names, but not the shorter prefix of the
	 * extra keys.
	 */
	public static String getPrefix() {
		return "com.ElraRia.Audio119320.PlaylistManager.";
	}

	static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
	 * an error broadcast, as does an IOException; otherwise the status becomes SAVED and the saved
	 * broadcast follows.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		boolean success = true;

		if (playlist != null && filename != null && !("".equals(filename))) {
			// SAVING is set before the write because onDestroy leaves the loader running while
			// this status holds.
			setStatus(SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(SAVED);

					if (success) {
						broadcastPlaylistSaved(filename);
					}

				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}

			}
		} else {
			success = false;
		}

		if (!success) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * The field feeds the status extras of the broadcasts, and the stored copy feeds readStatus.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(final String filename) {

		final Intent i = new Intent();
		i.setAction(ACTION_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);

	}

	/**
	 * commit writes synchronously, so the stored status is in place before the worker thread moves
	 * to its next step.
	 */
	private void saveStatus(final String key, final PlaylistStatus value) {

		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The broadcast methods need this manager, and onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is left to finish; otherwise a pending or running load is marked
		// cancelled and a running or pending expansion is cancelled.
		if (status != SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				}
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The value is in milliseconds, and it defaults to one day when the extra is
				// absent.
				final long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !("".equals(filename))) {

					final Playlist result = loadPlaylist(filename, maxAgeSecs);

					// Cancellation from any of the three sources wins over the load result;
					// cancelled is never reset in this instance, so a later load handled by the
					// same instance also reports CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result means loadPlaylist already set STALE, NOT_FOUND or
						// ERROR_LOADING, and that status travels in the not-loaded broadcast.
						if (result != null) {
							broadcastPlaylistLoaded(filename, result);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				// Expansion works on sharedPlaylist, which a prior load or setSharedPlaylist must
				// have set; if it is null, the intent ends in ERROR_EXPANDING.
				final Playlist playlist = sharedPlaylist;

				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each ID defaults to 0 when its extra is absent, and the four IDs name the
					// string arrays passed to expand.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so with the flag set, savePlaylist
					// receives null and reports ERROR_SAVING.
					final boolean save = !("".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					final Playlist result;
					// A cancel that came before expansion started returns at once, without
					// creating an expander.
					if (cancelled) {
						result = null;
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {

								// The expander goes into the field before expand runs so that
								// onStartCommand or onDestroy can cancel it mid-run.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

								if (expander != null) {

									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] track_types = res.getStringArray(trackTypesResId);

									expander.description = playlist.description;
									expander.language = playlist.language;
									expander.author = playlist.author;
									expander.copyright = playlist.copyright;

									result = expander.expand(files, titles, descriptions, track_types).build();
								} else {
									result = null;
								}
							} else {
								result = null;
							}
						} else {
							result = null;
						}
					}

					// A cancel during expand takes precedence over any result it returned.
					if ((expander != null && expander.isCancelled())) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (result != null) {
							setStatus(EXPANDED);
							// AudioService receives the original playlist, while the broadcast
							// stores the expanded result in sharedPlaylist; the save then writes
							// that result.
							AudioService.onPlaylistExpanded(playlist);
							broadcastPlaylistExpanded(result);
							if (save) {
								savePlaylist(result, filename);
							}
						} else {
							setStatus(ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}

				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever sharedPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, onStartCommand() already took care of it.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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

		// The cancel intent is still queued by the superclass, and onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Stores the playlist in sharedPlaylist before sending, because the broadcast carries only its
	 * id and receivers fetch the playlist through getSharedPlaylist.
	 */
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);

	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * These helpers read the stored status, so they reflect the last value written by any
	 * instance, even after the service has stopped.
	 */
	static boolean isExpanding(final ContextWrapper c) {
		return (readStatus(c) == EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return (status == LOADING || status == EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return (status == SAVING || status == EXPANDING);
	}

}
