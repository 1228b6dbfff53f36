/*
 * Gives the cache's fixed preference: auto-download always answers true, so queued tracks are
 * always fetched again.
 */
package com.torvevio.soudan.sonlikaer;

public final class CachePrefs
{
    private CachePrefs()
    {
    }

    /**
     * Playlist caching is on in this app: tracks left queued, for instance by a download that an
     * earlier run did not finish, are downloaded again.
     */
    static boolean isAutoDownloadEnabled()
    {
        return true;
    }
}
