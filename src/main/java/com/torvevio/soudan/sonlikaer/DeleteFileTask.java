/*
 * Deletes the given paths in the background and reports on the main thread whether every delete
 * succeeded.
 */
package com.torvevio.soudan.sonlikaer;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback on the main thread whether all went.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    interface Callback
    {
        void onFinished(boolean success);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            // Uses &= rather than stopping at a failure, so every path is still tried. With no
            // paths the result is true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onFinished(success);
    }
}
