/*
 * Models a screen's playlist: its tracks, the current position, the shuffle and repeat modes, and
 * navigation in play order. PlaylistExpander builds it from the screen's parallel resource arrays
 * and can replace remote .pls or .m3u live streams with the addresses they list.
 * PlaylistFileLoader writes it as JSON with a timestamp and later reads it back through the
 * constructor that takes a loader. previous and advance both go through step, which walks the
 * order that getOrder gives for the current shuffle mode.
 */
package com.torvevio.soudan.sonlikaer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of a screen, with the current track, the play order and the modes.
 */
public class Playlist
{
    /**
     * step reads this to decide whether to wrap, and advance reads it to repeat one track. Its
     * name is stored in the playlist file.
     */
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * SHUFFLE makes getOrder walk shuffleOrder instead of item order. The name is stored in the
     * file.
     */
    public enum PlaylistShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Stored by name, so a file with any other origin fails to load.
     */
    public enum PlaylistOrigin
    {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's next; COMPLETED is the end of the current track, which repeats it under
     * RepeatMode.ONE_TRACK.
     */
    public enum AdvanceReason
    {
        MANUAL,
        COMPLETED
    }

    /**
     * The playlist's identity for matches. A playlist with a null id matches nothing.
     */
    String id;
    String name;
    // Asset sub-folder of the asset tracks: the first part of the id, e.g. "Audio487121".
    String folder;
    String artist;
    String description;
    String album;
    String artwork;
    /**
     * Defaults that build keeps when the expander leaves the matching mode null.
     */
    PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
    PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    // Index of the current track in items, -1 for none.
    int position = -1;
    // True once a remote playlist file among the tracks was replaced by the streams it lists.
    boolean expanded;
    List<AudioItem> items = new ArrayList<>();
    // Indexes into items in shuffled play order.
    List<Integer> shuffleOrder;
    /**
     * toJson does not write this, so a loaded playlist starts Stopped.
     */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Used by PlaylistExpander.build, which fills the fields itself.
     */
    private Playlist()
    {
    }

    /**
     * The playlist read by loader.
     */
    Playlist(PlaylistFileLoader loader, Context context)
    {
        // Needs loader.json, which load or save sets first. The keys origin, shuffleMode,
        // repeatMode, position, expanded and items, and each track's type, are required; a missing
        // one raises JSONException, while an unknown enum name raises IllegalArgumentException
        // from valueOf. Text fields absent from the file come back as null.
        try
        {
            JSONObject json = loader.json;
            id = json.optString("id", null);
            name = json.optString("name", null);
            folder = json.optString("folder", null);
            artist = json.optString("artist", null);
            description = json.optString("description", null);
            album = json.optString("album", null);
            artwork = json.optString("artwork", null);
            origin = PlaylistOrigin.valueOf(json.getString("origin"));
            shuffleMode = PlaylistShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            position = json.getInt("position");
            expanded = json.getBoolean("expanded");
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++)
            {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            // Absent when the playlist was saved without a shuffle order. The field then stays
            // null and getOrder makes an order when shuffling.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null)
            {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++)
                {
                    shuffleOrder.add(order.getInt(i));
                }
            }
        }
        catch (JSONException e)
        {
            // Wraps JSON errors into the same exception type that valueOf throws, so callers
            // handle a single type.
            throw new IllegalArgumentException("Not a playlist: " + e.getMessage(), e);
        }
    }

    private JSONObject toJson() throws JSONException
    {
        // Mirrors the loader constructor key for key, so a key renamed here must be renamed there
        // too. A null field is left out, because put with a null value removes the key, and it
        // reads back as null through optString.
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("artist", artist);
        json.put("description", description);
        json.put("album", album);
        json.put("artwork", artwork);
        json.put("origin", origin.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("position", position);
        json.put("expanded", expanded);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items)
        {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("album", item.album);
            track.put("artist", item.artist);
            track.put("year", item.year);
            track.put("type", item.type.name());
            tracks.put(track);
        }
        json.put("items", tracks);
        if (shuffleOrder != null)
        {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /**
     * Nothing needs setting up before two playlists are compared field by field.
     */
    static void prepare()
    {
    }

    /**
     * True when the screen's tracks include a remote playlist file, which the playlist manager
     * expands into the streams it lists.
     */
    static boolean isExpandable(Context context)
    {
        // Applies build's expansion test to the Audio487121 arrays without any network access.
        // Files and types are paired by index up to the length of the shorter array.
        Resources res = context.getResources();
        String[] files = res.getStringArray(R.array.Audio487121_track_files);
        String[] types = res.getStringArray(R.array.Audio487121_track_types);
        for (int i = 0; i < files.length && i < types.length; i++)
        {
            if (AudioItem.Type.fromName(types[i]).isLiveStream() && isPlaylistFile(files[i]))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(String uri)
    {
        String path = uri.toLowerCase(Locale.US);
        int query = path.indexOf('?');
        if (query >= 0)
        {
            path = path.substring(0, query);
        }
        return path.startsWith("http") && (path.endsWith(".pls") || path.endsWith(".m3u"));
    }

    int size()
    {
        return items.size();
    }

    /**
     * The same logical playlist, whatever its contents; false for null.
     */
    boolean matches(Playlist other)
    {
        // Compares ids only, so the same playlist before and after expansion matches even though
        // its items differ.
        return other != null && id != null && id.equals(other.id);
    }

    void shuffle()
    {
        // Builds a fresh random permutation of 0..size-1. position is left alone, so the current
        // track stays current and only the tracks after it change.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    int getCurrentIndex()
    {
        return position;
    }

    void setCurrentIndex(int index)
    {
        position = index;
    }

    AudioItem getCurrentItem()
    {
        return getItem(position);
    }

    AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    boolean isCurrentTrack(int index)
    {
        // -1 is checked separately so that "no current track" is never reported as current, even
        // when position is also -1.
        return index != -1 && index == position;
    }

    boolean isValidIndex(int index)
    {
        return items != null && index >= 0 && index < items.size();
    }

    /**
     * The play order: the items in turn, or the shuffle order while shuffling.
     */
    private List<Integer> getOrder()
    {
        // A stale order is replaced when its size differs from items, for example after expansion
        // turned 3 tracks into 5. An order of the right size is used as it is.
        if (shuffleMode == PlaylistShuffleMode.SHUFFLE)
        {
            if (shuffleOrder == null || shuffleOrder.size() != items.size())
            {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order is rebuilt on each call, so it always follows the current items.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the track before the current one in play order; from the first it wraps to the
     * last under ALL_TRACKS and stays otherwise. False when it did not move.
     */
    boolean previous()
    {
        return step(-1);
    }

    /**
     * Moves to the next track in play order. At the end of a track under ONE_TRACK the track
     * stays; after the last it wraps to the first under ALL_TRACKS and stays otherwise. False
     * when there is no next track.
     */
    boolean advance(AdvanceReason reason)
    {
        // Only a COMPLETED advance with a valid position repeats the track. A MANUAL next under
        // ONE_TRACK still steps on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position))
        {
            return true;
        }
        return step(1);
    }

    /**
     * Finds the current position in the play order, moves one place in direction and updates
     * position. A position not in the order, such as -1, jumps to the first place going forward or
     * the last going back. Past either end it wraps under ALL_TRACKS: place -1 of 5 becomes
     * (-1+5)%5 = 4, and place 5 becomes 0. Otherwise it returns false and position is unchanged.
     */
    private boolean step(int direction)
    {
        List<Integer> order = getOrder();
        if (order.isEmpty())
        {
            return false;
        }
        // Shuffle example: with order [3,2,0,1] and position 2, the place is 1, so stepping
        // forward moves to track 0.
        int place = order.indexOf(position);
        if (place == -1)
        {
            position = order.get(direction > 0 ? 0 : order.size() - 1);
            return true;
        }
        place += direction;
        if (place < 0 || place >= order.size())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            place = (place + order.size()) % order.size();
        }
        position = order.get(place);
        return true;
    }

    /**
     * Reads and writes a playlist file in the app's files, with the time it was written.
     */
    static class PlaylistFileLoader
    {
        enum LoadState
        {
            PENDING,
            RUNNING,
            LOADED,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * isCancelled tests this field, and load stops reading once another thread sets CANCELLED;
         * that is why it is volatile.
         */
        volatile LoadState state = LoadState.PENDING;
        // When the file was written, in milliseconds since the epoch.
        long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        /**
         * Used for loading, where no playlist is needed. save needs the other constructor.
         */
        PlaylistFileLoader()
        {
            playlist = null;
        }

        PlaylistFileLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. Stops once cancelled.
         */
        void load(Context context, String fileName) throws IOException
        {
            state = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            // Reads line by line, checking for a cancel before each line, and re-adds the newlines
            // that readLine strips.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8")))
            {
                String line;
                while (!isCancelled() && (line = reader.readLine()) != null)
                {
                    text.append(line).append('\n');
                }
            }
            // A cancel leaves json as it was and returns without error, so a caller can tell it
            // apart from success only by state.
            if (isCancelled())
            {
                return;
            }
            try
            {
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                // Builds a playlist and discards it, only to check that the JSON is complete
                // before state becomes LOADED. The caller then builds its own playlist from this
                // loader.
                new Playlist(this, context);
            }
            catch (JSONException | IllegalArgumentException e)
            {
                // Invalid JSON, a missing timestamp or a rejected playlist all end as FAILED with
                // an IOException.
                state = LoadState.FAILED;
                throw new IOException("Not a playlist file: " + fileName, e);
            }
            state = LoadState.LOADED;
        }

        void save(Context context, String fileName) throws IOException
        {
            state = LoadState.RUNNING;
            try
            {
                json = playlist.toJson();
                // The timestamp is taken when the JSON is built, just before the write, and is
                // stored both in the field and in the file.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
            }
            catch (JSONException e)
            {
                state = LoadState.FAILED;
                throw new IOException("Playlist can't be written", e);
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
            {
                // MODE_PRIVATE replaces any earlier file of that name.
                out.write(json.toString().getBytes("UTF-8"));
            }
            state = LoadState.SAVED;
        }

        boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }
    }

    /**
     * Builds a playlist from the parallel arrays of a screen. Unless FIXED, a live stream given
     * as a remote playlist file (.pls or .m3u) is fetched and replaced by the streams it lists;
     * one that can't be fetched stays as given.
     */
    static class PlaylistExpander
    {
        /**
         * FIXED is set from outside before build, to skip all fetching. Otherwise build moves
         * PENDING to RUNNING and then to DONE, and CANCELLED makes build return null.
         */
        enum ExpandState
        {
            PENDING,
            RUNNING,
            FIXED,
            DONE,
            CANCELLED
        }

        private static final int TIMEOUT_MILLIS = 10000;

        // "ScreenName/playlist_n": the playlist's id; its first part names the assets folder.
        String key;
        PlaylistOrigin origin;
        PlaylistShuffleMode shuffleMode;
        RepeatMode repeatMode;
        String ownerClassName;
        String artist;
        String description;
        String album;
        String artwork;
        volatile ExpandState state = ExpandState.PENDING;

        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        /**
         * Volatile and set only during a fetch, so cancel on another thread can disconnect the
         * request in progress.
         */
        private volatile HttpURLConnection connection;

        /**
         * For the playlist of the given screen, named by its title.
         */
        PlaylistExpander(Context context)
        {
            // The screen title becomes the name, and any other context leaves the name null. key
            // must be set separately.
            name = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null;
        }

        PlaylistExpander(String id, String name)
        {
            this.key = id;
            this.name = name;
        }

        /**
         * The four arrays are parallel. titles, descriptions and trackTypes must be at least as
         * long as files, because build indexes them by each file's position.
         */
        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Null when cancelled.
         */
        Playlist build()
        {
            boolean fixed = state == ExpandState.FIXED;
            // Only PENDING moves to RUNNING. A FIXED or already-cancelled state is left as it is.
            if (state == ExpandState.PENDING)
            {
                state = ExpandState.RUNNING;
            }

            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.name = name;
            // "Audio487121/playlist_1" gives the folder "Audio487121". A key that starts with '/'
            // or has no '/' leaves folder null.
            if (key != null && key.indexOf('/') > 0)
            {
                playlist.folder = key.substring(0, key.indexOf('/'));
            }
            playlist.artist = artist;
            playlist.description = description;
            playlist.album = album;
            playlist.artwork = artwork;
            if (origin != null)
            {
                playlist.origin = origin;
            }
            if (shuffleMode != null)
            {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null)
            {
                playlist.repeatMode = repeatMode;
            }

            // Stops adding tracks once cancelled, and the partial playlist is then dropped below.
            for (int i = 0; files != null && i < files.length && !isCancelled(); i++)
            {
                AudioItem.Type type = AudioItem.Type.fromName(trackTypes[i]);
                if (!fixed && type.isLiveStream() && isPlaylistFile(files[i]))
                {
                    // Each listed stream becomes its own item with the original title, description
                    // and type. An empty result, whether from a failure or not, keeps the original
                    // address instead.
                    List<String> streams = fetchStreams(files[i]);
                    if (!streams.isEmpty())
                    {
                        for (String stream : streams)
                        {
                            playlist.items.add(new AudioItem(stream, titles[i], descriptions[i], type));
                        }
                        playlist.expanded = true;
                        continue;
                    }
                }
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
            }

            if (isCancelled())
            {
                return null;
            }
            // Only RUNNING moves to DONE, so a FIXED build stays FIXED.
            if (state == ExpandState.RUNNING)
            {
                state = ExpandState.DONE;
            }
            return playlist;
        }

        /**
         * The addresses listed by a .pls ("FileN=address") or .m3u (one address a line) file; none
         * when it can't be fetched.
         */
        private List<String> fetchStreams(String uri)
        {
            List<String> streams = new ArrayList<>();
            try
            {
                // Kept in the field only while the fetch runs, so cancel can disconnect it. The
                // finally clears it.
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")))
                {
                    String line;
                    while (!isCancelled() && (line = reader.readLine()) != null)
                    {
                        line = line.trim();
                        if (line.toLowerCase(Locale.US).matches("file\\d+=.*"))
                        {
                            line = line.substring(line.indexOf('=') + 1).trim();
                        }
                        else if (line.contains("=") || line.startsWith("#") || line.startsWith("["))
                        {
                            continue;
                        }
                        // Only absolute http and https addresses are kept, so relative entries are
                        // dropped.
                        if (line.startsWith("http://") || line.startsWith("https://"))
                        {
                            streams.add(line);
                        }
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // A failure part way through drops whatever was already read, so the track falls
                // back to its original address rather than a partial list. A disconnect by cancel
                // that breaks a blocked read also ends here.
                streams.clear();
            }
            finally
            {
                connection = null;
            }
            return streams;
        }

        void cancel()
        {
            // The state is set before disconnecting, so the loops see the cancel once the broken
            // read returns. The connection is read once into a local because fetchStreams may
            // clear the field at any moment.
            state = ExpandState.CANCELLED;
            HttpURLConnection running = connection;
            if (running != null)
            {
                running.disconnect();
            }
        }

        boolean isCancelled()
        {
            return state == ExpandState.CANCELLED;
        }
    }
}
