/*
 * Drives the audio screen and its service end to end. Each test launches the screen through a
 * fresh DeviceHost and acts through clicks, options items or the seek bar listener. It lets host
 * time pass with advance and then checks the service's state, playlist index and position against
 * what the screen shows. The host is built before each test and closed after it. The service
 * handle is taken from that host, so a test that replaces the host must fetch the service again.
 */
package com.torvevio.soudan.sonlikaer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private DeviceHost host;
    /**
     * Set by each test from its own launch, since setUp launches nothing. The helpers below read
     * it.
     */
    private Audio487121 screen;
    /**
     * Taken from the host in setUp, and fetched again whenever a test builds a new host.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception
    {
        host = new DeviceHost();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    private String text(int id)
    {
        // Reads the text of a view found by id on the current screen. The id must name a TextView,
        // or the cast throws ClassCastException.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id)
    {
        // Each click is followed by a settle, so the asserts after it see the service's reaction
        // and not just the click.
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void tapRow(int index)
    {
        // Rows are taken by adapter position through DeviceHost.row, so index 1 is the second
        // track, titled Farewell in these tests.
        DeviceHost.row(screen, index).performClick();
        host.settle();
    }

    @Test
    public void aTappedRowPlaysWithTitleTimesAndMovingPosition()
    {
        screen = host.launch().get();

        // Tapping row 1 makes index 1 current and starts play, which swaps the pause button in for
        // play.
        tapRow(1);

        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Farewell", text(R.id.track_title));
        // The total is compared with TimeFormatter's output, so this holds whatever the track's
        // length is.
        assertEquals(TimeFormatter.format(service.getDuration()), text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));

        // One second of host time moves the clock to 0:01. The seek bar counts milliseconds, so
        // its progress reaches at least 1000.
        host.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void pauseResumeSeekNextPrevAndStopDriveTheService()
    {
        screen = host.launch().get();
        // Half a second is played first so that the resumed position can be shown to keep it
        // rather than reset.
        host.advance(500);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The current time blinks while paused.
        host.advance(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // Play resumes from the paused point, so the 500 ms played before the pause are still
        // there.
        assertTrue(service.getCurrentPosition() >= 500);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. A position
        // of 1500 ms shows as 0:01, so the clock drops the partial second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Farewell", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // Stop comes from the options menu. It shows play again and resets the clock to 0:00.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void theModesAreSetKeptAndSteerWhatPlaysNext() throws Exception
    {
        screen = host.launch().get();

        // One tap of the repeat indicator sets one-track repeat and announces it in a toast.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // At the track's end it plays again.
        host.advance(service.getDuration() + 100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        // The wait is the time left in the track plus 100 ms. With repeat off, the track's end
        // then moves play on to index 1.
        host.advance(service.getDuration() - service.getCurrentPosition() + 100);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // Shuffle is turned on from the menu and the repeat indicator is tapped once more. After
        // the restart below, repeat reads as one track.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getShuffleMode());
        // The shuffle order holds one entry for each of the four rows.
        assertEquals(4, service.getPlaylist().shuffleOrder.size());

        // The modes outlive the screen.
        screen.finish();
        host.close();
        // A new host acts as a new app start, so the service must be fetched again. The modes have
        // to come back from storage, with shuffle kept under PLAYLIST_MODE in the screen's
        // preferences.
        host = new DeviceHost();
        service = host.service(AudioService.class);
        screen = host.launch().get();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.torvevio.soudan.sonlikaer.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null));
    }

    @Test
    public void atThePlaylistsEndPlayStopsUnlessRepeatingAll()
    {
        screen = host.launch().get();
        Playlist playlist = service.getPlaylist();
        // The second track is the last of two.
        playlist.items.subList(2, playlist.items.size()).clear();
        tapRow(1);

        // Going past the end of the last track with repeat off stops play.
        host.advance(service.getDuration() + 100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // The mode is set on the playlist object directly, without the menu. With all tracks
        // repeating, the end wraps to the first track and play keeps going.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        tapRow(1);
        host.advance(service.getDuration() + 100);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(0, playlist.getCurrentIndex());

        // prev at the first track wraps to the last while repeating all, else starts it again.
        host.advance(1000);
        click(R.id.prev);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, prev from index 1 steps back to index 0.
        click(R.id.prev);
        assertEquals(0, playlist.getCurrentIndex());
        // After another second on the first track, prev stays at index 0 and starts the track
        // over, so the position drops below the 1000 ms just played.
        host.advance(1000);
        click(R.id.prev);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.getCurrentPosition() < 1000);
    }

    @Test
    public void theNotificationOpensTheScreenWithoutPlayingAgainAndPlayGoesOn()
    {
        screen = host.launch().get();
        // A pause and then a play leave the service with a foreground notification, whose content
        // intent is taken apart below.
        click(R.id.pause);
        click(R.id.play);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The saved intent is what the notification opens, and it carries the fromNotification
        // flag.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(opened.getBooleanExtra("fromNotification", false));
        host.advance(1000);
        click(R.id.pause);
        screen.finish();

        // Launching with that intent while paused must not start play: the state stays Paused and
        // play stays shown.
        screen = host.launch(opened).get();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        // Play then goes on from where it was paused, so at least the 1000 ms already played
        // remain.
        assertTrue(service.getCurrentPosition() >= 1000);
    }

    @Test
    public void playAfterAPauseGoesOnOnceTheReturningScreenReloadedItsPlaylist()
    {
        ActivityController<Audio487121> controller = host.launch();
        screen = controller.get();
        tapRow(1);
        host.advance(1000);
        click(R.id.pause);
        Playlist before = service.getPlaylist();

        // A full stop and restart of the screen, settling after each half, makes the screen load
        // its playlist again, and the service ends up holding a new object.
        controller.pause().stop();
        host.settle();
        controller.restart().resume();
        host.settle();
        assertNotSame(before, service.getPlaylist());

        // Play after the reload must continue the paused track at its old position rather than
        // start over.
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Farewell", text(R.id.track_title));
        assertTrue(service.getCurrentPosition() >= 1000);
    }

    @Test
    public void aLiveStreamPlaysOnUntilStopped()
    {
        screen = host.launch().get();
        // Row 3 is the live stream that the remote playlist file expands to.
        tapRow(3);

        // Five seconds on, the stream is still playing, and its total time reads 0:00.
        host.advance(5000);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("0:00", text(R.id.time_total));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aTrackThatCantBePlayedShowsTheError()
    {
        screen = host.launch().get();
        // The remote host is stopped before row 2, the remote track, is tapped, so that track
        // cannot be fetched.
        host.remoteHost.stop();

        tapRow(2);

        // Play ends in Stopped, and the title shows a non-empty text that is not the track's own
        // name.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertNotEquals("Remote song", text(R.id.track_title));
        assertFalse(text(R.id.track_title).isEmpty());

        // With no track playing, going to the current track only shows a toast.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
