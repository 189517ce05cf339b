/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Results are kept in a static shared playlist, so
 * they outlive each service instance. Every status change goes through setStatus, which stores it
 * both in a volatile field and in private SharedPreferences; the static is* helpers read it from
 * there without touching a running instance. Cancel intents are caught in onStartCommand on the
 * main thread. There they flag the running loader or expander straight away, rather than waiting
 * behind queued work.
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

public class Audio119430_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD  = "com.ElraRia.Audio119430.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ElraRia.Audio119430.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE  = "com.ElraRia.Audio119430.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ElraRia.Audio119430.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ElraRia.Audio119430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ElraRia.Audio119430.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ElraRia.Audio119430.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ElraRia.Audio119430.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ElraRia.Audio119430.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.ElraRia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_STATUS_PREFS_NAME = "com.ElraRia.Audio119430.PlaylistManager";
	private static final String PLAYLIST_STATUS_PREF_KEY = "STATUS";
	/**
	 * Holds the last value passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so that it outlives any one service instance. It is replaced after a successful load
	 * or expand, and it is what SAVE and EXPAND work on.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Written on the worker thread but flagged as cancelled from onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, so once a cancel arrives, later LOAD and EXPAND intents handled by
	 * this same instance report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

public Audio119430_PlaylistManager()
{
	super("Audio119430_PlaylistManager");
}

/**
 * A max age of 0 turns off the staleness check in loadPlaylist. When the extra is absent instead,
 * onHandleIntent falls back to 24 hours.
 */
static Intent createLoadIntent(Context context, String filename)
{
	Intent intent = new Intent(ACTION_LOAD, null, context, Audio119430_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
	return intent;
}

/**
 * Returns a playlist only when the load succeeds and passes the age check (status FRESH). Every
 * other path returns null with a status already set, except cancellation, which returns null and
 * leaves the status alone.
 */
private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
{
	Playlist result = null;
	playlistFile = new Playlist.PlaylistLoader();
	if (playlistFile == null) return result;
PlaylistStatus exceptionStatus = PlaylistStatus.UNKNOWN;

	try
	{
		// The time is taken before loading, so age is measured from the start of the request. With
		// a max age of 86,400,000 and a timestamp 90,000,000 ms earlier, the age exceeds the limit
		// and the result is STALE. A timestamp in the future gives a negative age, which is also
		// STALE.
		long modifiedTime = System.currentTimeMillis();
		playlistFile.load(this, filename);
		// On cancellation, returns null without changing status, so it stays LOADING until
		// onHandleIntent checks for cancellation. A failed load gives ERROR_LOADING.
		if (playlistFile.isCancelled()) return result;
		if (playlistFile.hasFailed())
		{
			setStatus(PlaylistStatus.ERROR_LOADING);
			return result;
		}
		long age = modifiedTime - playlistFile.timestamp;
		if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
		{
			setStatus(PlaylistStatus.STALE);
			return result;
		}
		result = playlistFile.getPlaylist(this);
		setStatus(PlaylistStatus.FRESH);
		// AudioService is told before onHandleIntent stores the playlist in sharedPlaylist and
		// broadcasts it.
		AudioService.onPlaylistLoaded(result);
		return result;
	}
	catch (FileNotFoundException ex)
	{
		exceptionStatus = PlaylistStatus.NOT_FOUND;
	}
	catch (IOException ex1)
	{
		ex1.printStackTrace();
		exceptionStatus = PlaylistStatus.ERROR_LOADING;
	}
	// Reached only from the two catch blocks. A missing file maps to NOT_FOUND and any other I/O
	// error maps to ERROR_LOADING.
	setStatus(exceptionStatus);
	return result;
}

/**
 * Reads the persisted status rather than the instance field, so callers need no running service.
 * It returns UNKNOWN when the key has never been written. A stored name that does not match a
 * constant makes valueOf throw.
 */
static PlaylistStatus readStatus(ContextWrapper contextWrapper)
{
	PlaylistStatus value = PlaylistStatus.UNKNOWN;
	SharedPreferences preferences = contextWrapper.getSharedPreferences(
		PLAYLIST_STATUS_PREFS_NAME, Context.MODE_PRIVATE);
	if (preferences != null && preferences.contains(PLAYLIST_STATUS_PREF_KEY))
	{
		String name = preferences.getString(PLAYLIST_STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
		value = PlaylistStatus.valueOf(name);
	}
	return value;
}

public static String getActionPrefix()
{
	// Drops the 11-character "action.LOAD" suffix and keeps the trailing dot, giving
	// "com.ElraRia.Audio119430.PlaylistManager.".
	return ACTION_LOAD.substring(0, ACTION_LOAD.length() - "action.LOAD".length());
}

static void setCurrentPlaylist(Playlist playlist)
{
	sharedPlaylist = playlist;
}

/**
 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
 * broadcast. Otherwise the playlist is wrapped in a new loader that replaces playlistFile, and the
 * status moves SAVING to SAVED or ERROR_SAVING.
 */
private void savePlaylist(Playlist playlist, String filename)
{
	if (playlist == null || filename == null || "".equals(filename))
	{
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	setStatus(PlaylistStatus.SAVING);
	playlistFile = new Playlist.PlaylistLoader(playlist);
	if (playlistFile == null) return;
	try
	{
		playlistFile.save(this, filename);
		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(filename);
		return;
	}
	catch (IOException ex)
	{
		ex.printStackTrace();
	}
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
}

/**
 * commit writes synchronously, so readStatus sees the new value as soon as this returns. Callers
 * set the status before broadcasting, because broadcastError reads it.
 */
private void setStatus(PlaylistStatus status)
{
	this.status = status;
	saveStatus(PLAYLIST_STATUS_PREF_KEY, status);
}

private void broadcastPlaylistSaved(String filename)
{
	Intent intent = new Intent();
	intent.setAction(BROADCAST_PLAYLIST_SAVED);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_FILENAME, filename);
	broadcastManager.sendBroadcast(intent);
}

private void saveStatus(String key, PlaylistStatus status)
{
	SharedPreferences preferences = getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME,
		Context.MODE_PRIVATE);
	if (preferences != null)
	{
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null)
		{
			editor.putString(key, status.name());
			editor.commit();
		}
	}
}

/**
 * Sends the current status name so receivers can tell which step failed. Filename and playlist id
 * are added only when they are non-null.
 */
private void broadcastError(String filename, String playlistId)
{
	Intent intent = new Intent();
	intent.setAction(BROADCAST_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
	if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	broadcastManager.sendBroadcast(intent);
}

static Playlist getCurrentPlaylist()
{
	return sharedPlaylist;
}

static boolean isExpanding(ContextWrapper contextWrapper)
{
	PlaylistStatus status = readStatus(contextWrapper);
	return (status == PlaylistStatus.EXPANDING);
}

static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
{
	PlaylistStatus status = readStatus(contextWrapper);
	return (status == PlaylistStatus.LOADING || status ==
		PlaylistStatus.EXPANDING);
}

static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
{
	PlaylistStatus status = readStatus(contextWrapper);
	return (status == PlaylistStatus.SAVING || status ==
		PlaylistStatus.EXPANDING);
}

@Override
public void onCreate()
{
	super.onCreate();
	// Every broadcast helper uses this manager, so onCreate must run before any intent is handled.
	broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy()
{
	// A save in progress is left running when the service is destroyed. Only a pending or running
	// load is marked cancelled.
	if (status != PlaylistStatus.SAVING)
	{
		if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
	{
		playlistExpander.cancel();
	}
	super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent)
{
	if (intent == null) return;

	final String action = intent.getAction();
	if (ACTION_LOAD.equals(action))
	{
		// LOADING is recorded before validation, so observers see the request even when it fails
		// right away.
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Defaults to 86,400,000 ms (24 hours) when the extra is missing.
		long maxAgeMilliseconds = intent.getLongExtra(
			EXTRA_MAX_AGE_MILLISECS, ((long) 24) * 60 * 60 * 1000);
		if (filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}

		Playlist result = loadPlaylist(filename, maxAgeMilliseconds);
		// Cancellation is checked after the load and replaces whatever status loadPlaylist set
		// with CANCELLED_LOADING.
		if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
			(playlistExpander != null && playlistExpander.isCancelled()))
		{
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}

		if (result != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio119430_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced before the broadcast goes out, so receivers that
			// call getCurrentPlaylist get the new one.
			sharedPlaylist = result;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why loading failed, for example NOT_FOUND, STALE or
		// ERROR_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
		return;
	}
	else if (ACTION_EXPAND.equals(action))
	{
		setStatus(PlaylistStatus.EXPANDING);
		Playlist playlist = sharedPlaylist;
		if (playlist == null)
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}

		final String playlistId = playlist.id;
		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descriptionsResId = intent
			.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// An empty filename turns saving off. A null filename still passes here, and then
		// savePlaylist rejects it with ERROR_SAVING.
		boolean saveAfterExpanding = (!("".equals(filename)) && intent
			.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		Playlist result = null;
		if (cancelled)
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			return;
		}
		else if (playlist != null)
		{
			Resources resources = getResources();
			if (resources != null)
			{
				// The expander takes the id and title, then copies the remaining metadata, then
				// expands the four resource arrays into a new built playlist.
				playlistExpander = new Playlist.PlaylistExpander(
					playlist.id, playlist.title);
				if (playlistExpander != null)
				{
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(
						descriptionsResId);
					String[] typeNames = resources.getStringArray(
						trackTypesResId);
					playlistExpander.description = playlist.description;
					playlistExpander.language = playlist.language;
					playlistExpander.author = playlist.author;
					playlistExpander.copyright = playlist.copyright;
					result = playlistExpander.expand(files, titles, descriptions,
						typeNames).build();
				}
			}
		}

		// If a cancel landed during expansion, it wins over any result that was built.
		if (playlistExpander != null && playlistExpander.isCancelled())
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}

		if (result != null)
		{
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService receives the playlist as it was before expansion, not result.
			AudioService.onPlaylistExpanded(playlist);
			if (result != null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio119430_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				sharedPlaylist = result;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}

			if (saveAfterExpanding)
			{
				// When saving follows expansion, the status moves from EXPANDED to SAVING and then
				// to SAVED or ERROR_SAVING.
				savePlaylist(result, filename);
			}

			return;
		}

		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, playlistId);
		return;
	}
	else if (ACTION_SAVE.equals(action)) {
		setStatus(PlaylistStatus.SAVING);
		// This works on the static shared playlist. If nothing was loaded or expanded,
		// savePlaylist records ERROR_SAVING.
		savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		return;
	}
	else if (ACTION_CANCEL.equals(action)) {
		// Cancellation is handled in onStartCommand.
		return;
	}
}

@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
	if (intent != null)
	{
		final String action = intent.getAction();
		if (ACTION_CANCEL.equals(action))
		{
			// This runs on the main thread before the intent is queued, so work already in
			// progress on the worker thread is flagged immediately.
			cancelled = true;
			if (playlistFile != null) playlistFile.state =
				Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
	}
	// The cancel intent is still queued here and reaches the no-op CANCEL branch of
	// onHandleIntent.
	int result = super.onStartCommand(intent, flags, startId);
	return result;
}

}
