/*
 * Parses a SHOUTcast status page into listener counts, status, bitrate and current song. empty()
 * gives one shared instance for when there are no figures.
 */
package com.torvevio.soudan.sonlikaer;

import java.util.Locale;

/**
 * A live stream's figures from its SHOUTcast status page (/7.html), whose body reads
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,current song".
 */
public class ListenerStats
{
    private static final ListenerStats EMPTY = new ListenerStats();

    int currentListeners;
    // Non-zero while the stream is online
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String currentSong = "";

    /**
     * One shared instance, which stands for no figures.
     */
    static ListenerStats empty()
    {
        return EMPTY;
    }

    String getCurrentSong()
    {
        return currentSong;
    }

    /**
     * Null when page is not a status page. The song may contain commas.
     */
    static ListenerStats parse(String page)
    {
        String body = page;
        String lower = page.toLowerCase(Locale.US);
        // Searches the lower-cased copy so that <BODY> also matches. Without a body tag the whole
        // page is parsed, and a missing closing tag takes the rest of the page.
        int start = lower.indexOf("<body>");
        if (start >= 0)
        {
            int end = lower.indexOf("</body>", start);
            body = page.substring(start + 6, end >= 0 ? end : page.length());
        }
        // A limit of 7 keeps commas inside the song: "3,1,10,100,5,128,Band, Live" gives the song
        // "Band, Live". With exactly six fields the song is left empty.
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 6)
        {
            return null;
        }
        try
        {
            ListenerStats stats = new ListenerStats();
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            stats.currentSong = fields.length > 6 ? fields[6].trim() : "";
            return stats;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
