/*
 * Keeps the current map of cached audio items, loads and saves that map through separate loader
 * and saver services, and starts downloads through a FileDownloader service. Commands come in as
 * intents in onStartCommand or as direct calls through the binder. Results come back as local
 * broadcasts to four inner receivers, which update item state and send AudioCache broadcasts
 * onward. A static map, keyed by cache file name, holds every registered cache map for the whole
 * process. One save and one load run at a time, and a load asked for during a save waits until the
 * save ends, while downloads keep a counted foreground notification.
 */
package com.torvevio.soudan.sonlikaer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  An application-wide service that manages the audio cache.
 *
 *  It manages the audio cache, ensuring save and load operations
 *  are in order and don't overlap. It also handles audio downloads
 *  and notifications.
 *
 */
public class AudioCacheService extends Service implements TrackInfoLoader
{
    /**
     * Name of the cache file whose map is current. Save and load commands without a name fall back
     * to it, downloads are tagged with it, and downloader results are compared against it to
     * decide whether they belong to this map.
     */
    String currentFileName = "";
    LocalBroadcastManager broadcastManager;

    /**
     * Created lazily by registerCache as a ConcurrentHashMap and never cleared by onDestroy, so
     * registered maps outlive a single service instance and can be reached through the static
     * getCache and getDownloadedPath.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the load in flight, or "" when none. It is set to "" once the loader receiver is
     * registered, and loader results are ignored unless their file name matches it.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight, or "" when none. startLoader queues any load while it is
     * non-empty, and saver results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * A load asked for while a save was running. The saver receiver starts it once that save ends,
     * whether it was saved, cancelled or failed.
     */
    private String pendingFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs of downloads that are started or reported as downloading and not yet finished. Every
     * removal sets the field back to null once the set is empty, so isPending checks for null
     * first.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of started downloads still holding the foreground notification. showForeground adds
     * one per download, and each finished, cancelled or failed pending item subtracts one. The
     * count is clamped at zero, and reaching zero saves a changed map and leaves the foreground
     * state.
     */
    private int foregroundCount;

    /**
     * Both values are in milliseconds from System.currentTimeMillis. lastChangeTime is stamped on
     * each item status change and lastSaveTime on a confirmed save, and hasChanged compares the
     * two.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Fixed capacity given to every AudioCacheMap this service creates.
     */
    static int getCacheCapacity() {  return 1024; }


    /* lifecycle */

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding hands out the service itself, so bound clients call its public methods, such as
        // download or getItem, directly on the main thread.
        return new ServiceBinder<AudioCacheService>(this);
    }


    /**
     * Prepares the notification channel and the current map, then registers the four receivers
     * that turn loader, saver, updater and downloader broadcasts into state changes. Each null
     * check keeps a receiver from being registered twice.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26). The id "audio_cache" must
        // match the one used by getNotificationBuilder, and the channel is kept quiet: low
        // importance, hidden on the lock screen, and no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    name,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map. A null or EMPTY map is replaced, and the
        // item listener is attached so that status changes stamp lastChangeTime and are broadcast.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);
        currentCache.statusListener = itemListener;

        // file downloads
        if (downloaderReceiver == null)
        {
            // Download lifecycle broadcasts from FileDownloader, all handled by
            // FileDownloaderReceiver.
            IntentFilter receiverFilter = new IntentFilter("com.torvevio.soudan.sonlikaer.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.torvevio.soudan.sonlikaer.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.torvevio.soudan.sonlikaer.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.torvevio.soudan.sonlikaer.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.torvevio.soudan.sonlikaer.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
        }

        // cache saving
        if (saverReceiver == null)
        {
            // Results of AudioCacheSaver, matched against savingFileName.
            IntentFilter receiverFilter = new IntentFilter("com.torvevio.soudan.sonlikaer.AudioCacheSaver.broadcast.SAVED");
            receiverFilter.addAction("com.torvevio.soudan.sonlikaer.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("com.torvevio.soudan.sonlikaer.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, receiverFilter);
                savingFileName = "";
            }
        }

        // cache loading
        if (loaderReceiver == null)
        {
            // Results of AudioCacheLoader, matched against loadingFileName unless they carry
            // MERGE_AND_DELETE.
            IntentFilter receiverFilter = new IntentFilter("com.torvevio.soudan.sonlikaer.AudioCacheLoader.broadcast.LOADED");
            receiverFilter.addAction("com.torvevio.soudan.sonlikaer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            receiverFilter.addAction("com.torvevio.soudan.sonlikaer.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("com.torvevio.soudan.sonlikaer.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, receiverFilter);
                loadingFileName = "";
            }
        }

        // Results of AudioCacheUpdater, which writes a finished download into a cache file other
        // than the current one. These results end the pending state for that URI.
        if (updaterReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter("com.torvevio.soudan.sonlikaer.AudioCacheUpdater.broadcast.SAVED");
            receiverFilter.addAction("com.torvevio.soudan.sonlikaer.AudioCacheUpdater.broadcast.CANCELLED");
            receiverFilter.addAction("com.torvevio.soudan.sonlikaer.AudioCacheUpdater.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, receiverFilter);
            }
        }
    }


    /**
     * Receivers are unregistered first, so no further broadcast can touch the map while it is
     * being released.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFileName is cleared before saveIfChanged, so a save still marked in flight
            // under the same name does not stop the final save below.
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Any change not yet saved is written under currentFileName. The saver's reply is not
        // heard, because its receiver is already gone.
        saveIfChanged();

        // The map may stay registered in cacheMaps after this service ends, so both listeners are
        // cut to stop it calling back into a destroyed service.
        if (currentCache != null)
        {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }


    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

    }


    /**
     * Dispatches on the intent action. The intent is read without a null check. START_NOT_STICKY
     * means the system does not recreate the service after killing its process until a new command
     * arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("com.torvevio.soudan.sonlikaer.AudioCache.action.START"))
            ; // currently no action needed

        else if (action.equals("com.torvevio.soudan.sonlikaer.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty name falls back to currentFileName. If both are empty, startSaver
            // does nothing.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            // With ONLY_IF_CHANGED set, the save is skipped when no status change has happened
            // since the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.torvevio.soudan.sonlikaer.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged())
                startSave(fileName);
        }

        else if (action.equals("com.torvevio.soudan.sonlikaer.AudioCache.action.LOAD_CACHE"))
        {
            // Same fallback as for saving, and startLoader ignores a name that is still empty.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0))
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            startLoader(fileName);
        }

        else
        if (action.equals("com.torvevio.soudan.sonlikaer.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }

        else if (action.equals("com.torvevio.soudan.sonlikaer.AudioCache.action.DOWNLOAD"))
        {
            // A null or empty URI makes download return false without doing anything.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.torvevio.soudan.sonlikaer.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torvevio.soudan.sonlikaer.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvevio.soudan.sonlikaer.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        }

        else if (action.equals("com.torvevio.soudan.sonlikaer.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(uri);
        }

        return START_NOT_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public boolean onUnbind(Intent intent)
    {
        return true; // always call onRebind
    }


    /**
     * Saves the current map under the given name. startSaver also registers the map under that
     * name.
     */
    final void startSave(String filename) { startSaver(filename, currentCache); }


    /**
     * These item setters pass straight to the current map. After onDestroy has cleared the map,
     * the calls are ignored.
     */
    public final void setItemProgress(String itemKey, int itemProgress) {
        if (currentCache != null)
            currentCache.setProgress(itemKey, itemProgress);
    }


    public final void setItemProgressStatus(String itemKey, int itemProgress, CacheItem.CacheState status) {
        if (currentCache != null)
            currentCache.setProgressAndStatus(itemKey, itemProgress, status);
    }


    public final void setItemStatus(String itemKey, CacheItem.CacheState status) {
        if (currentCache != null)
            currentCache.setStatus(itemKey, status);
    }


    /**
     * Sent both for downloads into the current map and for downloads that AudioCacheUpdater
     * recorded into another cache file.
     */
    final void broadcastDownloaded(String uri, String localFile)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, localFile);
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Makes the map registered under filename current. If none is registered, a new empty map
     * becomes current, is registered under that name, and a load of the file is started to fill
     * it. With strictFilename, the previous current map's entries are merged into the registered
     * map before the switch. Without it, the switch happens with no merge.
     */
    final void loadCache(String filename, boolean strictFilename)
    {
        AudioCacheMap cache = getCache(filename);
        if (cache == null)
        {
            currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);
            currentCache.statusListener = itemListener;

            registerCache(filename, currentCache);
            // kick off loading to see if we can find the file for us
            startLoader(filename);
        }
        else
        {
            // this cache already exists as global object
            cache.deleteListener = deleteListener;
            cache.statusListener = itemListener;

            if (strictFilename)
            {
                if (currentCache != null && cache != currentCache)
                    cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }

        currentFileName = filename;


    }


    /**
     * The set is created on first use. Adding a URI that is already pending has no effect, so a
     * DOWNLOADING broadcast after download() does not double it.
     */
    private void addPending(String uri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }


    /**
     * Returns false for a null URI or when nothing is pending.
     */
    final boolean isPending(String uri) { return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri)); }


    public final void setItemDownloaded(String itemKey, boolean value) {
        if (currentCache != null)
            currentCache.setDownloaded(itemKey, value);
    }


    /**
     * Used for both cancelled saves and cancelled loads, with the cache file name in
     * EXTRA_FILENAME.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Error with no file attached: EXTRA_FILE is empty and there is no message.
     */
    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * The delete paths pass the item URI as fileName, so EXTRA_FILE carries that URI.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcast.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Both times start at 0, so a new instance reports no change until some status changes.
     * Example: a save starts at 4000, an item changes at 5000, and SAVED then sets lastSaveTime to
     * 4000. Since 5000 > 4000, the change is still unsaved.
     */
    private boolean hasChanged() { return (lastChangeTime > lastSaveTime); }


    /**
     * Built once and reused. Progress updates call setContentText and setProgress on this same
     * builder, so values from the last update carry over to the next build.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;

    }


    /**
     * Every call uses the same notification id, so any number of downloads share one notification
     * while the counter tracks how many still need it.
     */
    private void showForeground(Notification notification)
    {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * Saves under currentFileName only when something changed. An empty current name is ignored by
     * startSaver.
     */
    private void saveIfChanged()
    {
        if (hasChanged())
        {
            startSave(currentFileName);
        }
    }


    /**
     * Handles AudioCacheUpdater results, where the key is the item URI. SAVED may fire the
     * autoplay intent and always reports the download as finished. All three results end the
     * pending state if the URI was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.torvevio.soudan.sonlikaer.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.torvevio.soudan.sonlikaer.extra.KEY");
                if (key == null || key.length() == 0)
                    return;
                String localFile = intent.getStringExtra("com.torvevio.soudan.sonlikaer.extra.PATH");

                // A cancelled PendingIntent only means its target is gone, so the exception is
                // swallowed.
                final boolean autoplay = intent.getBooleanExtra("com.torvevio.soudan.sonlikaer.extra.AUTOPLAY", false);
                if (autoplay)
                {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvevio.soudan.sonlikaer.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null)
                    {
                        try
                        {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        { }
                    }
                }

                // Only pending URIs take a count off foregroundCount, so results for downloads
                // this instance did not start cannot unbalance it. Example: two downloads give a
                // count of 2. The first SAVED brings it to 1 and the notification stays. The
                // second brings it to 0, which saves the map and removes the notification.
                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, localFile);
                    --foregroundCount;
                    // The map is saved before leaving the foreground state, and
                    // stopForeground(true) also removes the notification.
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else
                    broadcastDownloaded(key, localFile);

            }

            else
            if ("com.torvevio.soudan.sonlikaer.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.torvevio.soudan.sonlikaer.extra.KEY");
                if (key == null || key.length() == 0)
                    return;

                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            else if ("com.torvevio.soudan.sonlikaer.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.torvevio.soudan.sonlikaer.extra.KEY");
                if (key == null || key.length() == 0)
                    return;

                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    /**
     * Relays FileDownloader broadcasts as AudioCache broadcasts and keeps item state in the
     * current map. An item is handled when its download belongs to the current cache file or the
     * current map knows the URI. Other items are ignored, apart from forwarding finished
     * downloads and ending the pending ones that were cancelled or failed.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // download() tags each request with the current name in AUDIO_CACHE_FILENAME, so a
            // match means the download was started for the map that is still current. Two empty
            // names also match, for example when no cache file has been loaded yet.
            boolean forCurrentCache = false;
            String cacheKey = intent.getStringExtra("com.torvevio.soudan.sonlikaer.extra.AUDIO_CACHE_FILENAME");
            if (cacheKey != null && cacheKey.equals(currentFileName))
                forCurrentCache = true;
            if ("com.torvevio.soudan.sonlikaer.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // Only items of this cache, or URIs the current map already knows, are marked as
                // downloading and added to pending.
                if (key != null && key.length() > 0 && (forCurrentCache || currentCache.hasItem(key))) {
                    String localFile = intent.getStringExtra(EXTRA_TO_PATH);
                    // update item in cache map
                    currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    addPending(key);

                    Intent broadcast = new Intent();
                    broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
                    broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, localFile);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.torvevio.soudan.sonlikaer.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() == 0)
                    return;

                // A finished download updates the current map when it belongs there, even if it
                // was tagged with another cache file.
                if (forCurrentCache || currentCache.hasItem(key))
                {
                    String localFile = intent.getStringExtra(EXTRA_TO_PATH);
                    // update item in cache map
                    currentCache.setDownloaded(key, true);
                    currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                    final boolean autoplay = intent.getBooleanExtra("com.torvevio.soudan.sonlikaer.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvevio.soudan.sonlikaer.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // Read before the removal below, since removing the key would make isPending
                    // false. A download for the current cache counts as pending even if the set
                    // lacks it.
                    final boolean isPending = (forCurrentCache || isPending(key));
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(key, localFile);

                    if (isPending) {
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download tagged with another cache file is written into that file by
                // AudioCacheUpdater. The original extras are copied, then the file name, key and
                // path are set explicitly. If the current map also knows the URI, both branches
                // run.
                if (!forCurrentCache)
                {
                    // launch intent to save file into old cache
                    String uri = intent.getStringExtra(EXTRA_FROM_URI);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (cacheKey != null && !cacheKey.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty())
                    {
                        Intent updaterIntent = new Intent("com.torvevio.soudan.sonlikaer.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.torvevio.soudan.sonlikaer.extra.AUDIO_CACHE_FILENAME", cacheKey);
                        updaterIntent.putExtra("com.torvevio.soudan.sonlikaer.extra.KEY", uri);
                        updaterIntent.putExtra("com.torvevio.soudan.sonlikaer.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            else if ("com.torvevio.soudan.sonlikaer.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (forCurrentCache || currentCache.hasItem(key)))
                {
                    // Byte counts default to 0 when missing and are cast to int for the
                    // notification progress bar.
                    long byteProgress = intent.getLongExtra("com.torvevio.soudan.sonlikaer.extra.PROGRESS_BYTES", 0);
                    long byteTotal = intent.getLongExtra("com.torvevio.soudan.sonlikaer.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    String name = "";
                    if (path != null)
                    {
                        // file name without the directory part
                        name = path;
                        // Keeps only the last path part. For example, "/sdcard/audio/song.mp3"
                        // gives "song.mp3". A backslash is tried only when there is no slash, and
                        // a path with neither stays whole.
                        int i = path.lastIndexOf('/');
                        if (i < 0)
                            i = path.lastIndexOf('\\');
                        if (i >= 0)
                            name = path.substring(i + 1);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) byteTotal, (int) byteProgress, false)
                            .build();
                    // Uses the foreground notification id, so the progress replaces the shared
                    // download notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            else if ("com.torvevio.soudan.sonlikaer.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // Also handled when only the pending set knows the URI. The map status is set only
                // where the map owns the item, and the pending state is ended only where it was
                // pending.
                if (key != null && key.length() > 0 && (forCurrentCache || currentCache.hasItem(key) || isPending(key)))
                {
                    // update item in cache map
                    if (forCurrentCache || currentCache.hasItem(key))
                        currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);

                    if (forCurrentCache || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.torvevio.soudan.sonlikaer.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (forCurrentCache || currentCache.hasItem(key) || isPending(key)))
                {
                    // update item in cache map
                    if (forCurrentCache || currentCache.hasItem(key))
                        currentCache.setStatus(key, CacheItem.CacheState.ERROR);

                    // A non-empty message is passed on as it is. Otherwise the generic error with
                    // an empty file is sent.
                    String exceptionMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (exceptionMessage != null && exceptionMessage.length() > 0)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_ERROR_MESSAGE, exceptionMessage);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                        broadcastError();

                    if (forCurrentCache || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }


    /**
     * Results are matched by file name against savingFileName, and results for any other name are
     * dropped. Each accepted result clears savingFileName and starts a load that was waiting on
     * this save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.torvevio.soudan.sonlikaer.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null)
                {
                    if (fileName.equals(savingFileName))
                    {
                        // Only SAVED moves lastSaveTime, to the time the save was started, so
                        // changes made while it ran still count. After CANCELLED or ERROR,
                        // hasChanged stays true and the next saveIfChanged tries again.
                        lastSaveTime = intent.getLongExtra("com.torvevio.soudan.sonlikaer.extra.TIMESTAMP", 0);
                        Intent broadcast = new Intent();
                        broadcast.setAction(AudioCacheService.BROADCAST_SAVED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);

                        // Must be cleared before startLoader runs below. Otherwise startLoader
                        // would see a save in flight and queue the load again instead of starting
                        // it.
                        savingFileName = "";

                        if (pendingFileName != null && pendingFileName.length() > 0)
                        {
                            startLoader(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }

            else if ("com.torvevio.soudan.sonlikaer.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null)
                {
                    if (fileName.equals(savingFileName))
                    {
                        broadcastCancelled(fileName);

                        savingFileName = "";

                        if (pendingFileName != null && pendingFileName.length() > 0)
                        {
                            startLoader(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }

            else if ("com.torvevio.soudan.sonlikaer.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null)
                {
                    if (fileName.equals(savingFileName))
                    {
                        broadcastError();

                        savingFileName = "";

                        if (pendingFileName != null && pendingFileName.length() > 0)
                        {
                            startLoader(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }

        }

    }


    /**
     * Called by the map for file deletions it performs itself. Success sends DELETED. Failure
     * sends an error carrying the URI and a message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String uri, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(uri, path);
            else
                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Instance field initializers run in source order, so deleteListener is set before this map is
     * built. onCreate then attaches itemListener to it.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);


    final void broadcastDeleted(String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Each status change stamps lastChangeTime, which makes hasChanged true until a later
     * confirmed save. It then broadcasts STATUS_CHANGE with the state name and item key, and
     * forwards the change to outerListener if one is set.
     */
    private TrackInfoLoader.StatusListener itemListener = new TrackInfoLoader.StatusListener() {
        @Override
        public void onStatusChanged(String itemKey, CacheItem.CacheState value) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.torvevio.soudan.sonlikaer.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, value.name());
            broadcast.putExtra(EXTRA_FILE, itemKey);
            broadcastManager.sendBroadcast(broadcast);
            TrackInfoLoader.StatusListener outerListener = AudioCacheService.this.outerListener;
            if (outerListener != null)
                outerListener.onStatusChanged(itemKey, value);
        }
    };
    /**
     * Forwarded every item status change when non-null.
     */
    private TrackInfoLoader.StatusListener outerListener;


    /**
     * Handles loader results. A plain LOADED for the current name switches to the loaded map,
     * merging the current entries into it. MERGE_AND_DELETE folds another file's registered map
     * into the current one and retires that file. Other results only matter for the load in
     * flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.torvevio.soudan.sonlikaer.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0)
                {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.torvevio.soudan.sonlikaer.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        boolean merged = false;
                        // remove file-specific cache
                        if (fileName != null && fileName.length() > 0)
                        {
                            // MERGE_AND_DELETE for the current file itself, or for a name with no
                            // registered map, does nothing, and nothing is broadcast.
                            if (!fileName.equals(currentFileName))
                            {
                                AudioCacheMap cache = getCache(fileName);
                                if (cache != null)
                                {
                                    if (cache != null)
                                    {
                                        // this cache already exists as global object
                                        cache.deleteListener = deleteListener;
                                        cache.statusListener = itemListener;
                                        if (cache != currentCache)
                                        {
                                            if (currentCache != null)
                                            {
                                                // The merge runs into the older file's map, and that
                                                // map then becomes current.
                                                cache.mergeFrom(currentCache);
                                            }
                                            currentCache = cache;
                                        }
                                        currentCache = cache;
                                        // The merged map is registered under the current name, and
                                        // the older name is removed from cacheMaps below, so only
                                        // the current name points to it.
                                        registerCache(currentFileName, currentCache);
                                    }

                                    // delete cache file
                                    File cacheFile = AudioCacheService.this.getFileStreamPath(fileName);
                                    // The old cache file is deleted in the background by
                                    // DeleteFileTask, and the outcome is not used.
                                    final String path = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists())
                                    {
                                        DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback() {
                                            @Override
                                            public void onFinished(boolean result) {
                                                // the result is not needed here
                                            }
                                        });
                                        task.execute(new String[]{path});
                                    }

                                    // prevent this cache file from loading again
                                    markNotFound(AudioCacheService.this, fileName);

                                    // unregister cache
                                    if (fileName != null && fileName.length() > 0)
                                    {
                                        if (cacheMaps != null)
                                            cacheMaps.remove(fileName);
                                    }

                                    merged = true;
                                }

                            }
                        }
                        if (merged)
                        {
                            // Counts the merge as a change, so the merged map is saved by the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }

                    else if (fileName.equals(currentFileName))
                    {
                        // strictFilename is true, so the entries of the map current before the
                        // load are merged into the loaded map.
                        loadCache(fileName, true);
                        if (fileName.equals(pendingFileName))
                            pendingFileName = "";
                        // Marks the loaded and merged map as changed so it is written back later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }

            else if ("com.torvevio.soudan.sonlikaer.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in flight is reported as cancelled and cleared.
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            else if ("com.torvevio.soudan.sonlikaer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra("com.torvevio.soudan.sonlikaer.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    // A missing file under MERGE_AND_DELETE is only flagged so that it is not
                    // looked for again. A null name is ignored by markNotFound.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            else if ("com.torvevio.soudan.sonlikaer.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra("com.torvevio.soudan.sonlikaer.extra.MERGE_AND_DELETE", false);
                // Errors during a merge-and-delete load are dropped. Other errors are reported
                // only for the load in flight.
                if (!mergeAndDelete)
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Reads the "notfound_" flag for this name from the private "AudioCacheService" preferences.
     * An empty name gives false, and the name must not be null because its length is read.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean value = false;
        if (filename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
                value = preferences.getBoolean("notfound_" + filename, false);
        }
        return value;
    }


    /**
     * Sets the flag that isNotFound reads. apply() writes the preferences in the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Skipped for a null or empty name, a null map, or a name already being saved. Starting a save
     * under a different name replaces savingFileName, so the result of the earlier save is then
     * ignored. The start time is stored in TIMESTAMP, and the saver receiver reads TIMESTAMP from
     * SAVED into lastSaveTime.
     */
    private void startSaver(String filename, AudioCacheMap source)
    {
        if (filename != null && filename.length() > 0 && source != null)
        {
            if (!filename.equals(savingFileName))
            {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, source);
                saverIntent.putExtra(EXTRA_FILENAME, filename);
                saverIntent.putExtra("com.torvevio.soudan.sonlikaer.extra.TIMESTAMP", System.currentTimeMillis());
                savingFileName = filename;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }


    /**
     * Null or empty names are ignored, and a null map removes the name. The backing map is created
     * on the first registration.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null)
            {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }


    /**
     * Returns null for a null or empty name or for a name that is not registered.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps != null)
            {
                cache = cacheMaps.get(filename);
            }
        }
        return cache;
    }


    /**
     * Reports a finished load or merge with the cache file name.
     */
    final void broadcastLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * At most one load per file name at a time; a repeat while loadingFileName holds the same name
     * is dropped. While a save runs the load is queued in pendingFileName, which the saver's
     * receiver starts once the save ends. Starting a load for the queued pendingFileName clears
     * the queue.
     */
    final void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (savingFileName != null && savingFileName.length() > 0)
                pendingFileName = filename;
            else if (!filename.equals(loadingFileName))
            {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loadingFileName = filename;
                startService(loaderIntent);
                if (filename.equals(pendingFileName))
                    pendingFileName = "";
            }
        }
    }


    /**
     * Downloads with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(String uri)
    {
        boolean overwrite = false;
        boolean autoplay = false;
        PendingIntent pendingIntent = null;
        return download(uri, overwrite, autoplay, pendingIntent);
    }


    /**
     * Returns true when the URI is already pending, without starting a second download, and also
     * when a cached file already exists. Returns false with no map, no storage, or an empty URI.
     * Otherwise it enters the foreground, marks the item QUEUED, assigns it a file name and starts
     * FileDownloader with it.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
    {
        if (isPending(uri))
            return true;

        if (currentCache == null)
            return false;

        if (uri != null && uri.length() > 0)
        {
            // With overwrite set, this check is skipped, so a cached item is downloaded again.
            boolean requiresOverwrite = (!overwrite && currentCache.isCached(uri));

            if (requiresOverwrite)
            {
                String oldPath = currentCache.getPath(uri);
                File file = new File(oldPath);
                if (file.exists())
                {
                    // The existing file is reused: the item goes back to READY and
                    // ALREADY_IN_CACHE reports its path instead of a download.
                    currentCache.setStatus(uri, CacheItem.CacheState.READY);

                    broadcastAlreadyInCache(uri, oldPath);
                    return true;
                }
            }

            if (!AudioCachePrefs.isStorageAvailable())
                return false;

            // Adds one to foregroundCount. The receivers remove it when this download's result
            // arrives.
            showForeground(getNotificationBuilder().setContentText("").build());

            currentCache.setStatus(uri, CacheItem.CacheState.QUEUED);

            // mkdirs returns false when the directory already exists, which is why its result is
            // not checked.
            File dir = new File(currentCache.getDirectory());
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();

            // The name derived by the map is stored on the item, so getPath below and later
            // lookups point to the download target.
            String filename = currentCache.makeFileName(uri);
            currentCache.setFileName(uri, filename);

            Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra(EXTRA_FROM_URI, uri);
            downloaderIntent.putExtra(EXTRA_TO_PATH, currentCache.getPath(uri));
            downloaderIntent.putExtra("com.torvevio.soudan.sonlikaer.extra.ACCEPT_HEADER", "audio/*");
            downloaderIntent.putExtra("com.torvevio.soudan.sonlikaer.extra.AUTOPLAY", autoplay);
            // This tag lets results find their way after the current file changes. A match updates
            // this map, and a mismatch goes through AudioCacheUpdater.
            downloaderIntent.putExtra("com.torvevio.soudan.sonlikaer.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloaderIntent.putExtra("com.torvevio.soudan.sonlikaer.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null)
                downloaderIntent.putExtra("com.torvevio.soudan.sonlikaer.extra.AUTOPLAY_INTENT", pendingIntent);
            downloaderIntent.putExtra("com.torvevio.soudan.sonlikaer.extra.OVERWRITE", false);
            final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.torvevio.soudan.sonlikaer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(downloaderIntent);

            addPending(uri);
            return true;
        }
        return false;
    }


    /**
     * Returns true when the item is cached, even if its path is empty. Returns false with no map,
     * no storage, an empty URI or an uncached item. An existing file is deleted in the background.
     * If the file is missing, the item state is reset at once.
     */
    public final boolean deleteCachedFile(final String uri)
    {
        if (currentCache != null && uri != null && uri.length() > 0)
        {
            if (!AudioCachePrefs.isStorageAvailable())
                return false;

            if (currentCache.isCached(uri))
            {
                final String path = currentCache.getPath(uri);
                if (path != null && path.length() > 0)
                {
                    File file = new File(path);
                    if (file.exists())
                    {
                        // The map that lists the file; onDestroy may clear currentCache before
                        // the delete ends.
                        final AudioCacheMap cache = currentCache;
                        DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.Callback() {
                            @Override
                            public void onFinished(boolean success) {
                                // On success the item is marked not downloaded and READY, then
                                // DELETED is sent. On failure an error message naming the path is
                                // sent.
                                if (success)
                                {
                                    cache.setDownloaded(uri, false);
                                    cache.setStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                }
                                else
                                    broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        deleteFileTask.execute(new String[]{ path });
                    }
                    else
                    {
                        // With no file on disk, there is nothing to delete, so only the item state
                        // is reset.
                        currentCache.setDownloaded(uri, false);
                        currentCache.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Sent by download when a cached file for the URI already exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * These getters fall back to "", false or CacheItem.empty() when onDestroy has cleared the
     * current map.
     */
    public final String getCacheDirectory()
    {
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }


    public final CacheItem getItem(String uri) {
        return (currentCache != null) ? currentCache.getItem(uri) : CacheItem.empty();
    }


    public final boolean hasItem(String uri) {
        return (currentCache != null) && currentCache.hasItem(uri);
    }


    public final boolean isCached(String uri) {
        return (currentCache != null) && currentCache.isCached(uri);
    }


    public final String getItemPath(String uri) {
        return (currentCache != null) ? currentCache.getPath(uri) : "";
    }


    public final String getTempPath(String uri) {
        return (currentCache != null) ? currentCache.getTempPath(uri) : "";
    }


    /**
     * The position where playback of the item is to resume, in milliseconds.
     */
    public final void setSavedPosition(String itemKey, int position) {
        // Ignored when there is no current map.
        if (currentCache != null)
            currentCache.setSavedPosition(itemKey, position);
    }


    /**
     * The downloaded copy of uri that a cache loaded in this process lists, or null when there is
     * none on disk.
     */
    static String getDownloadedPath(String uri)
    {
        // Goes through every registered map, not only the current one, and returns the first whose
        // file exists. Maps of a ConcurrentHashMap have no defined order, so when several have the
        // file, which path comes back is not fixed.
        if (cacheMaps != null && uri != null)
        {
            for (AudioCacheMap cache : cacheMaps.values())
            {
                if (cache.isCached(uri) && new File(cache.getPath(uri)).exists())
                    return cache.getPath(uri);
            }
        }
        return null;
    }



    /* constants */

    public static final String
            BROADCAST_ALREADY_IN_CACHE =    "com.torvevio.soudan.sonlikaer.AudioCache.broadcast.ALREADY_IN_CACHE",
            BROADCAST_LOADED =              "com.torvevio.soudan.sonlikaer.AudioCache.broadcast.LOADED",
            BROADCAST_SAVED =               "com.torvevio.soudan.sonlikaer.AudioCache.broadcast.SAVED",
            BROADCAST_DOWNLOADED =          "com.torvevio.soudan.sonlikaer.AudioCache.broadcast.DOWNLOADED",
            BROADCAST_DOWNLOADING =         "com.torvevio.soudan.sonlikaer.AudioCache.broadcast.DOWNLOADING",
            BROADCAST_CANCELLED =           "com.torvevio.soudan.sonlikaer.AudioCache.broadcast.CANCELLED",
            BROADCAST_ERROR =               "com.torvevio.soudan.sonlikaer.AudioCache.broadcast.ERROR",
            BROADCAST_DELETED =             "com.torvevio.soudan.sonlikaer.AudioCache.broadcast.DELETED";

    /**
     * Extra keys shared by incoming commands, outgoing broadcasts and the intents sent to the
     * loader, saver and downloader services.
     */
    public static final String
            EXTRA_FROM_URI =        "com.torvevio.soudan.sonlikaer.extra.FROM_URI",
            EXTRA_TO_PATH =         "com.torvevio.soudan.sonlikaer.extra.TO_PATH",
            EXTRA_FILENAME =        "com.torvevio.soudan.sonlikaer.extra.FILENAME",
            EXTRA_FILE =            "com.torvevio.soudan.sonlikaer.extra.FILE",
            EXTRA_STATUS =          "com.torvevio.soudan.sonlikaer.extra.STATUS",
            EXTRA_ERROR_MESSAGE =   "com.torvevio.soudan.sonlikaer.extra.ERROR_MESSAGE"
    ;
}
