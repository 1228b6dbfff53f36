/*
 * Holds the cache's record of one track: whether and where a file was downloaded, its state and
 * progress, and the saved playback position.
 */
package com.torvevio.soudan.sonlikaer;

/**
 * What the audio cache knows of one track.
 */
public class CacheItem
{
    /**
     * The names are broadcast and saved in cache files, so they must not change.
     */
    public enum CacheState
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Every empty() call gets this same object, so a write to its package-visible fields would be
     * seen by all callers.
     */
    private static final CacheItem EMPTY = new CacheItem();

    boolean downloaded;
    // Name of the downloaded file in the cache directory
    String fileName;
    CacheState state = CacheState.NONE;
    // Download progress in percent
    int progress;
    // Where playback was last paused or stopped, in milliseconds
    int savedPosition;

    /**
     * Stands in for an item that is not known.
     */
    static CacheItem empty()
    {
        return EMPTY;
    }
}
