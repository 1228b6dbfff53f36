/*
 * Handles only the set-downloaded action. It marks one track's download as complete in the named
 * cache file, writes the file back, and replies with the outcome. The extras carry the cache file
 * name, the track key and the path of the downloaded file.
 */
package com.torvevio.soudan.sonlikaer;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file other than the current one and saves that file, then
 * broadcasts SAVED, or ERROR.
 */
public class AudioCacheUpdater extends CacheIntentService
{
    private static final String ACTION_SET_DOWNLOADED = "com.torvevio.soudan.sonlikaer.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.torvevio.soudan.sonlikaer.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents with any other action are dropped without a reply.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
        {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        try
        {
            // The file's map while it is loaded, else the file itself, else a new one.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null)
            {
                try
                {
                    cache = AudioCacheMap.load(this, fileName);
                }
                catch (FileNotFoundException e)
                {
                    // A file that doesn't exist yet starts as an empty map, so the first finished
                    // download creates it on save.
                    cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            // Only the last path segment is stored, because AudioCacheMap rebuilds full paths from
            // its own directory.
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            // When the live map is used, this transition reaches its statusListener if one is set.
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, fileName);
            reply(BROADCAST_PREFIX + "SAVED", intent);
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            reply(BROADCAST_PREFIX + "ERROR", intent);
        }
    }
}
