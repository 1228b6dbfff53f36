/*
 * Formats track times as minutes and seconds without an hour field: 3723000 ms gives 62:03.
 */
package com.torvevio.soudan.sonlikaer;

public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * Milliseconds as m:ss, e.g. 61500 gives "1:01". Negative times show as "0:00".
     */
    static String format(int millis)
    {
        int seconds = Math.max(millis, 0) / 1000;
        int minutes = seconds / 60;
        seconds %= 60;
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
