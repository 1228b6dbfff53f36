/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the track,
 * its asset folder and the sound type from extras, then calls setSound. Any IOException or
 * RuntimeException becomes the error result, so each non-null request ends in exactly one local
 * broadcast. setSound picks the public directory and media-store flag, copies the bytes that
 * openTrack supplies, registers the file and sets it as the default for the type.
 */
package com.torvevio.soudan.sonlikaer;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies it to the shared
 * folder for that kind of sound, adds it to the media store and sets it as the default. Broadcasts
 * RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.torvevio.soudan.sonlikaer.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent ends the request with no broadcast, unlike every other path.
        if (intent == null)
        {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "RINGTONE_SET";
        try
        {
            setSound(item, folder, type);
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            result = PREFIX + "ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException
    {
        String directory;
        String flag;
        // Any type other than notification or alarm is stored and flagged as a ringtone.
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // An existing directory is reused; mkdirs also creates missing parents.
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new IOException("Can't create " + dir);
        }
        // The file name is the uri's last path segment, e.g. a/b/Song.MP3 gives Song.MP3; a uri
        // without a slash is used whole. A file of that name already in the folder is overwritten.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        File file = new File(dir, name);
        try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }

        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(flag, true);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // insert returns null when the provider refuses the row, and there is then no uri to make
        // the default.
        if (uri == null)
        {
            throw new IOException("The media store did not take " + file);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * An asset from the playlist's folder, or the downloaded copy of a remote track, or else the
     * remote track from its address.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        // Assets are read from the APK, under folder when one is given: folder sounds and uri
        // bell.wav give sounds/bell.wav.
        if (item.isAsset())
        {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A finished download is preferred over the network.
        String path = AudioCacheService.getDownloadedPath(item.uri);
        if (path != null)
        {
            return new FileInputStream(path);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int code = connection.getResponseCode();
        // Any status other than 200 is an error, so an error page is never copied as a sound.
        if (code != HttpURLConnection.HTTP_OK)
        {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }
}
