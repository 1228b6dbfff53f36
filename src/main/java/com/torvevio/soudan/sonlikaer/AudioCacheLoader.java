/*
 * Takes the file name extra from the request, reads the file through AudioCacheMap.load, and
 * registers the result with AudioCacheService. The request intent is passed to reply along with
 * the outcome.
 */
package com.torvevio.soudan.sonlikaer;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file and registers its map with AudioCacheService under the file's name, then
 * broadcasts LOADED, or FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends CacheIntentService
{
    private static final String BROADCAST_PREFIX = "com.torvevio.soudan.sonlikaer.AudioCacheLoader.broadcast.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        try
        {
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            reply(BROADCAST_PREFIX + "LOADED", intent);
        }
        catch (FileNotFoundException e)
        {
            // A missing file gets its own reply, so a caller can tell "no cache saved yet" apart
            // from an unreadable one.
            reply(BROADCAST_PREFIX + "FILE_NOT_FOUND", intent);
        }
        catch (IOException | RuntimeException e)
        {
            // Runtime failures while loading also end in ERROR instead of escaping the handler.
            e.printStackTrace();
            reply(BROADCAST_PREFIX + "ERROR", intent);
        }
    }
}
