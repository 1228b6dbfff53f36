/*
 * Keeps per-track records (file name, download flag, progress, state, saved playback position) in
 * an access-ordered LinkedHashMap, with every access locked on that map. Setters create records
 * through obtain; an insert past capacity evicts the least recently touched record and deletes its
 * download. setProgressAndStatus reports state transitions to statusListener after releasing the
 * lock. load and save convert the whole map to and from a versioned binary file in app-private
 * storage.
 */
package com.torvevio.soudan.sonlikaer;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's tracks by uri, least recently used first. Past its capacity it drops the
 * oldest track and deletes that track's download, telling deleteListener. Every state change is
 * told to statusListener. Safe to use from several threads.
 */
public class AudioCacheMap
{
    interface DeleteListener
    {
        void onDeleted(String uri, String path, boolean deleted);
    }

    /**
     * With capacity 0, each record is evicted by the same put that adds it, so this map stays
     * empty and getItem always returns CacheItem.empty().
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Written at the start of a cache file; a file without it is not read.
    private static final int FILE_VERSION = 0x41430001;

    /**
     * Volatile, so a listener set on one thread is seen by threads that read it outside the lock.
     */
    volatile TrackInfoLoader.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The third argument, true, orders entries by access: get moves a key to the young end
        // just as put does.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Runs after each put. Example: with capacity 2 and keys a then b, putting c makes
                // the size 3, so a is removed.
                if (size() <= AudioCacheMap.this.capacity)
                {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.downloaded && item.fileName != null)
                {
                    String path = getDirectory() + "/" + item.fileName;
                    // deleted is false when the file was already gone or couldn't be removed; the
                    // record is dropped either way.
                    boolean deleted = new File(path).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null)
                    {
                        listener.onDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem obtain(String key)
    {
        // Callers hold the items lock. Even a plain get counts as use, and a new key can evict
        // another record.
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Adds the track when it is not known yet.
     */
    void setStatus(String key, CacheItem.CacheState state)
    {
        setProgressAndStatus(key, -1, state);
    }

    void setProgress(String key, int progress)
    {
        synchronized (items)
        {
            obtain(key).progress = progress;
        }
    }

    /**
     * A negative progress leaves the progress as it is.
     */
    void setProgressAndStatus(String key, int progress, CacheItem.CacheState state)
    {
        boolean changed;
        synchronized (items)
        {
            CacheItem item = obtain(key);
            if (progress >= 0)
            {
                item.progress = progress;
            }
            // Setting the same state again is not reported; only transitions are.
            changed = item.state != state;
            item.state = state;
        }
        // The listener is called after the lock is released, so it may call back into this map.
        TrackInfoLoader.StatusListener listener = statusListener;
        if (changed && listener != null)
        {
            listener.onStatusChanged(key, state);
        }
    }

    void setDownloaded(String key, boolean downloaded)
    {
        synchronized (items)
        {
            obtain(key).downloaded = downloaded;
        }
    }

    void setFileName(String key, String fileName)
    {
        synchronized (items)
        {
            obtain(key).fileName = fileName;
        }
    }

    void setSavedPosition(String key, int position)
    {
        synchronized (items)
        {
            obtain(key).savedPosition = position;
        }
    }

    boolean hasItem(String key)
    {
        synchronized (items)
        {
            return items.containsKey(key);
        }
    }

    /**
     * Listed as downloaded; the file itself may be gone.
     */
    boolean isCached(String key)
    {
        synchronized (items)
        {
            CacheItem item = items.get(key);
            return item != null && item.downloaded;
        }
    }

    CacheItem getItem(String key)
    {
        synchronized (items)
        {
            CacheItem item = items.get(key);
            // Never null. The get also refreshes the key's place in the eviction order.
            return item != null ? item : CacheItem.empty();
        }
    }

    CacheItem.CacheState getState(String key)
    {
        return getItem(key).state;
    }

    String getDirectory()
    {
        return AudioCachePrefs.getCacheDirectory().getPath();
    }

    /**
     * Where the track's download is kept: the directory and the track's file name, or the name
     * makeFileName gives when none is stored.
     */
    String getPath(String uri)
    {
        String fileName = getItem(uri).fileName;
        return getDirectory() + "/" + (fileName != null ? fileName : makeFileName(uri));
    }

    /**
     * Where a download goes until it is complete.
     */
    String getTempPath(String uri)
    {
        return getTempPathOf(getPath(uri));
    }

    static String getTempPathOf(String path)
    {
        return path + ".part";
    }

    /**
     * The same name for the same uri: its hash and its last path segment, e.g. "1a2b3c_song.mp3".
     */
    String makeFileName(String uri)
    {
        // For a uri ending in "/My Song.mp3?x=1", the name becomes "My Song.mp3"; the space then
        // turns into "_", giving the hex hash plus "_My_Song.mp3". Without any '/', the whole uri
        // is used.
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0)
        {
            name = name.substring(0, query);
        }
        return Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Takes every track of other; where both know a track, other's entry wins.
     */
    void mergeFrom(AudioCacheMap other)
    {
        List<Map.Entry<String, CacheItem>> entries;
        // The entries are copied under other's lock and then put under this map's lock, so the two
        // locks are never held together.
        synchronized (other.items)
        {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (items)
        {
            for (Map.Entry<String, CacheItem> entry : entries)
            {
                // The same CacheItem objects end up in both maps. Puts here can evict older
                // records and delete their files.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads a cache file from the app's files. A download that was running when the file was
     * written is queued again. Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException
    {
        // A file with more records than this capacity keeps only the last ones read, because
        // earlier ones get evicted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(fileName)))
        {
            if (in.readInt() != FILE_VERSION)
            {
                throw new IOException("Not a cache file: " + fileName);
            }
            // Record layout, matching save: key, a flag with an optional file name, state name,
            // downloaded flag, progress, saved position.
            for (int count = in.readInt(); count > 0; count--)
            {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readBoolean() ? in.readUTF() : null;
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                // No download is running in a freshly loaded map, so an interrupted one goes back
                // to the queue.
                if (item.state == CacheItem.CacheState.DOWNLOADING)
                {
                    item.state = CacheItem.CacheState.QUEUED;
                }
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                item.savedPosition = in.readInt();
                // save writes from least to most recently used, so putting records in file order
                // keeps their order of use.
                map.items.put(key, item);
            }
        }
        catch (IllegalArgumentException e)
        {
            // valueOf's IllegalArgumentException for an unknown state name is reported the same
            // way as a wrong version.
            throw new IOException("Not a cache file: " + fileName, e);
        }
        return map;
    }

    /**
     * Writes this map to a cache file in the app's files, replacing it only once all is written.
     */
    void save(Context context, String fileName) throws IOException
    {
        File file = context.getFileStreamPath(fileName);
        // Writing goes to a ".tmp" sibling; only the rename replaces the real file, so a failure
        // midway leaves the previous file intact.
        File temp = context.getFileStreamPath(fileName + ".tmp");
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(temp.getName(), Context.MODE_PRIVATE)))
        {
            // Holding the lock for the whole write keeps the count consistent with the records
            // written. Iterating entrySet doesn't change the access order.
            synchronized (items)
            {
                out.writeInt(FILE_VERSION);
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet())
                {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeBoolean(item.fileName != null);
                    if (item.fileName != null)
                    {
                        out.writeUTF(item.fileName);
                    }
                    out.writeUTF(item.state.name());
                    out.writeBoolean(item.downloaded);
                    out.writeInt(item.progress);
                    out.writeInt(item.savedPosition);
                }
            }
        }
        // renameTo signals failure with false instead of throwing, so it is turned into an
        // IOException here.
        if (!temp.renameTo(file))
        {
            throw new IOException("Can't write " + file);
        }
    }
}
