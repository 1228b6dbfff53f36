/*
 * Points to the downloads directory on shared external storage and tells whether that storage is
 * mounted for writing.
 */
package com.torvevio.soudan.sonlikaer;

import android.os.Environment;

import java.io.File;

public final class AudioCachePrefs
{
    private AudioCachePrefs()
    {
    }

    /**
     * Downloads are kept on the external storage, so they can be written only while it is mounted
     * read-write.
     */
    static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static File getCacheDirectory()
    {
        // A fixed path under the external storage root; nothing here creates it.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.torvevio.soudan.sonlikaer/files/audio_cache");
    }
}
