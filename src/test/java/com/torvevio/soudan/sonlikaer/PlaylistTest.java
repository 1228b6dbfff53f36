/*
 * Checks how the screen's playlist is built, kept and stepped through. The screen tests launch
 * through DeviceHost and read rows from the recycler's adapter. They cover expanding the remote
 * playlist into its stream, reusing the saved playlist file within a day, expanding it again when
 * the file is older or on refresh, and sharing. The other tests build Playlist objects directly
 * through PlaylistExpander and work advance, previous, shuffle, matching and index checks with no
 * screen. The last test checks how AudioItem compares uris.
 */
package com.torvevio.soudan.sonlikaer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * The stream address that the remote playlist file expands to. Row 3 carries it after a
     * successful expansion.
     */
    private static final String STREAM = "http://localhost:8487/live";
    /**
     * The playlist file's own address, which row 3 keeps when the expansion cannot reach the host.
     */
    private static final String STREAM_PLAYLIST = "http://localhost:8487/live.pls";
    /**
     * Prefix of the manager's broadcast actions. PLAYLIST_EXPANDED or ERROR is appended to it.
     */
    private static final String MANAGER = "com.torvevio.soudan.sonlikaer.Audio487121.PlaylistManager.broadcast.";

    private DeviceHost host;

    @Before
    public void setUp() throws Exception
    {
        host = new DeviceHost();
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    private static AudioItem row(Audio487121 screen, int index)
    {
        // Reads the item model from the adapter rather than a row view, which gives access to each
        // row's uri and type.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        return (AudioItem) adapter.getItem(index);
    }

    /**
     * Ends the screen and the app's process, and starts a new one with the remote host down.
     */
    private void restartWithHostDown(ActivityController<Audio487121> controller) throws Exception
    {
        // The screen is taken fully down and the host settled before it closes. This lets the
        // first start finish its work, including the saved playlist file that the next start
        // reads.
        controller.pause().stop().destroy();
        host.settle();
        host.close();
        host = new DeviceHost();
        // With the remote host down, whatever the next start shows cannot come from a fresh
        // download.
        host.remoteHost.stop();
    }

    @Test
    public void listsTheArraysWithTheRemotePlaylistExpandedIntoItsStream()
    {
        Audio487121 screen = host.launch().get();

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Four rows: three tracks plus the stream that the remote playlist expanded to.
        assertEquals(4, list.getAdapter().getItemCount());
        // The second row's view shows the title Farewell. The uri checks go through the adapter's
        // items instead.
        assertEquals("Farewell", ((TextView) list.getChildAt(1).findViewById(R.id.track_name)).getText().toString());
        assertEquals("welcome.wav", row(screen, 0).uri);
        assertEquals(STREAM, row(screen, 3).uri);
        assertTrue(row(screen, 3).type.isLiveStream());
    }

    @Test
    public void aSecondStartWithinADayLoadsTheSavedFile() throws Exception
    {
        // A first start writes the saved file and the second start runs with the host down.
        // Reading SAVED and the stream address therefore shows that the file was used.
        restartWithHostDown(host.launch());

        Audio487121 screen = host.launch().get();

        assertEquals(ExpandStatus.SAVED, Audio487121_PlaylistManager.readStatus(screen));
        assertEquals(STREAM, row(screen, 3).uri);
    }

    @Test
    public void aFileOlderThanADayIsExpandedAgain() throws Exception
    {
        restartWithHostDown(host.launch());
        // The saved file was written 25 hours ago.
        File file = host.app.getFileStreamPath("Audio487121_playlist.json");
        // The file is read and written back as UTF-8 JSON, with only its timestamp replaced.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - Duration.ofHours(25).toMillis());
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));

        Audio487121 screen = host.launch().get();

        // The host is down, so the expansion keeps the playlist file's address.
        assertEquals(STREAM_PLAYLIST, row(screen, 3).uri);
    }

    @Test
    public void refreshExpandsAgainWithTheIndicatorSpinningUntilDone()
    {
        Audio487121 screen = host.launch().get();
        host.remoteHost.stop();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);

        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        // Right after the action, before any settle, the refresh item's action view is expanded.
        // That expanded view is the spinning indicator.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.settle();

        // Once settled it collapses. With the host down, row 3 keeps the playlist file's address.
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(STREAM_PLAYLIST, row(screen, 3).uri);
    }

    @Test
    public void refreshAfterACancelExpandsAgain()
    {
        Audio487121 screen = host.launch().get();
        // A cancel is sent straight to the manager service and settled first, so the refresh that
        // follows starts from a cancelled manager.
        host.app.startService(new Intent("com.torvevio.soudan.sonlikaer.Audio487121.PlaylistManager.action.CANCEL", null,
                host.app, Audio487121_PlaylistManager.class));
        host.settle();
        // Listening starts after the cancel, so only broadcasts caused by the refresh are
        // collected.
        List<Intent> results = host.listen(MANAGER + "PLAYLIST_EXPANDED", MANAGER + "ERROR");

        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        host.settle();

        // Exactly one result arrives, and it is PLAYLIST_EXPANDED rather than ERROR, so the
        // earlier cancel does not block a new expansion.
        assertEquals(1, results.size());
        assertEquals(MANAGER + "PLAYLIST_EXPANDED", results.get(0).getAction());
    }

    @Test
    public void shareHandsOutTheListeningToText()
    {
        Audio487121 screen = host.launch().get();

        // Share from the options menu uses the current track, which is Welcome on a fresh launch.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Welcome", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 of row 2's context menu shares that track. For a remote track, the text adds its
        // address after the title.
        ContextMenu menu = host.openTrackMenu(screen, 2);
        screen.onContextItemSelected(DeviceHost.findItem(menu, 4));
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Remote song http://localhost:8487/files/remote.wav", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static Playlist playlist(Playlist.RepeatMode repeatMode)
    {
        // Builds a three-track playlist in the given repeat mode with state FIXED: two asset
        // tracks and one remote, under the id Screen/playlist_0, whose folder reads as Screen.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Screen/playlist_0", "Tracks");
        expander.state = Playlist.PlaylistExpander.ExpandState.FIXED;
        expander.repeatMode = repeatMode;
        return expander.setTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "remote"}).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatModeAtTheEnds()
    {
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        // With repeat off, the last track cannot advance and the first cannot step back. Both
        // calls return false and leave the index as it was.
        off.setCurrentIndex(2);
        assertFalse(off.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        // With all tracks repeating, both ends wrap: index 2 advances to 0, and 0 steps back to 2.
        all.setCurrentIndex(2);
        assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        // One-track repeat replays index 1 when the track completes, but a manual advance still
        // moves on to index 2.
        one.setCurrentIndex(1);
        assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shuffledPlayFollowsTheShuffleOrderOverEveryTrack()
    {
        Playlist shuffled = playlist(Playlist.RepeatMode.OFF);
        shuffled.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        // shuffle builds the order as a permutation of the three indexes.
        shuffled.shuffle();
        assertEquals(3, shuffled.shuffleOrder.size());
        assertTrue(shuffled.shuffleOrder.containsAll(java.util.Arrays.asList(0, 1, 2)));

        // Starting at the order's first entry, each manual advance takes the next entry. From the
        // third entry, the last one, advance returns false because repeat is off.
        shuffled.setCurrentIndex(shuffled.shuffleOrder.get(0));
        assertTrue(shuffled.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(shuffled.shuffleOrder.get(1).intValue(), shuffled.getCurrentIndex());
        assertTrue(shuffled.advance(Playlist.AdvanceReason.MANUAL));
        assertFalse(shuffled.advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void playlistsMatchByIdAndIndexesAreValidOnlyWithinTheItems()
    {
        Playlist first = playlist(Playlist.RepeatMode.OFF);
        Playlist second = playlist(Playlist.RepeatMode.ALL_TRACKS);
        // Removing an item and changing the repeat mode still leave a match. A different id, or
        // null, does not match.
        second.items.remove(0);
        assertTrue(first.matches(second));
        assertFalse(first.matches(null));
        assertFalse(first.matches(new Playlist.PlaylistExpander("Other/playlist_0", "Other").build()));
        assertEquals("Screen", first.folder);

        // For three items the valid indexes are 0 to 2, and getItem past the end gives null
        // instead of throwing.
        assertFalse(first.isValidIndex(-1));
        assertFalse(first.isValidIndex(3));
        assertTrue(first.isValidIndex(2));
        assertNull(first.getItem(3));
    }

    @Test
    public void aRelativeAndAFullUriOfTheSameTrackAreTheSameItem()
    {
        AudioItem relative = new AudioItem("Audio/a.wav", "A", null, AudioItem.Type.ASSET);
        AudioItem full = new AudioItem("FILE:///android_asset/audio/A.WAV", "A", null, AudioItem.Type.ASSET);
        // A relative asset uri expands to a full one, and the comparison ignores case, so
        // Audio/a.wav matches the upper-case full form.
        assertTrue(AudioItem.getFullUri(relative.uri).equalsIgnoreCase(AudioItem.getFullUri(full.uri)));
        // A uri that already has a scheme passes through unchanged, and null gives an empty
        // string.
        assertEquals("http://host/a.wav", AudioItem.getFullUri("http://host/a.wav"));
        assertEquals("", AudioItem.getFullUri(null));
        // isSameItem compares uris without regard to case and ignores the title, and a null item
        // does not match.
        assertTrue(AudioItem.isSameItem(relative, new AudioItem("AUDIO/A.WAV", "other", null, AudioItem.Type.ASSET)));
        assertFalse(AudioItem.isSameItem(relative, null));
    }
}
