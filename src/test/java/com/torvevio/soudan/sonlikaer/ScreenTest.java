/*
 * Checks a first launch of the screen: the toolbar title reads Audio, and the track controls, seek
 * bar and title are visible, with pause shown in place of play.
 */
package com.torvevio.soudan.sonlikaer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    private DeviceHost host;

    @Before
    public void setUp() throws Exception
    {
        // Each test gets its own host, which is closed after it.
        host = new DeviceHost();
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void opensFromTheLauncherWithItsToolbarAndControls()
    {
        Audio487121 screen = host.launch().get();

        assertEquals("Audio", screen.getSupportActionBar().getTitle());
        // Every control listed here must be visible straight after launch.
        for (int id : new int[] {R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar, R.id.track_title})
        {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        // The first track plays on a fresh launch, so pause stands in for play.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(screen.findViewById(R.id.music_controls) instanceof android.widget.LinearLayout);
    }
}
