/*
 * Runs Audio487121 under Robolectric with a fresh DeviceHost for each test, launched in setUp and
 * closed in tearDown, and checks the track info dialog. Each test opens one playlist track's
 * context menu, picks the item that findItem gives for 6 and reads the newest dialog. Track 0 is
 * read from the app's assets, track 2 from a remote file and track 3 from a live stream whose
 * status page the stub host serves.
 */
package com.torvevio.soudan.sonlikaer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private DeviceHost host;
    private ActivityController<Audio487121> controller;

    @Before
    public void setUp() throws Exception
    {
        host = new DeviceHost();
        controller = host.launch();
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    /**
     * The host is settled before the dialog is read because, until then, the newest dialog is
     * still the running lookup's ProgressDialog, as the cancel test shows.
     */
    private Dialog showTrackInfo(int track)
    {
        Audio487121 screen = controller.get();
        screen.onContextItemSelected(DeviceHost.findItem(host.openTrackMenu(screen, track), 6));
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String section(Dialog dialog, int id)
    {
        TextView text = (TextView) dialog.findViewById(id);
        // Null stands for a hidden view, GONE or INVISIBLE, so assertNull on a section means it is
        // not shown, not that its text is empty.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void anAssetsInfoComesFromItsFileAndOutlivesARotation()
    {
        Dialog dialog = showTrackInfo(0);

        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        assertEquals("Welcome", section(dialog, R.id.title_text));
        assertEquals("Sonlikaer Voices", section(dialog, R.id.artist_text));
        assertEquals("Greetings", section(dialog, R.id.album_text));
        assertEquals("2026", section(dialog, R.id.year_text));
        // An asset has no stream figures, so both the figures and their heading are hidden.
        assertNull(section(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("A short greeting shipped with the app.", section(dialog, R.id.description_text));

        // recreate builds a new activity instance, so the newest dialog afterwards must be one
        // that the new instance shows again, with the same artist.
        controller.recreate();
        host.settle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Sonlikaer Voices", section(restored, R.id.artist_text));
    }

    @Test
    public void aRemoteFilesInfoComesFromItsAddressAfterAnAssetsInfo()
    {
        ((AlertDialog) showTrackInfo(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();

        // The asset's dialog was closed with its positive button above, so this lookup runs after
        // an earlier info dialog has been shown.
        Dialog dialog = showTrackInfo(2);

        assertTrue(dialog.isShowing());
        // No ProgressDialog may still be showing once the remote info appears.
        for (Dialog shown : ShadowDialog.getShownDialogs())
        {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }

        assertEquals("Remote song", section(dialog, R.id.title_text));
        assertEquals("The Host Band", section(dialog, R.id.artist_text));
        assertEquals("2025", section(dialog, R.id.year_text));
    }

    @Test
    public void aLiveStreamShowsItsServersListenerFigures() throws Exception
    {
        // The open connection keeps one listener on the stub's stream. The stub counts a listener
        // before sending any header, so once a byte has been read the count is 1, and it stays 1
        // until the try block closes the stream.
        try (InputStream listener = new URL("http://localhost:8487/live").openStream())
        {
            assertTrue(listener.read() >= 0);

            Dialog dialog = showTrackInfo(3);

            String sep = System.getProperty("line.separator");
            // The playlist title and the status page's song are joined by an empty line in the
            // platform's separator.
            assertEquals("Live radio" + sep + sep + "The Host Band - Served Live", section(dialog, R.id.title_text));
            // Expected figures: 1 listener and 1 unique address from the connection above, a peak
            // of 1, and the stub's fixed maximum of 32 and 128 kbps.
            assertEquals("Stream is online" + sep + "Listeners: 1 (1 unique)" + sep + "Peak listeners: 1" + sep
                    + "Maximum listeners: 32" + sep + "Bitrate: 128 kbps", section(dialog, R.id.shoutcast_text));
            assertNull(section(dialog, R.id.artist_text));
        }
    }

    @Test
    public void aStreamWithoutStatusPageGetsEmptyFiguresAndIsNotAskedAgain()
    {
        host.remoteHost.setStatusPageUp(false);
        Dialog dialog = showTrackInfo(3);
        assertEquals("Live radio", section(dialog, R.id.title_text));
        assertNull(section(dialog, R.id.shoutcast_text));
        // lastBadHtml holds the stream address itself, not the status page's path.
        assertEquals("http://localhost:8487/live", controller.get().lastBadHtml);
        dialog.dismiss();

        // Marked bad, the address is not asked again: the page's figures don't show.
        host.remoteHost.setStatusPageUp(true);
        dialog = showTrackInfo(3);
        assertNull(section(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup()
    {
        Audio487121 screen = controller.get();
        // There is no settle here, so the lookup is still running and the newest dialog is its
        // ProgressDialog.
        screen.onContextItemSelected(DeviceHost.findItem(host.openTrackMenu(screen, 3), 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);

        progress.cancel();
        host.settle();

        // After the cancel no info dialog has replaced the progress one, the showing flag is
        // cleared and the task reference is dropped.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(screen.showingTrackInfo);
        assertNull(screen.infoTask);
    }

    @Test
    public void theStatusPageIsReadWithCommasInTheSongAndRefusedOtherwise()
    {
        // Figures are read in the order current, status, peak, maximum, unique, bitrate.
        // Everything after the sixth comma is the song, commas included, and the markup around the
        // body text is skipped.
        ListenerStats stats = ListenerStats.parse("<HTML><meta http-equiv=\"Pragma\"></head><BODY>3,1,9,100,2,64,Artist, Band - Song</body></html>");
        assertEquals(3, stats.currentListeners);
        assertEquals(1, stats.status);
        assertEquals(9, stats.peakListeners);
        assertEquals(100, stats.maxListeners);
        assertEquals(2, stats.uniqueListeners);
        assertEquals(64, stats.bitrate);
        assertEquals("Artist, Band - Song", stats.getCurrentSong());

        // Bare figures with no markup and no song still parse, giving an empty song.
        assertEquals("", ListenerStats.parse("0,0,0,10,0,128").getCurrentSong());
        // Text without figures, or with a figure that is not a number, gives null instead of
        // stats.
        assertNull(ListenerStats.parse("<html><body>Not found</body></html>"));
        assertNull(ListenerStats.parse("<html><body>1,1,x,10,1,128,Song</body></html>"));
        assertSame(ListenerStats.empty(), ListenerStats.empty());
    }
}
