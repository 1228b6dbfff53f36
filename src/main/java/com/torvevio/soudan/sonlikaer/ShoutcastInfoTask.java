/*
 * doInBackground fetches and parses the status page, and onPostExecute passes its result, possibly
 * null, to the listener.
 */
package com.torvevio.soudan.sonlikaer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its SHOUTcast status page and reports the figures, or null when
 * the page can't be had or read.
 */
public class ShoutcastInfoTask extends InfoTaskBase<String, ListenerStats>
{
    interface Listener
    {
        void onListenerStats(ListenerStats stats);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... uris)
    {
        HttpURLConnection connection = null;
        try
        {
            // Resolving the absolute path /7.html against the stream address keeps its scheme,
            // host and port but drops its path, so a stream at /live on port 8000 is asked for
            // /7.html on port 8000.
            connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers give the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return null;
            }
            StringBuilder page = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")))
            {
                String line;
                // Lines are joined without separators, and a cancel stops reading early; whatever
                // was read so far is still parsed.
                while ((line = reader.readLine()) != null && !isCancelled())
                {
                    page.append(line);
                }
            }
            return ListenerStats.parse(page.toString());
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            // Runs on every path, including the early null returns.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats)
    {
        listener.onListenerStats(stats);
    }
}
