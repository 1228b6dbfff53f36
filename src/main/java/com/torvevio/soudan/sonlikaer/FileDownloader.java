/*
 * Downloads one HTTP resource per request on the IntentService worker, streaming it into a
 * temporary file that is renamed onto the target path only when complete. onStartCommand runs on
 * the main thread and records cancel times in a concurrent map, and the worker polls that map
 * between reads through isCancelled. When cancel intents later reach onHandleIntent they are
 * ignored. A target that already exists is reported as downloaded unless OVERWRITE is set.
 */
package com.torvevio.soudan.sonlikaer;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files over HTTP, one at a time, each through a temporary file. Every request is
 * answered by DOWNLOADING and PROGRESS broadcasts, then exactly one of DOWNLOADED, CANCELLED or
 * ERROR, each with the request's extras. The CANCEL action stops the running or queued downloads of
 * a uri that were requested before it.
 */
public class FileDownloader extends CacheIntentService
{
    private static final String ACTION_CANCEL = "com.torvevio.soudan.sonlikaer.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.torvevio.soudan.sonlikaer.FileDownloader.broadcast.";
    private static final int TIMEOUT_MILLIS = 30000;
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    // Time of the latest cancel of each uri
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader", false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, so a cancel reaches the download that the worker is running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (uri != null)
            {
                // Without a TIMESTAMP the cancel is stamped with the current time, so it covers
                // every request for that uri stamped up to this moment.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long requestTime)
    {
        // A request is cancelled when it was stamped no later than the latest cancel for its uri.
        // For example, a request at 1000 with a cancel at 1500 is cancelled, but a new request at
        // 2000 is not. A request without a TIMESTAMP reads as 0, so any cancel of its uri stops
        // it.
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && requestTime <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String path = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        long requestTime = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
        if (isCancelled(uri, requestTime))
        {
            reply(BROADCAST_PREFIX + "CANCELLED", intent);
            return;
        }

        File file = new File(path);
        // An existing file counts as done without opening a connection. OVERWRITE forces a fresh
        // download into the temporary file.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false))
        {
            reply(BROADCAST_PREFIX + "DOWNLOADED", intent);
            return;
        }

        reply(BROADCAST_PREFIX + "DOWNLOADING", intent);
        File temp = new File(AudioCacheMap.getTempPathOf(path));
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an IOException, which the catch below turns into
            // an ERROR reply.
            if (code != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (mimeType != null && unacceptable != null)
            {
                // Parameters are cut off and the type is lower-cased before the lookup, so
                // "Audio/X-MPEGURL; charset=utf-8" is checked as "audio/x-mpegurl".
                String type = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(type))
                {
                    throw new IOException("Unacceptable content type " + type + " for " + uri);
                }
            }

            File dir = temp.getParentFile();
            if (dir != null)
            {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            // getContentLength gives -1 when the length is unknown. In that case done never equals
            // total, and progress is reported only on the time interval.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
            {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    // Checked after each read, so a cancel takes effect at the next chunk and the
                    // bytes just read are dropped.
                    if (isCancelled(uri, requestTime))
                    {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports. After that,
                    // reports come at most every 500 ms, plus one when the last byte of a known
                    // length arrives.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS || done == total)
                    {
                        lastProgress = now;
                        // Copies the request so the added byte counts stay out of later replies
                        // that use intent.
                        Intent progress = new Intent(intent);
                        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                        reply(BROADCAST_PREFIX + "PROGRESS", progress);
                    }
                }
            }
            // Checked again after the streams close, so a cancel during the last read still
            // discards the partial temporary file.
            if (isCancelled(uri, requestTime))
            {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
                reply(BROADCAST_PREFIX + "CANCELLED", intent);
                return;
            }
            // The rename means path holds a file only once all of its bytes were written.
            if (!temp.renameTo(file))
            {
                throw new IOException("Can't write " + path);
            }
            reply(BROADCAST_PREFIX + "DOWNLOADED", intent);
        }
        catch (IOException | RuntimeException e)
        {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            // The temporary file has just been removed. ERROR_MESSAGE carries the exception's
            // message, which may be null.
            Intent error = new Intent(intent);
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
            reply(BROADCAST_PREFIX + "ERROR", error);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
