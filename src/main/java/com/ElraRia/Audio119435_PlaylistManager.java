/*
 * A background service that loads, expands and saves a playlist, one request at a time, in
 * response to intents carrying the action constants below. Each step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so the static isX helpers can read the
 * latest state from any ContextWrapper. Each outcome is announced through LocalBroadcastManager,
 * using the status name and the filename or playlist id as extras. The static m_currentPlaylist
 * holds the playlist that was last loaded or expanded: expand builds on it, and save writes it
 * out. A cancel intent raises flags on the main thread, which the worker thread checks after each
 * long step.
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

public class Audio119435_PlaylistManager extends IntentService
{
	/**
	 * This is both the preferences file name and, with a dot added, the root of every action and
	 * broadcast name. For example, ACTION_LOAD is
	 * "com.ElraRia.Audio119435.PlaylistManager.action.LOAD".
	 */
	private static final String PREFS_NAME = "com.ElraRia.Audio119435.PlaylistManager";
	private static final String ACTION_PREFIX = PREFS_NAME + ".";
	/**
	 * Extras use a shorter prefix than actions, so extra keys do not start with PREFS_NAME.
	 */
	private static final String EXTRA_PREFIX = "com.ElraRia.PlaylistManager.";
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist. When the extra is absent,
	 * onHandleIntent uses one day.
	 */
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader m_loader;
	private volatile Playlist.PlaylistExpander m_expander;
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
	private volatile boolean m_cancelled;
	private android.support.v4.content.LocalBroadcastManager m_broadcastManager;
	/**
	 * This is static, so it is shared by every instance and outlives the service. It is replaced
	 * by setCurrentPlaylist and by the loaded and expanded broadcasts.
	 */
	private static Playlist m_currentPlaylist;
	
	public Audio119435_PlaylistManager()
	{
		super("Audio119435_PlaylistManager");
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored value must be the name of a
	 * PlaylistStatus constant, because valueOf throws IllegalArgumentException for any other
	 * string.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				final String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(value);
			}
		}
        
        return status;
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = Audio119435_PlaylistManager.readStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = Audio119435_PlaylistManager.readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = Audio119435_PlaylistManager.readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old its timestamp is.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio119435_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		m_broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not interrupted.
		if (m_status != PlaylistStatus.SAVING)
		{
			if (m_loader != null)
			{
				if (m_loader.isPending() || m_loader.isRunning())
				{
					m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above, which is left
		// alone while SAVING.
		if (m_expander != null)
		{
			if (m_expander.isPending() || m_expander.isRunning())
			{
				m_expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * This runs on the main thread before the intent is queued. Handling cancel here lets the
	 * flags reach a load or expand that is already running, rather than waiting behind it in the
	 * queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				m_cancelled = true;
				if (m_loader != null)
				{
					m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (m_expander != null)
				{
					m_expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
		// comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on IntentService's single worker thread, so load, expand and save never overlap. Each
	 * branch sets its in-progress status before doing any work.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing filename never reaches the loader, and it is reported as ERROR_LOADING
				// with a null filename extra.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				boolean canceledDuringLoading = false;
				// Any one of the three signals marks the load as cancelled, even when loadPlaylist
				// has already returned a playlist.
				if (m_cancelled || (m_loader != null && m_loader.isCancelled()) ||
					(m_expander != null && m_expander.isCancelled()))
				{
					canceledDuringLoading = true;
				}
				if (canceledDuringLoading)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// A null result without cancellation means loadPlaylist set NOT_FOUND, STALE
					// or ERROR_LOADING. broadcastPlaylistNotLoaded passes that status on.
					if (playlist != null)
					{
						broadcastPlaylistLoaded(playlist, filename);
					}
					else
					{
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The static is copied into a local, so a concurrent setCurrentPlaylist cannot
				// swap it in the middle of the expand.
				final Playlist currentPlaylist = m_currentPlaylist;
				String currentPlaylistId = null;
				Playlist playlist = null;
				if (currentPlaylist != null)
				{
					currentPlaylistId = currentPlaylist.id;
					// A missing resource id defaults to 0, which is then handed to getStringArray
					// below.
					final int arrayFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int arrayTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int arrayDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int arrayTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving after expanding is honoured only when the filename is not the empty
					// string.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (m_cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else
					{
						if (currentPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								m_expander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.title);
								if (m_expander != null)
								{
									final String[] files = resources.getStringArray(arrayFilesResId);
									final String[] titles = resources.getStringArray(arrayTitlesResId);
									final String[] descriptions = resources.getStringArray(arrayDescriptionsResId);
									final String[] trackTypes = resources.getStringArray(arrayTrackTypesResId);
									// The expander receives the current playlist's id, title and
									// descriptive metadata, so the rebuilt playlist keeps them.
									m_expander.description = currentPlaylist.description;
									m_expander.language = currentPlaylist.language;
									m_expander.author = currentPlaylist.author;
									m_expander.copyright = currentPlaylist.copyright;
									playlist =
										m_expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation is checked after expand returns, so a cancelled expand reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					boolean canceledDuringExpanding = (m_expander != null && m_expander.isCancelled());
					if (canceledDuringExpanding)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						// This broadcast also makes the expanded playlist the current one before
						// any save, and savePlaylist is given that playlist directly.
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing is current yet, savePlaylist reports ERROR_SAVING.
				savePlaylist(m_currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing here, the cancel request is handled by onStartCommand()
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return m_currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		m_currentPlaylist = playlist;
	}
	
	/**
	 * Returns the playlist only when it loads without cancel or failure and is fresh enough. Every
	 * other path returns null and leaves the reason in m_status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		m_loader = new Playlist.PlaylistLoader();
		if (m_loader != null)
		{
			try
			{
				// The time is taken before loading, so a slow read does not count toward the age.
				long now = System.currentTimeMillis();
				m_loader.load(this, filename);
				// A cancelled read returns null without changing the status. A failed read returns
				// null with ERROR_LOADING.
				boolean canceledDuringLoading =
					(m_loader.isCancelled() || m_loader.hasFailed());
				if (!canceledDuringLoading)
				{
					final long age = (now - m_loader.timestamp);
					// For example, with a one-day limit of 86400000, a file stamped two hours
					// earlier has an age of 7200000 and is FRESH. A timestamp in the future gives
					// a negative age and is STALE, unless the limit is 0 or less.
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis))
					{
						playlist = m_loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (m_loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is rejected before m_loader is touched.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// m_loader now points at this saving loader, so a cancel request sets its state. onDestroy
		// skips it, because the status is SAVING.
		m_loader = new Playlist.PlaylistLoader(playlist);
		if (m_loader != null)
		{
			try
			{
				m_loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The field must be set before broadcasting, because the broadcast methods put m_status.name()
	 * into EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status)
	{
		m_status = status;
		saveStatus("STATUS", m_status);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a receiver that calls readStatus after the
				// broadcast already sees this status.
				editor.commit();
			}
		}
	}
	
	/**
	 * Besides broadcasting, this makes the loaded playlist current. The playlist must not be null,
	 * because its id is read.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		m_currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		m_broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		m_broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, m_status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		m_broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(final Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		m_currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		m_broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The filename and playlist id extras are added only when non-null. The status extra is always
	 * present.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, m_status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		m_broadcastManager.sendBroadcast(intent);
	}
}
