/*
 * Only chooses the data source: the track's address plus an empty request-header map, so no extra
 * headers are sent.
 */
package com.torvevio.soudan.sonlikaer;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote track from its address.
 */
public class StreamInfoTask extends InfoTaskBase.MetadataTask<String>
{
    public StreamInfoTask(Listener listener)
    {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri)
    {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
