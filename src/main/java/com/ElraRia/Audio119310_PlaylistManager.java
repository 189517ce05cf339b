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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so it can interrupt a running request. The status
 * is persisted to shared preferences so the static helpers can read it without a service instance.
 */
public class Audio119310_PlaylistManager extends IntentService {

	/**
	 * The prefix for all {@link Intent} actions and broadcasts used by this
	 * service.
	 */
	private static final String ACTION_PREFIX = "com.ElraRia.Audio119310.PlaylistManager.";

	/**
	 * Broadcast sent by this service when an error occurs.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Broadcast sent by this service when a playlist is loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast sent by this service when a playlist is not loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast sent by this service when a playlist is saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast sent by this service when a playlist is expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Extras use their own prefix, which differs from ACTION_PREFIX. Receivers must use these
	 * constants rather than building keys from getActionPrefix().
	 */
	private static final String ACTION_PREFIX_EXTRA = "com.ElraRia.PlaylistManager.extra.";

	/**
	 * {@link Intent} extra with the name of the file containing the playlist
	 * to load or save, containing {@link String}.
	 */
	public static final String EXTRA_FILENAME = ACTION_PREFIX_EXTRA + "FILENAME";

	/**
	 * {@link Intent} extra with the ID of the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = ACTION_PREFIX_EXTRA + "PLAYLIST_ID";

	/**
	 * {@link Intent} extra with the ID of the resource in the app's resources
	 * containing a string array with the files of the tracks in a playlist
	 * that should be expanded.
	 */
	public static final String EXTRA_FILES_RES_ID = ACTION_PREFIX_EXTRA + "FILES_RES_ID";

	/**
	 * {@link Intent} extra with the ID of the resource in the app's resources
	 * containing a string array with the titles of the tracks in a playlist
	 * that should be expanded.
	 */
	public static final String EXTRA_TITLES_RES_ID = ACTION_PREFIX_EXTRA + "TITLES_RES_ID";

	/**
	 * {@link Intent} extra with the ID of the resource in the app's resources
	 * containing a string array with the descriptions of the tracks in a
	 * playlist that should be expanded.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_PREFIX_EXTRA + "DESCRIPTIONS_RES_ID";

	/**
	 * {@link Intent} extra with the ID of the resource in the app's resources
	 * containing a string array with the types of the tracks in a playlist
	 * that should be expanded.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_PREFIX_EXTRA + "TRACK_TYPES_RES_ID";

	/**
	 * {@link Intent} extra with the maximum age (in milliseconds) allowed for
	 * a persisted playlist object to still be considered acceptable, containing
	 * {@link Long}.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = ACTION_PREFIX_EXTRA + "MAX_AGE_MILLISECS";

	/**
	 * {@link Intent} extra with the name of the current status of the
	 * playlist, containing {@link String}.
	 */
	public static final String EXTRA_STATUS = ACTION_PREFIX_EXTRA + "STATUS";

	/**
	 * {@link Intent} extra indicating whether a playlist should be saved to
	 * disk after being expanded, containing {@link Boolean}.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_PREFIX_EXTRA + "SAVE_AFTER_EXPANDING";

	/**
	 * Action to expand the details of a playlist
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Action to save a playlist, to persist it so it can be loaded more quickly
	 * for future use.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Action to load a playlist from disk if it was previously persisted and
	 * if it is sufficiently recent.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Handled in onStartCommand rather than onHandleIntent, so it is not queued behind the request
	 * it cancels.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * The number of milliseconds in 1 day.
	 */
	private static final long MILLISECS_IN_1DAY = 24*60*60*1000;

	private static final String PERSIST_PREFS = "com.ElraRia.Audio119310.PlaylistManager";

	/**
	 * The stored value is the enum name(). loadStatus parses it with valueOf, so renaming a
	 * PlaylistStatus constant makes a previously stored value throw IllegalArgumentException.
	 */
	private static final String PERSIST_PREFS_KEY_STATUS = "STATUS";

	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * An object for loading the playlist from a file or saving it to one.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;

	/**
	 * An object for expanding the tracks in the playlist from the string
	 * arrays in the app's resources.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Whether loading the playlist has been cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * The status of the playlist, to report where it is in the process of
	 * being loaded, saved or expanded, or whether it was successful or
	 * unsuccessful.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A local broadcast manager for broadcasting intents to other components
	 * in the application.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio119310_PlaylistManager() {
		super("Audio119310_PlaylistManager");
	}

	/**
	 * Create an {@link Intent} that starts this service to load a playlist
	 * from a file, whatever its age.
	 *
	 * @param context The context used to start the service.
	 * @param filename The name of the file containing the playlist.
	 *
	 * @return The intent to start this service with.
	 */
	static Intent newLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio119310_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist. Leaving the extra out would instead apply the
		// one-day default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Get the action prefix that gets added to the beginning of all
	 * {@link Intent} actions sent by this service.
	 *
	 * @return The action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Get the current playlist, if any.
	 *
	 * @return The current playlist, or null if no playlist was loaded.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the value is shared across service instances and with other classes in the
		// package. It stays null until a load or expand succeeds or the setter is called.
		return currentPlaylist;
	}

	/**
	 * Set the current playlist.
	 *
	 * @param playlist The current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Determine whether the playlist is being expanded.
	 *
	 * @param ctx The context for the current session, e.g. this service.
	 *
	 * @return true if the playlist is being expanded.
	 */
	static boolean isExpanding(final ContextWrapper ctx)
	{
		// Reads the persisted status, so it reflects the last setStatus call even when no service
		// instance is running.
		return loadStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine whether the playlist is being loaded or expanded.
	 *
	 * @param ctx The context for the current session, e.g. this service.
	 *
	 * @return true if the playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus status = loadStatus(ctx);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determine whether the playlist is being saved or expanded.
	 *
	 * @param ctx The context for the current session, e.g. this service.
	 *
	 * @return true if the playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus status = loadStatus(ctx);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Load the playlist that was persisted in a file, if the file exists and
	 * it is not too old.
	 *
	 * @param filename The filename where the persisted file is stored.
	 * @param maxAgeMillisecs The maximum age (in milliseconds) allowed for the
	 *                        playlist to still be considered sufficiently
	 *                        recent, or 0 or less for any age.
	 *
	 * @return The loaded playlist, or null if the playlist could not be
	 * loaded or is too old.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// A new loader is created for each call. It is stored in the field so that onDestroy and
		// CANCEL can mark it cancelled while load runs on the worker thread.
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {
			try {
				// Taken before load(), so the time spent reading the file does not count toward
				// the age.
				final long now = System.currentTimeMillis();

				playlistIo.load(this, filename);
				// A cancelled load returns null without changing the status, and a failed one sets
				// ERROR_LOADING. The caller tells cancellation apart by checking the loader.
				if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
					// Example: modified at 1,000 and now is 61,000 gives an age of 60,000 ms. A
					// negative age, from a timestamp after now, is rejected unless maxAgeMillisecs
					// is 0 or less.
					final long age = now - playlistIo.timestamp;

					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						playlist = playlistIo.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist only when it is fresh enough.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!playlistIo.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Load the status of the playlist that was loaded or expanded from
	 * persistent storage.
	 *
	 * @param ctx The context for the current session, e.g. this service.
	 *
	 * @return The status of the playlist.
	 */
	static PlaylistStatus loadStatus(final ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PERSIST_PREFS, Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(PERSIST_PREFS_KEY_STATUS)) {
			// An absent key returns UNKNOWN from the check above. A stored name that matches no
			// constant makes valueOf throw.
			final String strStatus = prefs.getString(PERSIST_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());

			status = PlaylistStatus.valueOf(strStatus);
		}

		return status;
	}

	/**
	 * Save the playlist to a file so it can be loaded again later.
	 *
	 * @param playlist The playlist to save to disk.
	 * @param filename The name of the file to save the playlist to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, falls through to the ERROR_SAVING path
		// below.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			// Save the playlist to the file.
			setStatus(PlaylistStatus.SAVING);
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (playlistIo == null) {
				return;
			}
			try {
				playlistIo.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error status and error broadcast below.
				return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}

		// Failed to save the playlist.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcastError reads the status field, so setStatus has to run first.
		broadcastError(filename, null);
	}

	/**
	 * Set the current status of the playlist and persist it in preferences.
	 *
	 * @param status The new status.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is updated before persisting because the broadcasts read the field, not
		// preferences.
		this.status = status;
		saveStatus(PERSIST_PREFS_KEY_STATUS, status);
	}

	/**
	 * Send an {@link android.content.Intent} broadcast to notify the app that
	 * the playlist has been saved to disk.
	 *
	 * @param filename The name of the file on disk where the playlist was
	 * saved.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		if (broadcast != null) {
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * Save the status of the playlist to persistent storage.
	 *
	 * @param key The key for the key-value pair that will be added to
	 *            preferences.
	 * @param status The status of the playlist.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PERSIST_PREFS, Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit() writes synchronously, so the status is on disk before any broadcast
				// that follows and before the static readers check it.
				ed.commit();
			}
		}
	}

	/**
	 * Send an {@link android.content.Intent} broadcast to notify the app that
	 * an error has occurred in this service.
	 *
	 * @param filename The name of the file on disk where the error occurred,
	 *                 if applicable, otherwise null.
	 * @param playlistId The ID of the {@link Playlist} that was being loaded
	 *                   or expanded when the error occurred, if applicable,
	 *                   otherwise null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		if (broadcast != null) {
			broadcast.setAction(BROADCAST_ERROR);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Reports the status field as it stands, so callers set the status before calling
			// this.
			broadcast.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				broadcast.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * Called when this service is first created, prior to any other operations.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this manager. onCreate always runs before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when this service is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		// While saving, the loader is not marked cancelled, so that a save in progress is not
		// reported as cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			// Cancel any pending playlist load operation since we're not saving.
			if ((playlistIo != null) && (playlistIo.isPending() || playlistIo.isRunning()))
			{
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel any pending playlist expansion operation.
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you
	 * should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to
	 *               {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Unknown actions are ignored, including CANCEL, which super.onStartCommand also queues
		// here. cancelled is never reset, so after CANCEL every later LOAD or EXPAND handled by
		// this instance reports cancellation.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age defaults to one day, which is 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_1DAY);

				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the result, so it wins even if a playlist was
					// returned. The expander is checked too because it can remain from an earlier
					// EXPAND.
					if (cancelled || ((playlistIo != null) && playlistIo.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled())
							) {
						// Loading playlist was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// The playlist was successfully loaded, so notify the
						// rest of the app of this fact.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast so that receivers
						// calling getCurrentPlaylist see the loaded playlist.
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					else {
						// The playlist failed to load.
						final Intent broadcast = new Intent();
						if (broadcast != null) {
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							if (filename != null) {
								broadcast.putExtra(EXTRA_FILENAME, filename);
							}
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist nextPlaylist = null;
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;

					// Only an empty filename disables saving. A null filename with saving
					// requested ends in ERROR_SAVING from savePlaylist.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					}
					else {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled)
					{
						// Expanding playlist was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								// All four resource extras must be supplied. getStringArray throws
								// Resources.NotFoundException for an unknown id such as the
								// default 0.
								final String[] newTrackFiles = resources.getStringArray(filesResourceId);
								final String[] newTrackTitles = resources.getStringArray(titlesResourceId);
								final String[] newTrackDescriptions = resources.getStringArray(descriptionsResourceId);
								final String[] newTrackTypes = resources.getStringArray(trackTypesResourceId);

								// Metadata is copied from the current playlist; only the tracks
								// are replaced.
								playlistExpander.description = playlist.description;
								playlistExpander.language = playlist.language;
								playlistExpander.author = playlist.author;
								playlistExpander.copyright = playlist.copyright;
								nextPlaylist = playlistExpander.expand(
										newTrackFiles, newTrackTitles, newTrackDescriptions, newTrackTypes).build();
							}
						}
					}

					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						// Expanding playlist was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (nextPlaylist != null) {
						// The playlist was successfully expanded.
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is passed the pre-expansion playlist. The current playlist
						// is replaced only below.
						AudioService.onPlaylistExpanded(playlist);

						if (nextPlaylist != null) {
							final Intent broadcast = new Intent();
							if (broadcast != null) {
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast so that
								// receivers see the expanded playlist.
								setCurrentPlaylist(nextPlaylist);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, nextPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast. savePlaylist sets its own status
							// and sends its own saved or error broadcast.
							savePlaylist(nextPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No current playlist, for example when no LOAD has succeeded in this process.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and handles a null playlist or filename itself.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Called by the system every time a client starts the service by calling
	 * {@link android.content.Context#startService(Intent)}, providing the
	 * arguments it supplied and a unique integer token representing the start
	 * request.
	 *
	 * @param intent The {@link Intent} supplied to
	 *               {@link android.content.Context#startService(Intent)}, as
	 *               given.
	 * @param flags (may be 0, {@link #START_FLAG_REDELIVERY}, or
	 *              {@link #START_FLAG_RETRY}.
	 * @param startId A unique integer representing this specific request to
	 *                start. Use with {@link #stopSelfResult(int)}.
	 *
	 * @return The return value indicates what semantics the system should use
	 * for the service's current started state. It may be one of the constants
	 * associated with the {@link #START_CONTINUATION_MASK} bits:
	 * {@link #START_STICKY}, {@link #START_NOT_STICKY},
	 * {@link #START_REDELIVER_INTENT}, and
	 * {@link #START_STICKY_COMPATIBILITY}. The latter is the backwards
	 * compatibility behavior for pre-2.0 platforms.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// This runs on the main thread while onHandleIntent may be busy on the worker thread. The
		// cancel flags it sets are volatile fields so the worker sees them.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistIo != null) {
					// Cancel any pending playlist load operation.
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					// Cancel any pending playlist expansion operation.
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which cancels the loader and expander again.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
