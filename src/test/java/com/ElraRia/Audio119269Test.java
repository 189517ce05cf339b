package com.ElraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio119269 opened from the launcher, with AudioService bound to it as Android binds it and the
 * intents it starts run on their services.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio119269Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio119269> controller;

    @Before
    public void setUp() {
        // Every track the player is given is one second long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent bind = new Intent("com.ElraRia.audio.action.START", null, app, AudioService.class);
        service = Robolectric.buildService(AudioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), service.onBind(bind));
    }

    /**
     * The screen's window is taken down at the end, as Android does when the user leaves, so that
     * nothing of it runs on into the next test's main looper.
     */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Opens the screen the way the launcher does: its title tapped in the launcher's list. */
    private Audio119269 open() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        ListAdapter titles = list.getAdapter();
        for (int i = 0; i < titles.getCount(); i++) {
            if (app.getString(R.string.Audio119269_activity_title).equals(titles.getItem(i).toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        controller = Robolectric.buildActivity(Audio119269.class, shadowOf(launcher).getNextStartedActivity()).setup();
        runStartedServices();
        return controller.get();
    }

    /** Runs the intents started on AudioService; returns the first one started on another service. */
    private Intent runStartedServices() {
        Intent intent;
        Intent other = null;
        int id = 1;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, id++);
            } else if (other == null) {
                other = intent;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return other;
    }

    private View row(Audio119269 activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks an entry of the context menu that opens. */
    private void chooseFromContextMenu(Audio119269 activity, int position, int titleRes) {
        row(activity, position).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (app.getString(titleRes).equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(items).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + app.getString(titleRes) + " in the context menu");
    }

    /** Waits for the track info look-up the screen started, and for its answer on the main thread. */
    private static void awaitTrackInfo(Audio119269 activity) throws Exception {
        TrackInfoTask task = activity.pendingTask;
        if (task != null) {
            task.get(20, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app write the system settings, as the user does in the system's screen. */
    private void allowWritingSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** A device with its storage mounted, where the user granted the app the storage permission. */
    private void allowSettingSounds() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void listsItsTracksAndPlaysTheOneTappedWithControlsFollowing() {
        Audio119269 activity = open();
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Silence One", text(row(activity, 0), R.id.row_title));
        assertEquals("Silence Two", text(row(activity, 1), R.id.row_title));

        row(activity, 1).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Silence Two", service.getCurrentItem().title);
        assertEquals("Silence Two", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:01", text(activity.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        activity.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheOptionsMenuSetTheServiceAndTheIndicators() {
        Audio119269 activity = open();
        row(activity, 0).performClick();
        runStartedServices();
        ImageView play = activity.findViewById(R.id.play);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheAssetFile() throws Exception {
        Audio119269 activity = open();
        chooseFromContextMenu(activity, 0, R.string.audio_context_menu_track_info);
        awaitTrackInfo(activity);

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Silence One", text(info, R.id.title_text));
        assertEquals("Placeholder Artist", text(info, R.id.artist_text));
        assertEquals("First placeholder track", text(info, R.id.description_text));
    }

    @Test
    public void eachSetAsItemSetsThatSound() {
        allowSettingSounds();
        Audio119269 activity = open();
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
            R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] names = {R.string.ringtone, R.string.notification_sound, R.string.alarm_sound};
        for (int i = 0; i < items.length; i++) {
            chooseFromContextMenu(activity, 0, items[i]);
            Robolectric.buildIntentService(SetRingtoneService.class, runStartedServices()).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();

            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
            assertEquals("Silence One is set as the " + activity.getString(names[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aRefusedPermissionSetsNothing() {
        // Writing the settings refused in the app's own dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWritingSettings(false);
        Audio119269 activity = open();
        chooseFromContextMenu(activity, 0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The storage permission refused in the system's dialog.
        allowWritingSettings(true);
        chooseFromContextMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});

        assertNull(runStartedServices());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() {
        // The service already plays this screen's playlist, in which the first track is a live stream.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio119269/playlist_0", "");
        service.setPlaylist(expander.expand(new String[] {"http://127.0.0.1/live"}, new String[] {"Live"},
            new String[] {""}, new String[] {"LIVE_STREAM"}).build());
        allowSettingSounds();
        Audio119269 activity = open();
        chooseFromContextMenu(activity, 0, R.string.audio_context_menu_notification_sound);

        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
            ShadowToast.getTextOfLatestToast());
        assertNull(runStartedServices());
    }

    @Test
    public void shareSendsTheTrack() {
        Audio119269 activity = open();
        chooseFromContextMenu(activity, 0, R.string.audio_context_menu_share);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Silence One", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotatingKeepsThePlayingTrackTheModesAndTheTrackInfo() throws Exception {
        Audio119269 activity = open();
        row(activity, 1).performClick();
        runStartedServices();
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        chooseFromContextMenu(activity, 1, R.string.audio_context_menu_track_info);
        awaitTrackInfo(activity);

        activity = controller.recreate().get();
        runStartedServices();
        assertEquals("Silence Two", text(row(activity, 1), R.id.row_title));
        assertEquals("Silence Two", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Android shows a managed dialog again after recreation; under Robolectric the host does.
        activity.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Silence Two", text(info.findViewById(R.id.scrollview), R.id.title_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Placeholder Artist", text(info.findViewById(R.id.scrollview), R.id.artist_text));
    }
}
