package com.ElraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio screens 119438 … 119460, each opened from the launcher with AudioService bound to it
 * as Android binds it, and the intents they start run on their services.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensPart4Test {
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(
        Audio119438.class, Audio119439.class, Audio119440.class, Audio119441.class, Audio119443.class,
        Audio119444.class, Audio119445.class, Audio119446.class, Audio119447.class, Audio119448.class,
        Audio119449.class, Audio119453.class, Audio119457.class, Audio119458.class, Audio119459.class,
        Audio119460.class);
    /** Screens whose section has the set-as-sound items switched off. */
    private static final List<Class<? extends Activity>> NO_SOUND_ITEMS = Arrays.asList(
        Audio119440.class, Audio119443.class, Audio119449.class, Audio119457.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ServiceController<AudioCacheService> cache;

    /**
     * Opens a screen the way the launcher does, with a fresh AudioService to bind to. The screen
     * and service opened before are taken down first, so that their broadcasts reach no other.
     */
    private Activity open(Class<? extends Activity> screen) throws Exception {
        tearDown();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent bind = new Intent("com.ElraRia.audio.action.START", null, app, AudioService.class);
        serviceController = Robolectric.buildService(AudioService.class, bind).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), service.onBind(bind));
        Intent cacheBind = new Intent("com.ElraRia.AudioCache.action.START", null, app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class, cacheBind).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
            new ComponentName(app, AudioCacheService.class), cache.get().onBind(cacheBind));
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        ListAdapter titles = list.getAdapter();
        String title = app.getString(R.string.class.getField(screen.getSimpleName() + "_activity_title").getInt(null));
        for (int i = 0; i < titles.getCount(); i++) {
            if (title.equals(titles.getItem(i).toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        controller = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
        runStartedServices();
        return controller.get();
    }

    /** Takes the screen and its service down, as Android does when the user leaves them. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
            serviceController.destroy();
            cache.destroy();
            // The cache registry is static: the next screen starts as a new process would.
            AudioCacheService.registerCache("audio_cache.dat", null);
            shadowOf(Looper.getMainLooper()).idle();
            controller = null;
        }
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

    /** The titles of the context menu a long press on a row opens. */
    private List<String> contextMenu(Activity activity, int position) {
        row(activity, position).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Long-presses a row and picks an entry of the context menu that opens. */
    private void chooseFromContextMenu(Activity activity, int position, int titleRes) {
        int index = contextMenu(activity, position).indexOf(app.getString(titleRes));
        assertTrue(app.getString(titleRes) + " in the context menu of " + activity, index >= 0);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachListsItsTracksAndPlaysTheOneTapped() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            assertEquals(screen.getSimpleName(), 2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
            assertEquals("Silence One", text(row(activity, 0), R.id.row_title));

            row(activity, 1).performClick();
            runStartedServices();
            assertEquals(screen.getSimpleName(), AudioService.PlaybackState.Playing, service.getState());
            assertEquals("Silence Two", service.getCurrentItem().title);
            assertEquals(screen.getSimpleName(), "Silence Two", text(activity.getWindow().getDecorView(), R.id.track_title));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        }
    }

    @Test
    public void eachSetsShuffleAndRepeatFromTheOptionsMenu() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            row(activity, 0).performClick();
            runStartedServices();

            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
            assertEquals(screen.getSimpleName(), Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            assertEquals(screen.getSimpleName(), Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        }
    }

    @Test
    public void eachShowsTheTrackInfoAndSharesTheTrack() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            chooseFromContextMenu(activity, 0, R.string.audio_context_menu_track_info);
            // The tags are read off the main thread; their answer is posted back to it.
            Dialog info = null;
            for (int i = 0; i < 200 && (info == null || info.findViewById(R.id.scrollview) == null); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                info = ShadowDialog.getLatestDialog();
            }
            View view = info.findViewById(R.id.scrollview);
            assertNotNull(screen.getSimpleName(), view);
            assertEquals("Silence One", text(view, R.id.title_text));
            assertEquals(screen.getSimpleName(), "Placeholder Artist", text(view, R.id.artist_text));
            info.dismiss();

            chooseFromContextMenu(activity, 0, R.string.audio_context_menu_share);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("Listening to Silence One", sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void eachSetsTheSoundsItsSectionOffers() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
            R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            if (NO_SOUND_ITEMS.contains(screen)) {
                List<String> menu = contextMenu(activity, 0);
                ShadowDialog.getLatestDialog().dismiss();
                for (int item : items) {
                    assertFalse(screen.getSimpleName(), menu.contains(app.getString(item)));
                }
                continue;
            }
            for (int i = 0; i < items.length; i++) {
                chooseFromContextMenu(activity, 0, items[i]);
                Intent set = runStartedServices();
                assertEquals(screen.getSimpleName(), types[i], set.getIntExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", -1));
                Robolectric.buildIntentService(SetRingtoneService.class, set).create().handleIntent();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(screen.getSimpleName(), "Silence One is set as the " + app.getString(
                    i == 0 ? R.string.ringtone : i == 1 ? R.string.notification_sound : R.string.alarm_sound),
                    ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
