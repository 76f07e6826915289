/*
 * Drives the Audio462650 player screen under Robolectric in a window tall enough that
 * findViewByPosition, which gives null for rows not laid out, finds all five rows. launch builds a
 * MAIN intent, optionally flagged fromNotification, and stores the controller and activity in
 * fields that list, row and contextMenu read, so each test must launch before using them. Playback
 * state is read from the AudioService that host hands out. The tests cover the list, autoplay, row
 * taps, context and options menus, repeat and shuffle modes and their survival across restarts,
 * sharing, and scrolling to the current track.
 */
package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import static com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Playlist.PlaylistMode.*;
import static com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Playlist.RepeatMode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player screen Audio462650 (issue 3): list, autoplay, row taps and menus, modes, share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ScreenTest {
    private AppHost host;
    private ActivityController<Audio462650> controller;
    private Audio462650 activity;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /**
     * Each call replaces controller and activity, so helpers always act on the latest screen.
     */
    private Audio462650 launch(boolean fromNotification) {
        Intent i = new Intent(Intent.ACTION_MAIN).setClass(host.app, Audio462650.class);
        // This flag switches off autoplay: the first test shows launch(true) leaves no track while
        // launch(false) starts Bell.
        if (fromNotification) i.putExtra("fromNotification", true);
        controller = host.launch(i);
        return activity = controller.get();
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    /**
     * Gives null for rows scrolled out of view, which gotoCurrentTrackShowsThePlayingRow relies
     * on.
     */
    private View row(int i) {
        return list().getLayoutManager().findViewByPosition(i);
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    /**
     * Builds the menu from the row's own long-press handler; every item must carry the row index
     * as its id, which is how the screen knows which track was pressed.
     */
    private List<String> contextMenu(int i) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(i).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int k = 0; k < menu.size(); k++) {
            assertEquals(i, menu.getItem(k).getItemId());
            titles.add(menu.getItem(k).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void opensWithTracksAndControlsAndAutoplaysOnlyOnAFreshLaunch() {
        View root = launch(true).getWindow().getDecorView();
        assertEquals("Ringtones", activity.getSupportActionBar().getTitle());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++)
            titles.add(text(row(i), R.id.track_title_text));
        assertEquals(Arrays.asList("Bell", "Chime", "Beep", "Alarm", "Ding"), titles);
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle, R.id.indicator_repeat})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", text(root, R.id.track_title));
        // Joined so a single assertion checks both the elapsed and the total time.
        assertEquals("0:00 / 0:00", text(root, R.id.time_current) + " / " + text(root, R.id.time_total));
        assertFalse(audio().hasTrack());

        // A second launch without the flag autoplays the first row, Bell, whose length shows as
        // 0:01.
        root = launch(false).getWindow().getDecorView();
        assertEquals("Bell", audio().getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, audio().getPlayerState());
        assertEquals("Bell", text(root, R.id.track_title));
        assertEquals("0:01", text(root, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The activated state marks the row that is playing.
        assertTrue(row(0).isActivated());
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        launch(false);
        String title = text(row(2), R.id.track_title_text);
        row(2).performClick();
        host.play(20);
        assertEquals(title, audio().getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, audio().getPlayerState());
        assertEquals(title, text(activity.getWindow().getDecorView(), R.id.track_title));
        assertTrue(row(2).isActivated());
        assertFalse(row(0).isActivated());
    }

    /**
     * The default shadow reports a GSM phone so the ringtone entry shows; after switching to
     * PHONE_TYPE_NONE only that entry drops out.
     */
    @Test
    public void longPressOffersTrackActionsRingtoneOnlyOnAPhone() {
        launch(true);
        TelephonyManager phone = activity.getSystemService(TelephonyManager.class);
        assertEquals(TelephonyManager.PHONE_TYPE_GSM, phone.getPhoneType());
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), contextMenu(1));
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"),
                contextMenu(3));
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndSurviveARestart() {
        launch(false);
        View repeat = activity.findViewById(R.id.indicator_repeat), shuffle = activity.findViewById(R.id.indicator_shuffle);
        // Each step pairs the expected toast with the resulting mode; starting from off, clicks go
        // one track, all tracks, off, and back to one track.
        Object[][] cycle = {{"Repeating current song", ONE_TRACK}, {"Repeating all songs", ALL_TRACKS},
                {"Repeat is off", OFF}, {"Repeating current song", ONE_TRACK}};
        for (Object[] step : cycle) {
            repeat.performClick();
            assertEquals(step[0], ShadowToast.getTextOfLatestToast());
            assertEquals(step[1], audio().getRepeatMode());
        }
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(SHUFFLE, audio().getShuffleMode());
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(SEQUENTIAL, audio().getShuffleMode());
        // The third click leaves shuffle on, so after the restart the menu must show repeat single
        // and shuffle on.
        shuffle.performClick();

        controller.recreate();
        host.pump();
        // The controller gives a new activity after recreate, so the old reference must be
        // replaced before use.
        activity = controller.get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Called directly so the menu's check marks are synced with the saved modes.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());

        // The click turns shuffle off; the menu item then turns it on again while repeat moves to
        // all tracks.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(ALL_TRACKS, audio().getRepeatMode());
        assertEquals(SHUFFLE, audio().getShuffleMode());
        launch(true);
        // Read from the playlist on a fresh launch, showing the repeat mode is kept with the
        // playlist.
        assertEquals(ALL_TRACKS, audio().getPlaylist().repeatMode);
        menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        launch(true);
        shadowOf(activity).clickMenuItem(R.id.share);
        // Before anything plays, the share text already names Bell, the first row.
        assertEquals("Listening to Bell", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(3).performClick();
        host.pump();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // After tapping row 3 the text follows the tapped track: "Listening to Alarm".
        assertEquals("Listening to Alarm", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackSaysThereIsNone() {
        launch(true);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With the fromNotification flag nothing plays, so the action can only report that.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The small window forces scrolling: row 4 is tapped, scrolled out of view (row(4) is null),
     * then brought back by the menu as the last fully visible row.
     */
    @Test
    @Config(qualifiers = "w320dp-h360dp")
    public void gotoCurrentTrackShowsThePlayingRow() {
        launch(false);
        list().scrollToPosition(4);
        host.play(50);
        row(4).performClick();
        host.pump();
        list().scrollToPosition(0);
        host.play(50);
        assertNull(row(4));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        host.play(50);
        assertTrue(row(4).isActivated());
        assertEquals(4, ((LinearLayoutManager) list().getLayoutManager()).findLastCompletelyVisibleItemPosition());
    }

    /**
     * The first fully visible row after scrolling must be the same once the screen is destroyed
     * and launched again; first > 0 proves the scroll really moved.
     */
    @Test
    @Config(qualifiers = "w320dp-h360dp")
    public void listPositionIsKeptAcrossARestart() {
        launch(true);
        list().scrollToPosition(4);
        host.play(50);
        int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        controller.pause().stop().destroy();
        launch(true);
        host.play(50);
        assertEquals(first, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }
}
