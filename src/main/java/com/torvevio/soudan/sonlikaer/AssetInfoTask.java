/*
 * Passes a MediaMetadataRetriever the byte range that an asset occupies inside the app's package,
 * for the shared metadata task to read.
 */
package com.torvevio.soudan.sonlikaer;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a track in the app's assets.
 */
public class AssetInfoTask extends InfoTaskBase.MetadataTask<AssetFileDescriptor>
{
    public AssetInfoTask(Listener listener)
    {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) throws IOException
    {
        try
        {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        }
        finally
        {
            // Closed in finally, so the descriptor is released even when setDataSource throws.
            descriptor.close();
        }
    }
}
