package com.torvevio.soudan.sonlikaer;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info lookups, which run off the main thread and report on it.
 */
public abstract class InfoTaskBase<Params, Result> extends AsyncTask<Params, Void, Result>
{
    interface Listener
    {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Title, album, artist and year that the retriever reads from the track it was set to; all
     * null when it can't read them. The retriever is released.
     */
    static String[] readTrackInfo(MediaMetadataRetriever retriever)
    {
        try
        {
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        }
        catch (RuntimeException e)
        {
            return new String[4];
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
