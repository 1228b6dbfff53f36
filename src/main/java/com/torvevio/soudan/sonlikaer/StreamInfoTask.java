package com.torvevio.soudan.sonlikaer;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote track from its address.
 */
public class StreamInfoTask extends InfoTaskBase<String, String[]>
{
    private final Listener listener;

    public StreamInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
        }
        return readTrackInfo(retriever);
    }

    @Override
    protected void onPostExecute(String[] info)
    {
        listener.onTrackInfo(info[0], info[1], info[2], info[3]);
    }
}
