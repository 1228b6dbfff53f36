package com.torvevio.soudan.sonlikaer;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a track in the app's assets.
 */
public class AssetInfoTask extends InfoTaskBase<AssetFileDescriptor, String[]>
{
    private final Listener listener;

    public AssetInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors)
    {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
        }
        try
        {
            return readTrackInfo(retriever);
        }
        finally
        {
            try
            {
                descriptor.close();
            }
            catch (IOException e)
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
