/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a stored
 * playlist, EXPAND builds a larger playlist from string-array resources, and SAVE writes the
 * current one. Each step sets a status that is kept in a field and also written to
 * SharedPreferences, so the static is… helpers can query it from other components without a
 * service instance. Results go out as local broadcasts. The current playlist lives in a static
 * field, so EXPAND and SAVE need a prior successful LOAD or a setCurrentPlaylist call. CANCEL is
 * handled on the main thread in onStartCommand, which flags the running loader or expander.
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

public class Audio119319_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and read by the static getter. A successful LOAD sets it, a
	 * successful EXPAND replaces it, and EXPAND and SAVE read it; it is null until one of these or
	 * setCurrentPlaylist assigns it.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Nothing in this class sets it back to false, so after a CANCEL every later check on this
	 * instance sees it as true.
	 */
	private volatile boolean cancelled;


	public Audio119319_PlaylistManager()
	{
		super("Audio119319_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN; the preference is written on the first
		// setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}


	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAge > 0. An intent without this extra gets 86400000 ms (one day) instead.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent("com.ElraRia.Audio119319.PlaylistManager.action.LOAD", null, context, Audio119319_PlaylistManager.class);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}


	/**
	 * Returns the loaded playlist, already handed to AudioService, or null with status NOT_FOUND,
	 * ERROR_LOADING or STALE. A cancelled loader also yields null and leaves the status as it was;
	 * a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null)
		{
			try
			{
				// The time is taken before load, so the time spent loading does not count toward
				// the age.
				long now = System.currentTimeMillis();

				playlistStore.load(this, fileName);

				if (! playlistStore.isCancelled() && ! playlistStore.hasFailed())
				{
					long age = now - playlistStore.timestamp;

					// Example: maxAge 86400000 and a timestamp 90000000 ms before now give age >
					// maxAge, so the result is STALE and null. A timestamp in the future gives a
					// negative age, which is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass; in the reverse order the code would not compile.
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
	 * Reads the same preference file and key that storeStatus writes and returns UNKNOWN when
	 * nothing is stored. valueOf throws IllegalArgumentException if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final String prefKey = "com.ElraRia.Audio119319.PlaylistManager";

		SharedPreferences settings = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);

		if (settings != null)
		{
			if (settings.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}


	public static String getPreferencePrefix()
	{
		return "com.ElraRia.Audio119319.PlaylistManager.";
	}


	/**
	 * Lets other code supply the playlist that EXPAND and SAVE will use, without going through
	 * LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}


	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean error = true;

		// A null playlist, a null file name or an empty file name skips the save and falls through
		// to ERROR_SAVING and an error broadcast.
		if (playlist != null && fileName != null && ! "".equals(fileName))
		{
			// This is set here even though the SAVE action has already set it, because the EXPAND
			// path calls this method directly.
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore != null)
			{
				error = false;

				try
				{
					playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					// Notify listeners that the playlist has been saved.
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException e)
				{
					error = true;
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}

		if (error)
		{
			// The status must be set before broadcastError, because that broadcast reads the
			// status field.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}

		return;
	}


	private void setStatus(PlaylistStatus status)
	{
		// The field feeds broadcasts and onDestroy, while the stored copy feeds readStatus and the
		// static is… checks.
		this.status = status;

		storeStatus("STATUS", status);
	}


	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();

		intent.setAction("com.ElraRia.Audio119319.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}


	private void storeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences settings = getSharedPreferences("com.ElraRia.Audio119319.PlaylistManager", Context.MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}

		return;
	}


	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent;

		intent = new Intent();
		intent.setAction("com.ElraRia.Audio119319.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
		{
			intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}


	/**
	 * Returns whether the stored playlist status read through the given context wrapper is expanding.
	 */

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Returns whether the stored playlist status read through the given context wrapper is loading or expanding.
	 */

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Returns whether the stored playlist status read through the given context wrapper is saving or expanding.
	 */

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


  @Override
  public void onCreate()
  {
    super.onCreate();
    // This is created before any onHandleIntent call, and every broadcast method depends on it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }


  @Override
  public void onDestroy()
  {
    // A running save is left to finish, while a running load is marked cancelled. The expander is
    // cancelled whatever the status is.
    if (status != PlaylistStatus.SAVING)
    {
      if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
      {
        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (expander != null)
    {
      if (expander.isRunning() || expander.isPending())
      {
        expander.cancel();
      }
    }

    super.onDestroy();
  }


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ("com.ElraRia.Audio119319.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(fileName, maxAge);

					// Any of three cancel signals gives CANCELLED_LOADING, even when loadPlaylist
					// returned a playlist.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist == null)
					{
						// Here the STATUS extra carries whatever loadPlaylist set: NOT_FOUND,
						// STALE or ERROR_LOADING.
						Intent i = new Intent();

						i.setAction("com.ElraRia.Audio119319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.ElraRia.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(i);
					}
					else
					{
						if (playlist != null)
						{
							Intent i = new Intent();

							i.setAction("com.ElraRia.Audio119319.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							loadedPlaylist = playlist;
							i.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", fileName);
							i.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			}
			else if ("com.ElraRia.Audio119319.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// This snapshot of the static field keeps one playlist for the whole expansion,
				// even if setCurrentPlaylist runs meanwhile.
				final Playlist loadedPlaylist = Audio119319_PlaylistManager.loadedPlaylist;

				if (loadedPlaylist != null)
				{
					String playlistId = loadedPlaylist.id;
					// All four resource ids default to 0 when missing, so the caller must supply
					// real string-array ids for getStringArray to succeed.
					int filesResid = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResid = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResid = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResid = intent.getIntExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME");
					// A null file name passes the empty-string test. If the save flag is set,
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					boolean save = (! "".equals(fileName) && intent.getBooleanExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else
					{
						if (loadedPlaylist != null)
						{
							Resources res = getResources();

							if (res != null)
							{
								// The expander copies the loaded playlist's id, title and
								// metadata, and expand takes the four resource arrays as given.
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

								if (expander != null)
								{
									String[] files = res.getStringArray(filesResid);
									String[] titles = res.getStringArray(titlesResid);
									String[] descriptions = res.getStringArray(descriptionsResid);
									String[] trackTypes = res.getStringArray(trackTypesResid);

									expander.description = loadedPlaylist.description;
									expander.language = loadedPlaylist.language;
									expander.author = loadedPlaylist.author;
									expander.copyright = loadedPlaylist.copyright;

									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction("com.ElraRia.Audio119319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before receivers get
							// the PLAYLIST_EXPANDED broadcast.
							Audio119319_PlaylistManager.loadedPlaylist = playlist;
							i.putExtra("com.ElraRia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(i);
						}

						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save)
						{
							savePlaylist(playlist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Without a loaded playlist, the error broadcast carries neither a file name
					// nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.ElraRia.Audio119319.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the static field holds; a null playlist leads to ERROR_SAVING.
				savePlaylist(Audio119319_PlaylistManager.loadedPlaylist, intent.getStringExtra("com.ElraRia.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.ElraRia.Audio119319.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}

		return;
	}


  /**
   * This runs on the main thread even while onHandleIntent is busy, so CANCEL takes effect at once
   * instead of waiting in the queue. The running load or expand then ends in a CANCELLED status,
   * and the super call still queues the intent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();

      if ("com.ElraRia.Audio119319.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;

        if (playlistStore != null)
        {
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null)
        {
          expander.cancel();
        }

        // stopSelf without a start id stops the service even when other intents are still queued.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
