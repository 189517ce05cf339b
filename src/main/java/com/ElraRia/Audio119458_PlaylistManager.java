/*
 * Background worker that loads a playlist file, expands the current playlist from string-array
 * resources, and saves playlists, handling one queued intent at a time on the IntentService worker
 * thread. Each step records a PlaylistStatus in a volatile field and in private SharedPreferences,
 * so static helpers such as getStatus and isLoadingOrExpanding can report progress to other
 * components without a service instance. Results go out as local broadcasts carrying the file
 * name, playlist id or status. The active playlist sits in a static field that the static
 * accessors share. A cancel intent is caught in onStartCommand on the main thread, which flags
 * cancellation, cancels the loader and expander and stops the service, and the worker checks those
 * flags after each operation.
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

public class Audio119458_PlaylistManager extends IntentService
{
	/**
	 * Name of the private SharedPreferences file that holds the persisted status; getActionPrefix
	 * also derives its result from it.
	 */
	private static final String PREFS_NAME = "com.ElraRia.Audio119458.PlaylistManager";
	private static final String PARAMETER_PREFIX = "com.ElraRia.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = "com.ElraRia.Audio119458.PlaylistManager.broadcast.";
	private static final String ACTION_PREFIX = "com.ElraRia.Audio119458.PlaylistManager.action.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "SAVE";
	/**
	 * Matched exactly, not as a prefix, by onStartCommand and onHandleIntent.
	 */
	public static final String ACTION_CANCEL_PREFIX = ACTION_PREFIX + "CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String PARAMETER_MAX_AGE_MILLISECS = PARAMETER_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PARAMETER_STATUS = PARAMETER_PREFIX + "STATUS";
	private static final String PARAMETER_FILE_NAME = PARAMETER_PREFIX + "FILENAME";
	private static final String PARAMETER_PLAYLIST_ID = PARAMETER_PREFIX + "PLAYLIST_ID";
	public static final String PARAMETER_FILES_RES_ID = PARAMETER_PREFIX + "FILES_RES_ID";
	public static final String PARAMETER_TITLES_RES_ID = PARAMETER_PREFIX + "TITLES_RES_ID";
	public static final String PARAMETER_DESCRIPTIONS_RES_ID = PARAMETER_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String PARAMETER_TRACK_TYPES_RES_ID = PARAMETER_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String PARAMETER_SAVE_AFTER_EXPANDING = PARAMETER_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * 86,400,000 ms; used only when a load intent has no max-age extra, and createLoadIntent puts
	 * 0, which disables the age check.
	 */
	private static final int DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000; // one day
	private static final String STATUS_NAME = "STATUS";
	/**
	 * Static so it outlives each service instance and is shared with the static accessors;
	 * replaced after a successful load or expansion and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
	 * volatile; static callers see the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Assigned by loadPlaylist and savePlaylist on the worker thread, while onStartCommand and
	 * onDestroy set its state to CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent and not cleared afterwards, so load or expand intents still queued on
	 * this instance finish as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio119458_PlaylistManager()
	{
		super("Audio119458_PlaylistManager");
	}

	/**
	 * Max age 0 makes loadPlaylist skip the freshness check and accept a file of any age.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFileName)
	{
		final Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio119458_PlaylistManager.class);
		result.putExtra(PARAMETER_FILE_NAME, playlistFileName);
		result.putExtra(PARAMETER_MAX_AGE_MILLISECS, 0l);
		return result;
	}

	/**
	 * Returns the playlist only if the fresh PlaylistLoader neither failed nor was cancelled and
	 * the file passed the age check, also setting FRESH and handing it to AudioService; otherwise
	 * returns null with status ERROR_LOADING, STALE or NOT_FOUND, or unchanged after a
	 * cancellation.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge)
	{
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// Captured before the load so the time spent loading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				final long fileTimestamp;
				playlistLoader.load(this, fileName);
				final Playlist result;

				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					result = null;
					if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// make sure the file is young enough
					fileTimestamp = playlistLoader.timestamp;
					final long age = now - fileTimestamp;

					// Zero or less accepts any file. Example: maxAge 86,400,000 and a file written
					// two hours ago gives age 7,200,000, so FRESH; a timestamp later than now
					// gives a negative age and is STALE.
					if ((maxAge <= 0) || ((age >= 0l) && (age <= maxAge)))
					{
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				return result;
			}
			catch (FileNotFoundException fnfe)
			{
				// Caught ahead of IOException, which it extends, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	/**
	 * Lets any component query progress from preferences; returns UNKNOWN when nothing is stored
	 * yet. persistStatus stores the enum's name(), which valueOf maps back.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus result;
		result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(STATUS_NAME))
		{
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getActionPrefix()
	{
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty file name with ERROR_SAVING and an error
	 * broadcast; otherwise writes through a PlaylistLoader wrapping the playlist and reports SAVED
	 * or ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		if ((playlist == null) || (fileName == null) || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			// Set before the write so onDestroy sees SAVING and leaves this loader running.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Keeps the in-memory and persisted status in step; every change of the status field in this
	 * class goes through here.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		persistStatus(STATUS_NAME, newStatus);
	}

	private void broadcastPlaylistSaved(final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAMETER_FILE_NAME, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(final String name, final PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor prefsEditor;

		if ((prefs != null) && ((prefsEditor = prefs.edit()) != null))
		{
			prefsEditor.putString(name, status.name());
			// commit() writes synchronously, so getStatus elsewhere sees the new value once
			// setStatus returns.
			prefsEditor.commit();
		}
	}

	/**
	 * Carries the current status name so receivers can tell which operation failed and how; file
	 * name and playlist id are added only when non-null.
	 */
	private void broadcastError(final String playlistFileName, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAMETER_STATUS, status.name());

		if (playlistFileName != null)
		{
			intent.putExtra(PARAMETER_FILE_NAME, playlistFileName);
		}

		if (playlistId != null)
		{
			intent.putExtra(PARAMETER_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so they work without a service
	 * instance.
	 */
	static boolean isExpanding(final ContextWrapper ctx)
	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.EXPANDING) || (status == PlaylistStatus.SAVING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained before any intent is handled; every broadcast in this class depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If there is a save operation underway, we leave playlistLoader alone.
		// Otherwise, we cancel the ongoing operation:
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null))
		{
			// Only a loader still running or pending is marked; a finished one keeps its state.
			if (playlistLoader.isRunning() || playlistLoader.isPending())
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status, including during a save.
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread one intent at a time. The load, expand and save branches each set
	 * a working status first so the is...() queries report progress, then end with a result or
	 * error broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(PARAMETER_FILE_NAME);
				// A missing extra falls back to one day; 0 or less disables the age check.
				final long maxAgeMillis = intent.getLongExtra(PARAMETER_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

				if ((fileName == null) || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

					// The cancel flag, the loader or a leftover expander can each mark the load
					// cancelled; a null playlist from a cancelled loader therefore ends as
					// CANCELLED_LOADING, not NOT_LOADED.
					if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							// notify activity about the loaded playlist
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(PARAMETER_FILE_NAME, fileName);
							broadcastIntent.putExtra(PARAMETER_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							// Couldn't load playlist
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
							broadcastIntent.putExtra(PARAMETER_STATUS, status.name());
							broadcastIntent.putExtra(PARAMETER_FILE_NAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;

				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = playlist.id;
					final Playlist newPlaylist;
					// Each ID defaults to 0 when its extra is missing, and getStringArray throws
					// Resources.NotFoundException for an ID it cannot resolve, so callers must
					// supply all four.
					final int filesResId = intent.getIntExtra(PARAMETER_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PARAMETER_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PARAMETER_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PARAMETER_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(PARAMETER_FILE_NAME);
					// Needs the flag and a file name other than empty; a null name passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveWhenDone = !"".equals(fileName) && intent.getBooleanExtra(PARAMETER_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this intent ran ends the expansion here, before
					// any resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						newPlaylist = null;
						return;
					}
					else
					{
						if (playlist != null)
						{
							final Resources resources = getResources();

							if (resources != null)
							{
								playlistExpander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);

								if (playlistExpander != null)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypesStrings = resources.getStringArray(trackTypesResId);
									playlistExpander.description = playlist.description;
									playlistExpander.language = playlist.language;
									playlistExpander.author = playlist.author;
									playlistExpander.copyright = playlist.copyright;
									newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypesStrings).build();
								}
								else
								{
									newPlaylist = null;
								}
							}
							else
							{
								newPlaylist = null;
							}
						}
						else
						{
							newPlaylist = null;
						}
					}

					// Cancellation takes precedence over any playlist the expander returned.
					if ((playlistExpander != null) && (playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (newPlaylist != null)
						{
							// notify activity about the expansion
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so a later save action writes it.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(PARAMETER_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Runs after the expanded broadcast, so listeners get EXPANDED before
						// SAVED or the save error.
						if (saveWhenDone)
						{
							savePlaylist(newPlaylist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist is null or
				// the file name is null or empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(PARAMETER_FILE_NAME));
			}
			else if (ACTION_CANCEL_PREFIX.equals(action))
			{
				// cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while the worker is busy. The cancel intent still goes to super and is queued, where
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if ((intent != null) && ACTION_CANCEL_PREFIX.equals(intent.getAction()))
		{
			cancelled = true;

			// cancel any load or expand operation underway
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			// Leads to onDestroy, which also cancels a loader or expander still running or
			// pending.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
