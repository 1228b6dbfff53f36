/*
 * Looks up the live map that AudioCacheService holds for the requested file name and hands it to
 * AudioCacheMap.save, which writes through a temporary file. The outcome is passed to reply
 * together with the request.
 */
package com.torvevio.soudan.sonlikaer;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that file, then
 * broadcasts SAVED, or CANCELLED when no map is registered, or ERROR.
 */
public class AudioCacheSaver extends CacheIntentService
{
    private static final String BROADCAST_PREFIX = "com.torvevio.soudan.sonlikaer.AudioCacheSaver.broadcast.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // With nothing registered there is nothing to write, and the file on disk is left as it
        // was.
        if (cache == null)
        {
            reply(BROADCAST_PREFIX + "CANCELLED", intent);
            return;
        }
        try
        {
            cache.save(this, fileName);
            reply(BROADCAST_PREFIX + "SAVED", intent);
        }
        catch (IOException e)
        {
            // A failed save leaves the old file in place, since save replaces it only at its final
            // rename.
            e.printStackTrace();
            reply(BROADCAST_PREFIX + "ERROR", intent);
        }
    }
}
