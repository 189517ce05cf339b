package com.ElraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.Collection;

/**
 * The Audio screens Audio119296 … Audio119318, each opened from the launcher with AudioService
 * bound to it: the jobs Audio119269Test checks on the reference screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensPart2Test {
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"119296"}, {"119298"}, {"119303"}, {"119304"}, {"119305"},
            {"119307"}, {"119309"}, {"119310"}, {"119311"}, {"119312"}, {"119313"}, {"119315"},
            {"119316"}, {"119317"}, {"119318"}});
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String screen;
    private AudioService service;
    private ActivityController<? extends Activity> controller;

    public AudioScreensPart2Test(String screen) {
        this.screen = screen;
    }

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
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Opens the screen the way the launcher does: its title tapped in the launcher's list. */
    private Activity open() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        ListAdapter titles = list.getAdapter();
        String title = app.getString(R.string.class.getField("Audio" + screen + "_activity_title").getInt(null));
        for (int i = 0; i < titles.getCount(); i++) {
            if (title.equals(titles.getItem(i).toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.ElraRia.Audio" + screen, started.getComponent().getClassName());
        controller = Robolectric.buildActivity(
            Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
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

    private static View row(Activity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks an entry of its context menu; false if the screen has no such entry. */
    private boolean chooseFromContextMenu(Activity activity, int position, int titleRes) {
        row(activity, position).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (app.getString(titleRes).equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(items).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        ShadowDialog.getLatestDialog().dismiss();
        return false;
    }

    @Test
    public void listsItsTracksAndPlaysTheOneTapped() throws Exception {
        Activity activity = open();
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Silence One", text(row(activity, 0), R.id.row_title));

        row(activity, 1).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Silence Two", service.getCurrentItem().title);
        assertEquals("Silence Two", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheOptionsMenuSetTheService() throws Exception {
        Activity activity = open();
        row(activity, 0).performClick();
        runStartedServices();

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheAssetFile() throws Exception {
        Activity activity = open();
        chooseFromContextMenu(activity, 0, R.string.audio_context_menu_track_info);
        // The tags are read on a worker thread; the dialog opens when they arrive.
        Dialog info = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 500 && info.findViewById(R.id.scrollview) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            info = ShadowDialog.getLatestDialog();
        }

        View scroll = info.findViewById(R.id.scrollview);
        assertEquals("Silence One", text(scroll, R.id.title_text));
        assertEquals("Placeholder Artist", text(scroll, R.id.artist_text));
    }

    @Test
    public void eachSetAsItemItOffersSetsThatSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = open();
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
            R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < items.length; i++) {
            if (chooseFromContextMenu(activity, 0, items[i])) {
                Robolectric.buildIntentService(SetRingtoneService.class, runStartedServices()).create().handleIntent();
                assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
            }
        }
    }

    @Test
    public void shareSendsTheTrack() throws Exception {
        Activity activity = open();
        chooseFromContextMenu(activity, 0, R.string.audio_context_menu_share);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Silence One", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
