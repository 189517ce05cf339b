/*
 * Checks Playlist and AudioItem through their public calls. Playlists are built from a section's
 * array resources or from arrays of loopback URLs. They are then stepped under each repeat and
 * shuffle mode and compared with other builds, and one item is round-tripped through a Bundle and
 * a Parcel. Each test builds its own playlists.
 */
package com.ElraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The playlist rules that the screens, the service and the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The id is set on the expander before fromResources, so every build of the section carries
     * the same id.
     */
    private Playlist sectionPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio119269/playlist_0";
        return expander.fromResources(context, R.array.Audio119269_track_files,
            R.array.Audio119269_track_titles, R.array.Audio119269_track_descriptions,
            R.array.Audio119269_track_types).build();
    }

    /**
     * These URLs are never fetched here; the titles array doubles as the descriptions.
     */
    private Playlist playlistOf(int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://127.0.0.1/" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "REMOTE_FILE";
        }
        return new Playlist.PlaylistExpander("list", null)
            .expand(files, titles, titles, types).build();
    }

    @Test
    public void sectionArraysBuildTheSectionPlaylist() throws Exception {
        // These arrays count as not expandable, and the build holds exactly their two entries.
        assertFalse(Playlist.isExpandable(context, R.array.Audio119269_track_types,
            R.array.Audio119269_track_files));
        Playlist playlist = sectionPlaylist();
        assertEquals(2, playlist.size());
        assertEquals("Silence One", playlist.getItem(0).title);
        assertEquals("Second placeholder track", playlist.getItem(1).description);
        assertTrue(playlist.getItem(1).isAsset());
        assertFalse(playlist.getItem(1).isDownloadable());
        assertEquals(-1, playlist.getCurrentIndex());
        // The placeholder track is a real asset of the section.
        context.getAssets().open(playlist.getUri(0)).close();
    }

    @Test
    public void feedThatCannotBeFetchedBuildsNoPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", null).expand(
            new String[] {"http://127.0.0.1:1/feed"}, new String[] {"t"}, new String[] {"d"},
            new String[] {"PODCAST"});
        assertNull(expander.build());
        assertFalse(expander.isCancelled());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlistOf(3);
        assertEquals("Track 0", playlist.next(Playlist.AdvanceReason.MANUAL).title);
        playlist.setCurrentIndex(2);
        // On the last track with the default repeat mode, an automatic next gives null and keeps
        // the index at 2.
        assertNull(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertTrue(playlist.isCurrentIndex(2));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
        assertEquals("Track 0", playlist.next(Playlist.AdvanceReason.AUTOMATIC).title);
        assertEquals("Track 2", playlist.previous().title);

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track on an automatic next, but a manual next from 1 still moves
        // on to 2.
        assertEquals("Track 2", playlist.next(Playlist.AdvanceReason.AUTOMATIC).title);
        playlist.setCurrentIndex(1);
        assertEquals("Track 2", playlist.next(Playlist.AdvanceReason.MANUAL).title);

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat OFF, previous on the first track stays there rather than giving null.
        assertEquals("Track 0", playlist.previous().title);
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne() {
        Playlist playlist = playlistOf(20);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(7);
        playlist.shuffle();
        // The starting index plus 19 automatic nexts must give 20 distinct indices, so no track
        // repeats or is skipped, and a 21st next gives null.
        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        for (int i = 1; i < 20; i++) {
            playlist.next(Playlist.AdvanceReason.AUTOMATIC);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(20, played.size());
        assertNull(playlist.next(Playlist.AdvanceReason.AUTOMATIC));

        Playlist other = playlistOf(20);
        assertFalse(other.hasSameOrder(playlist));
        assertTrue(playlist.hasSameOrder(playlist));
    }

    @Test
    public void playlistsCompareByIdAndByTracks() {
        Playlist playlist = sectionPlaylist();
        Playlist reloaded = sectionPlaylist();
        // Separate builds from the same resources are the same playlist; an item of one is found
        // in the other, and an asset track's uri is its file name.
        assertTrue(playlist.isSamePlaylist(reloaded));
        assertTrue(playlist.matches((Object) reloaded));
        assertEquals(1, reloaded.indexOf(playlist.getItem(1)));
        assertEquals(1, reloaded.indexOfUri("silence_2.mp3"));

        Playlist other = playlistOf(2);
        assertFalse(playlist.isSamePlaylist(other));
        assertFalse(playlist.matches(other));
        // Two nulls count as the same item; a real item and empty() do not.
        assertFalse(AudioItem.areSame(playlist.getItem(0), AudioItem.empty()));
        assertTrue(AudioItem.areSame(null, null));
    }

    @Test
    public void audioItemSurvivesTheScreensSavedState() {
        AudioItem item = playlistOf(1).getItem(0);
        item.year = "2021";
        Bundle state = new Bundle();
        state.putParcelable("GettingTrackInfo", item);
        Parcel parcel = Parcel.obtain();
        // The position is rewound to 0 before reading, since writing left it at the end.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(AudioItem.class.getClassLoader());
        AudioItem back = restored.getParcelable("GettingTrackInfo");
        assertTrue(back.matches(item));
        assertEquals("2021", back.year);
        assertTrue(back.isDownloadable());
    }
}
