/*
 * Runs playlist load, expand and save jobs on IntentService's single worker thread, one queued
 * intent at a time, chosen by the intent's action string. Each job records its progress through
 * setStatus, which keeps the status in a volatile field and also commits it to shared preferences,
 * so static helpers such as getStatus and isLoadingOrExpanding can read it from any context.
 * Results go out as local broadcasts, and each error broadcast carries the status name current
 * when it is sent. A loaded or expanded playlist is kept in a static field that a later expand
 * request reads as its input, so an expand needs a prior successful load or a setCurrentPlaylist
 * call. A cancel intent is caught in onStartCommand, off the worker thread, and marks the active
 * loader or expander cancelled.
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

/**
 * A background service to manage playlist loading, expanding and saving.
 */
public class Audio119269_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread; broadcastError copies its name into the
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and checked by load and expand handling on the
     * worker thread.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager localBroadcast;

    /**
     * Static so it outlives each service instance, which IntentService stops once its queue is
     * empty; an expand request reads it as its input.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Held in fields rather than locals so that cancellation in onStartCommand and onDestroy can
     * reach the job running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;

    public Audio119269_PlaylistManager() {
        super("Audio119269_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(getLoadAction(), null,
            context, Audio119269_PlaylistManager.class);
        intent.putExtra(getFilenameExtra(), filename);
        // Zero makes loadPlaylist skip the age check, whereas an intent without this extra gets a
        // one-day limit.
        final long maxAgeMillis = 0L; // Playlist never expires.
        intent.putExtra(getMaxAgeExtra(), maxAgeMillis);
        return intent;
    }

    /**
     * Returns the playlist only when the load succeeded and its timestamp is within maxAgeMillis;
     * every other outcome returns null and leaves the reason in status for onHandleIntent to
     * broadcast. A cancelled load sets no status here, so it stays LOADING until the caller
     * records CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Captured before load, so time spent reading the file does not count toward the
                // playlist's age.
                final long nowMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long currentAgeMillis = nowMillis - this.loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp one hour old, the age is
                    // 3600000 and the playlist is FRESH; a timestamp later than now gives a
                    // negative age and counts as STALE unless the limit is zero or less.
                    if (maxAgeMillis <= 0L ||
                        (currentAgeMillis >= 0L && currentAgeMillis <= maxAgeMillis)) {
                        result = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist as
                        // current or broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file that saveStatus commits to, so any component can query
        // the status without a reference to the service.
        final SharedPreferences prefs =
            context.getSharedPreferences(getSharedPrefsName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf needs an exact enum constant name, which saveStatus guarantees by
                // writing name().
                result = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        // The trailing dot lets the getters below append action and broadcast suffixes; the extra
        // keys use their own prefix instead.
        return "com.ElraRia.Audio119269.PlaylistManager.";
    }

    private static String getSharedPrefsName() {
        // Drops the trailing dot, giving "com.ElraRia.Audio119269.PlaylistManager" as the
        // preferences file name.
        return getActionPrefix().substring(0, getActionPrefix().length() - 1);
    }

    private static String getLoadAction() {
        return getActionPrefix() + "action.LOAD";
    }

    private static String getExpandAction() {
        return getActionPrefix() + "action.EXPAND";
    }

    private static String getSaveAction() {
        return getActionPrefix() + "action.SAVE";
    }

    private static String getCancelAction() {
        return getActionPrefix() + "action.CANCEL";
    }

    private static String getFilenameExtra() {
        return "com.ElraRia.PlaylistManager.extra.FILENAME";
    }

    private static String getMaxAgeExtra() {
        return "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    }

    private static String getStatusExtra() {
        return "com.ElraRia.PlaylistManager.extra.STATUS";
    }

    private static String getPlaylistIdExtra() {
        return "com.ElraRia.PlaylistManager.extra.PLAYLIST_ID";
    }

    private static String getFilesResIdExtra() {
        return "com.ElraRia.PlaylistManager.extra.FILES_RES_ID";
    }

    private static String getTitlesResIdExtra() {
        return "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID";
    }

    private static String getDescriptionsResIdExtra() {
        return "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    }

    private static String getTracksTypesResIdExtra() {
        return "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    }

    private static String getSaveAfterExpandingExtra() {
        return "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    private static String getPlaylistLoadedAction() {
        return getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    }

    private static String getPlaylistNotLoadedAction() {
        return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    }

    private static String getPlaylistExpandedAction() {
        return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    }

    private static String getPlaylistSavedAction() {
        return getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    }

    private static String getErrorAction() {
        return getActionPrefix() + "broadcast.ERROR";
    }

    /**
     * Also called after a successful load or expand; whatever is set here becomes the input of the
     * next expand request.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio119269_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reports ERROR_SAVING for a null playlist or a null or empty filename without touching
     * storage; on success it broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field while status is SAVING, so onDestroy leaves this save running
            // instead of marking it cancelled.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the volatile field and the stored copy read by
     * getStatus stay in step.
     */
    private void setStatus(final PlaylistStatus mode) {
        this.status = mode;
        saveStatus("STATUS", mode);
    }

    private void saveStatus(final String name, final PlaylistStatus value) {
        final SharedPreferences prefs =
            getSharedPreferences(getSharedPrefsName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so a getStatus call made right after setStatus sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(getPlaylistSavedAction());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getFilenameExtra(), filename);
        this.localBroadcast.sendBroadcast(intent);
    }

    /**
     * Callers must set the failure status first, because the STATUS extra is read from the field
     * at send time; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getErrorAction());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getStatusExtra(), this.status.name());
        if (filename != null) {
            intent.putExtra(getFilenameExtra(), filename);
        }
        if (playlistId != null) {
            intent.putExtra(getPlaylistIdExtra(), playlistId);
        }
        this.localBroadcast.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the stored status rather than the field, so they see the last status
     * committed by any instance, even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.LOADING ||
            current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.SAVING ||
            current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load is marked cancelled, and
        // a pending or running expander is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.builder != null) {
            if (this.builder.isPending() || this.builder.isRunning()) {
                this.builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (getLoadAction().equals(action)) {
            // LOADING is recorded before the filename check so the query helpers see it at once;
            // an empty or missing name then moves straight to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(getFilenameExtra());
            // Defaults to one day.
            final long maxAgeMillis =
                intent.getLongExtra(getMaxAgeExtra(), 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // The load counts as cancelled if the cancel flag is set, the loader was marked
            // cancelled, or an expander left in the field by an earlier expand on this instance
            // was cancelled.
            final boolean loading = this.loader != null && this.loader.isCancelled();
            final boolean expanding = this.builder != null && this.builder.isCancelled();
            if (!this.cancelled && !loading && !expanding) {
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPlaylistLoadedAction());
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // get this playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(getFilenameExtra(), filename);
                        broadcastIntent.putExtra(getPlaylistIdExtra(), playlist.id);
                        this.localBroadcast.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status extra can be NOT_FOUND, STALE or ERROR_LOADING. A header read
                    // that failed without an exception also gives ERROR_LOADING.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getPlaylistNotLoadedAction());
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(getStatusExtra(), this.status.name());
                    broadcastIntent.putExtra(getFilenameExtra(), filename);
                    this.localBroadcast.sendBroadcast(broadcastIntent);
                }
            } else {
                // Overrides whatever status loadPlaylist left, so the error broadcast reports
                // CANCELLED_LOADING.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if (getExpandAction().equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The input is the static current playlist, set by a load, an earlier expand or
            // setCurrentPlaylist; without one the expand fails at once.
            final Playlist unexpanded = Audio119269_PlaylistManager.currentPlaylist;
            if (unexpanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept separately so that error broadcasts sent after expansion still name the source
            // playlist.
            final String unexpandedPlaylistId = unexpanded.id;
            // Each extra names a string-array resource; a missing extra yields id 0.
            final int filesResId = intent.getIntExtra(getFilesResIdExtra(), 0);
            final int titlesResId = intent.getIntExtra(getTitlesResIdExtra(), 0);
            final int descriptionsResId = intent.getIntExtra(getDescriptionsResIdExtra(), 0);
            final int tracksTypesResId = intent.getIntExtra(getTracksTypesResIdExtra(), 0);
            final String filename = intent.getStringExtra(getFilenameExtra());
            // An empty filename disables saving; a null filename passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                intent.getBooleanExtra(getSaveAfterExpandingExtra(), false);
            Playlist expanded = null;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpanded.id);
                return;
            } else {
                if (unexpanded != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        this.builder = new Playlist.PlaylistExpander(
                            unexpanded.id, unexpanded.title);
                        if (this.builder != null) {
                            final String[] audioFiles = resources.getStringArray(filesResId);
                            final String[] trackTitles = resources.getStringArray(titlesResId);
                            final String[] trackDescriptions =
                                resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(tracksTypesResId);
                            this.builder.description = unexpanded.description;
                            this.builder.language = unexpanded.language;
                            this.builder.author = unexpanded.author;
                            this.builder.copyright = unexpanded.copyright;
                            expanded = this.builder
                                .expand(audioFiles, trackTitles, trackDescriptions, trackTypes).build();
                        }
                    }
                }
            }
            // Cancellation is checked before the result, so a playlist returned by a cancelled
            // expander is discarded and reported as CANCELLED_EXPANDING.
            if (this.builder != null && this.builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(unexpanded);
                if (expanded != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getPlaylistExpandedAction());
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the source as current before the broadcast,
                    // so a later expand would start from it.
                    setCurrentPlaylist(expanded);
                    broadcastIntent.putExtra(getPlaylistIdExtra(), expanded.id);
                    this.localBroadcast.sendBroadcast(broadcastIntent);
                }
                // Saving runs after the EXPANDED broadcast and moves the status on to SAVING, then
                // to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
            }
        } else if (getSaveAction().equals(action)) {
            // A null current playlist or a missing or empty filename ends as ERROR_SAVING inside
            // savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
                getCurrentPlaylist(), intent.getStringExtra(getFilenameExtra()));
        } else if (getCancelAction().equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel intents are handled here on the main thread because the worker thread may be busy
        // with the job to stop; super still queues the intent, and it reaches onHandleIntent,
        // which does nothing with it.
        if (intent != null &&
            getCancelAction().equals(intent.getAction())) {
            cancelled = true;
            // Stop any running load, save or expansion.
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            // Asks the service to stop; a job still in progress sees the flags set above and
            // reports cancellation.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
