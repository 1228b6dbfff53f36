/*
 * DeviceHost supplies the launched screen and a clock the test can move. Everything printed is
 * read back from the live view tree, so the output shows what binding and layout produced after
 * that second. Native graphics mode lets draw render real pixels into the bitmap. close runs in
 * finally, so a failed lookup still shuts the host down.
 */
package com.torvevio.soudan.sonlikaer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app's screen from its launcher intent on the device host, lets it play for
 * a second, prints what the screen shows and writes a screenshot to target/screen.png.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        DeviceHost host = new DeviceHost();
        try
        {
            Audio487121 screen = host.launch().get();
            host.advance(1000);

            System.out.println("Toolbar: " + screen.getSupportActionBar().getTitle());
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            // Only rows the RecyclerView has laid out are children, so tracks scrolled off the
            // screen are not printed.
            for (int i = 0; i < list.getChildCount(); i++)
            {
                System.out.println("Row " + i + ": " + texts(list.getChildAt(i)));
            }
            StringBuilder controls = new StringBuilder();
            // Only visible controls are named, by resource entry name, so the output shows play or
            // pause depending on the playback state.
            for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat})
            {
                if (screen.findViewById(id).getVisibility() == View.VISIBLE)
                {
                    controls.append(screen.getResources().getResourceEntryName(id)).append(' ');
                }
            }
            System.out.println("Controls: " + controls.toString().trim());
            System.out.println("Track: " + texts(screen.findViewById(R.id.track_title)) + "  "
                    + texts(screen.findViewById(R.id.time_current)) + " / " + texts(screen.findViewById(R.id.time_total)));

            View root = screen.getWindow().getDecorView();
            // Sized from the laid-out decor view; createBitmap throws if either dimension is zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png"))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screen.png");
        }
        finally
        {
            host.close();
        }
    }

    /**
     * A TextView gives its text, and a ViewGroup joins the non-empty texts of its visible
     * children, depth first, with a bar between them. Any other view gives an empty string. For a
     * row with a visible title and description and a hidden state, the result is title |
     * description.
     */
    private static String texts(View view)
    {
        if (view instanceof TextView)
        {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View child = ((ViewGroup) view).getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && texts(child).length() > 0)
            {
                text.append(text.length() > 0 ? " | " : "").append(texts(child));
            }
        }
        return text.toString();
    }
}
