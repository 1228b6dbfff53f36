/*
 * Lets playlist rows and other parts query the audio cache by track uri and store a playback
 * position; StatusListener receives state changes keyed by itemKey.
 */
package com.torvevio.soudan.sonlikaer;

/**
 * What the app's parts ask of the audio cache about its tracks.
 */
public interface TrackInfoLoader
{
    interface StatusListener
    {
        void onStatusChanged(String itemKey, CacheItem.CacheState value);
    }

    /**
     * CacheItem.empty() for a track the cache does not know.
     */
    CacheItem getItem(String uri);

    boolean isCached(String uri);

    String getItemPath(String uri);

    void setSavedPosition(String uri, int position);
}
