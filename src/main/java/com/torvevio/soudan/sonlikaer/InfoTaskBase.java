/*
 * Gives track info lookups an AsyncTask base and a listener for their four text fields.
 * MetadataTask opens the track through the subclass's setDataSource and reads the tags on the
 * worker thread. It always releases the retriever, then passes the result to the listener on the
 * main thread.
 */
package com.torvevio.soudan.sonlikaer;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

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
     * A lookup of the title, album, artist and year that a track's own metadata holds; all null
     * when they can't be read. Subclasses name the track.
     */
    abstract static class MetadataTask<Params> extends InfoTaskBase<Params, String[]>
    {
        private final Listener listener;

        MetadataTask(Listener listener)
        {
            this.listener = listener;
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

        @Override
        protected String[] doInBackground(Params... sources)
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                // Only the first parameter is read. If there is none, the index error is caught
                // like any other failure and four nulls are reported.
                setDataSource(retriever, sources[0]);
                return new String[] {
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
            }
            catch (IOException | RuntimeException e)
            {
                e.printStackTrace();
                // An array of four nulls keeps onPostExecute's indexing valid, whatever failed.
                return new String[4];
            }
            finally
            {
                try
                {
                    // Released in finally on both success and failure. A failure here is only
                    // logged, so it can't replace the result being returned.
                    retriever.release();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(String[] info)
        {
            listener.onTrackInfo(info[0], info[1], info[2], info[3]);
        }
    }
}
