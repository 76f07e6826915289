/*
 * Robolectric tests of Playlist built from the bundled resource arrays. They cover its contents,
 * how advance and previous move in each repeat mode, the shuffled order, matching, bounds on index
 * lookups, and an AudioItem surviving an intent parcel. bundled() is also the reference list for
 * PlaylistManagerTest.
 */
package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Playlist.AdvanceReason.*;
import static com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Playlist.RepeatMode.*;

/** The playlist's rules: the bundled list, track order in each mode, matching, items. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * A fresh bundled list for each test, so changes to modes and indexes do not carry over.
     */
    private Playlist list;

    static Playlist bundled() {
        Resources r = RuntimeEnvironment.getApplication().getResources();
        Playlist.Builder b = new Playlist.Builder(RuntimeEnvironment.getApplication());
        b.name = "Audio462650/playlist_0";
        // The four arrays are parallel: index i of each one forms item i.
        return b.setTracks(r.getStringArray(R.array.Audio462650_track_files), r.getStringArray(R.array.Audio462650_track_titles),
                r.getStringArray(R.array.Audio462650_track_descriptions), r.getStringArray(R.array.Audio462650_track_types)).build();
    }

    @Before
    public void setUp() {
        list = bundled();
    }

    @Test
    public void bundledListHasFiveAssetTracksFromTheArrays() {
        assertEquals(5, list.size());
        assertEquals(0, list.getCurrentIndex());
        String[] titles = {"Bell", "Chime", "Beep", "Alarm", "Ding"};
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], list.getItem(i).title);
            assertEquals(AudioItem.Type.ASSET, list.getItem(i).type);
        }
        assertEquals("bell.wav", list.getItem(0).url);
        assertEquals("A soft chime", list.getItem(1).description);
    }

    private List<Integer> walk(Playlist.AdvanceReason reason, int steps) {
        List<Integer> seen = new ArrayList<>();
        // Records the new index after each advance, or -1 when advance returns false. From 0 under
        // OFF, five COMPLETED steps give 1, 2, 3, 4, -1.
        for (int i = 0; i < steps; i++) seen.add(list.advance(reason) ? list.getCurrentIndex() : -1);
        return seen;
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        // OFF: a completed last track stops playback, a user's Next wraps to the first
        assertEquals(List.of(1, 2, 3, 4, -1), walk(COMPLETED, 5));
        // A failed advance leaves the index at the last track.
        assertEquals(4, list.getCurrentIndex());
        assertTrue(list.advance(MANUAL));
        assertEquals(0, list.getCurrentIndex());
        // Under OFF, previous at 0 stays at 0; under ALL_TRACKS, as checked below, it wraps to 4.
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = ONE_TRACK;
        list.setCurrentIndex(2);
        // ONE_TRACK replays 2 on completion, but a manual Next still moves to 3.
        assertEquals(List.of(2, 2), walk(COMPLETED, 2));
        assertEquals(List.of(3), walk(MANUAL, 1));
        list.repeatMode = ALL_TRACKS;
        // From 3, ALL_TRACKS goes to 4, wraps to 0, then 1.
        assertEquals(List.of(4, 0, 1), walk(COMPLETED, 3));
        list.setCurrentIndex(0);
        list.previous();
        assertEquals(4, list.getCurrentIndex());
        list.previous();
        assertEquals(3, list.getCurrentIndex());
    }

    @Test
    public void shuffleFollowsShuffledItemsOncePerCycle() {
        list.shuffleMode = Playlist.PlaylistMode.SHUFFLE;
        list.repeatMode = ALL_TRACKS;
        list.shuffle();
        List<AudioItem> order = new ArrayList<>(list.shuffledItems);
        // The shuffled list holds the same items as the plain one.
        assertEquals(new HashSet<>(list.items), new HashSet<>(order));
        list.setCurrentIndex(list.items.indexOf(order.get(0)));
        for (int i = 1; i <= 10; i++) {
            assertTrue(list.advance(COMPLETED));
            // Each completion moves to the next shuffled item, and i % 5 wraps: steps 5 and 10
            // both land back on order.get(0).
            assertSame(order.get(i % 5), list.getCurrentItem());
        }
        list.previous();
        // From order.get(0), previous goes to the last item in shuffled order.
        assertSame(order.get(4), list.getCurrentItem());
        list.repeatMode = OFF;
        list.setCurrentIndex(list.items.indexOf(order.get(4)));
        // Under OFF, completing the last shuffled item ends playback.
        assertFalse(list.advance(COMPLETED));
    }

    @Test
    public void matchesAndItemLookups() {
        // Two separate builds match, while changing one title or the name breaks the match; null
        // never matches.
        assertTrue(list.matches(bundled()));
        Playlist other = bundled();
        other.items.get(3).title = "Other";
        assertFalse(list.matches(other));
        assertFalse(list.matches(null));
        other = bundled();
        other.name = "another";
        assertFalse(list.matches(other));
        assertTrue(list.isPlayableItem(4));
        assertEquals("ding.wav", list.getItemUrl(4));
        // -1 and 5 lie just outside 0..4, and each lookup answers false or null.
        for (int bad : new int[]{-1, 5}) {
            assertFalse(list.isPlayableItem(bad));
            assertNull(list.getItemUrl(bad));
            assertNull(list.getItem(bad));
        }
        // An empty URL makes an item unplayable.
        list.getItem(1).url = "";
        assertFalse(list.isPlayableItem(1));
    }

    /** SetRingtoneService gets the item as a Parcelable intent extra. */
    @Test
    public void audioItemSurvivesAnIntentParcel() {
        AudioItem item = new AudioItem("http://example.com/a.mp3", "T", "D", AudioItem.Type.LIVE_STREAM);
        item.artist = "Ar";
        item.album = "Al";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        // Writing the whole intent and rewinding the parcel reads it back as a copy.
        new Intent().putExtra("item", item).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The extras need this class loader to rebuild an AudioItem.
        copy.setExtrasClassLoader(AudioItem.class.getClassLoader());
        AudioItem back = copy.getParcelableExtra("item");
        assertNotSame(item, back);
        // The copy is a different object but equals the original.
        assertEquals(item, back);
        assertEquals("T", back.title);
        assertEquals("http://example.com/a.mp3", back.url);
        parcel.recycle();
    }
}
