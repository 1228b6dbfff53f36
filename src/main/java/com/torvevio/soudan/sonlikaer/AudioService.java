/*
 * Owns one MediaPlayer at a time and a Playlist that the screens hand in or that is loaded on
 * request. play builds a new player from an asset, a cached download or the network and prepares
 * it asynchronously; onPrepared then seeks and starts it. Every state change goes through
 * setState, which copies it into the playlist, broadcasts it locally and moves the service into or
 * out of the foreground. The service binds AudioCacheService for download lookups and saved
 * positions, and the static instance lets other threads' playlist callbacks reach it through the
 * main-thread handler.
 */
package com.torvevio.soudan.sonlikaer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: bound by the screens, which hand it their
 * playlist, and started with the play, pause, stop, prev and next actions. It broadcasts its
 * state and shows a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.torvevio.soudan.sonlikaer.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = "com.torvevio.soudan.sonlikaer.broadcast.";
    private static final String EXTRA_PREFIX = "com.torvevio.soudan.sonlikaer.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

    private static final String CHANNEL_ID = "audio_playback";

    // The running service, for the playlist manager's hooks
    private static volatile AudioService instance;

    // Position in milliseconds at which the next track starts
    int startPosition;

    /**
     * Bound to the main looper, so work posted from the playlist manager's thread runs on the main
     * thread, as onStartCommand does.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and releasePlayer. The duration, position and seek methods
     * touch player only while it is set.
     */
    private boolean prepared;
    /**
     * Set when the track plays from its address rather than from an asset or a cached file.
     */
    private boolean streaming;
    private boolean restorePosition;
    private Playlist playlist;
    private AudioItem currentItem;

    // A play request that waits for its playlist to be loaded
    private String pendingPlaylistId;
    /**
     * -1 while no request is waiting.
     */
    private int pendingTrackIndex = -1;

    /**
     * The bound cache service, seen as a TrackInfoLoader. It is null before onServiceConnected and
     * after a disconnect, and every use checks for that.
     */
    private TrackInfoLoader cache;
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cache = (TrackInfoLoader) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cache = null;
        }
    };

    /**
     * Called by the playlist manager on its worker thread when it loaded a playlist.
     */
    static void onPlaylistLoaded(Playlist playlist)
    {
        handOver(playlist);
    }

    /**
     * Called by the playlist manager on its worker thread with the expanded playlist, before it
     * replaces the one that was expanded.
     */
    static void onPlaylistExpanded(Playlist playlist)
    {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist)
    {
        final AudioService service = instance;
        // With no running service, the playlist is simply not used.
        if (service != null && playlist != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.onPlaylistArrived(playlist);
                }
            });
        }
    }

    /**
     * Plays a request that waited for this playlist.
     */
    private void onPlaylistArrived(Playlist loaded)
    {
        // Only a waiting request for this id with a non-empty playlist plays. Example: pending id
        // p1 with index 3; when p1 arrives with tracks, track 3 starts.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id) && loaded.size() > 0)
        {
            int index = pendingTrackIndex;
            // The pending fields are cleared first, so a second delivery of the same playlist, as
            // from onPlaylistExpanded, doesn't restart the track.
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            playlist = loaded;
            play(index);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist from Android O onward; IMPORTANCE_LOW keeps the playback notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The connection completes later, so cache is still null for commands that arrive before
        // it; those play without cache lookups.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        unbindService(cacheConnection);
        // A newer service may already have replaced this one, so the field is cleared only while
        // it still points here.
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            // The index defaults to 0 when the intent carries none.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                // Not this service's playlist: it is loaded first, and played once it arrives.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null)
                {
                    try
                    {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e)
                    {
                        // Without a way to load the playlist, nothing would ever deliver it, so
                        // the request is dropped.
                        pendingPlaylistId = null;
                    }
                }
            }
            else
            {
                // The screens select the index on the shared playlist before they send this, so
                // the track playing is told by its item, which a reloaded playlist holds anew.
                AudioItem requested = playlist != null ? playlist.getItem(index) : null;
                // Three cases: the same track, paused, resumes; a different track, or the same one
                // while stopped or preparing, restarts through play; the same track already
                // playing is left alone.
                if (state == PlaybackState.Paused && AudioItem.isSameItem(requested, currentItem))
                {
                    resume();
                }
                else if (state != PlaybackState.Playing || !AudioItem.isSameItem(requested, currentItem))
                {
                    play(index);
                }
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_PREV.equals(action))
        {
            // With no earlier track, prev restarts the current one; seekTo ignores this while
            // nothing is prepared.
            if (playlist != null && playlist.previous())
            {
                play(playlist.getCurrentIndex());
            }
            else
            {
                seekTo(0);
            }
        }
        else if (ACTION_NEXT.equals(action))
        {
            // When advance returns false, next does nothing and the current track keeps playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
            {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: after the process is killed, the system doesn't restart the service to
        // redeliver these commands.
        return START_NOT_STICKY;
    }

    String getPlayAction()
    {
        return ACTION_PLAY;
    }

    String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    String getStopAction()
    {
        return ACTION_STOP;
    }

    String getPrevAction()
    {
        return ACTION_PREV;
    }

    String getNextAction()
    {
        return ACTION_NEXT;
    }

    Playlist getPlaylist()
    {
        return playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist, repeat reads as OFF and setRepeatMode has no effect.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    Playlist.PlaylistShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.PlaylistShuffleMode.SEQUENTIAL;
    }

    /**
     * When set, a track starts where it was last paused, stopped or left instead of at
     * startPosition.
     */
    void setRestorePosition(boolean restorePosition)
    {
        this.restorePosition = restorePosition;
    }

    AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /**
     * The current track's title, or its address when it has none; empty without a track.
     */
    String getNowPlayingText()
    {
        if (currentItem == null)
        {
            return "";
        }
        // An empty title counts as none, so the uri is shown; the uri itself may be null.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    PlaybackState getState()
    {
        return state;
    }

    boolean isPrepared()
    {
        return prepared;
    }

    boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    boolean isStreaming()
    {
        return streaming;
    }

    /**
     * In milliseconds; -1 while unknown.
     */
    int getDuration()
    {
        // Before preparation, the player has no duration and may not exist.
        return prepared ? player.getDuration() : -1;
    }

    int getCurrentPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    void seekTo(int position)
    {
        if (prepared)
        {
            // The broadcast carries the requested position, not the one the player settles on.
            player.seekTo(position);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Starts the playlist's track at index: an asset from the playlist's folder, a downloaded
     * copy when the cache holds one, or else the address itself, streamed.
     */
    private void play(int index)
    {
        if (prepared)
        {
            // The outgoing track's position is saved before its player is released, so
            // restorePosition can continue from there later.
            savePosition(player.getCurrentPosition());
        }
        releasePlayer();
        currentItem = playlist != null ? playlist.getItem(index) : null;
        // When the playlist gives no item for the index, playback stops, with the old player
        // already released.
        if (currentItem == null)
        {
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            streaming = false;
            if (currentItem.isAsset())
            {
                // Example: folder "songs" and uri "a.mp3" give "songs/a.mp3"; an empty or null
                // folder uses the uri alone.
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // setDataSource is finished with the descriptor once it returns, so the descriptor
                // can be closed right away.
                descriptor.close();
            }
            else if (cache != null && cache.isCached(currentItem.uri) && new File(cache.getItemPath(currentItem.uri)).exists())
            {
                // The cached copy is used only when the cache lists it as downloaded and the file
                // still exists on disk.
                player.setDataSource(cache.getItemPath(currentItem.uri));
            }
            else
            {
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
            // Preparation continues in the background; onPrepared or onError follows through this
            // service's listeners.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A bad asset path or data source ends in fail, which releases the new player and
            // broadcasts ERROR; no Preparing state is sent.
            fail(e.getMessage());
            return;
        }

        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        prepared = true;
        int position = startPosition;
        if (restorePosition && cache != null)
        {
            // With restorePosition set and the cache bound, the saved position replaces
            // startPosition.
            position = cache.getItem(currentItem.uri).savedPosition;
        }
        // A position of 0 or less means start from the beginning, so no seek is made.
        if (position > 0)
        {
            mediaPlayer.seekTo(position);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // A finished track's position is saved as 0, so restoring it starts from the beginning.
        savePosition(0);
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
        {
            play(playlist.getCurrentIndex());
        }
        else
        {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    private void fail(String message)
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message != null ? message : "");
        broadcastManager.sendBroadcast(intent);
    }

    private void resume()
    {
        // Reached only from the Paused state, where the prepared player still exists.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause()
    {
        // In any other state this does nothing, so a null or still-preparing player is never
        // paused.
        if (state == PlaybackState.Playing)
        {
            player.pause();
            savePosition(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        if (prepared)
        {
            savePosition(player.getCurrentPosition());
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Unlike pause or a finished playlist, stop also ends the service.
        stopSelf();
    }

    private void savePosition(int position)
    {
        // Without a bound cache or a track uri, the position is not kept.
        if (cache != null && currentItem != null && currentItem.uri != null)
        {
            cache.setSavedPosition(currentItem.uri, position);
        }
    }

    private void releasePlayer()
    {
        // Cleared before release, so position and duration reads return -1 instead of touching a
        // released player.
        prepared = false;
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    /**
     * Broadcasts the new state, and keeps the service in the foreground with its notification
     * while a track plays.
     */
    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            // The state is also copied into the playlist, which outlives any one player.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);

        if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing)
        {
            // Each Preparing or Playing state calls startForeground with the same id, which
            // replaces the notification and refreshes its title.
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
        else
        {
            // Paused keeps the notification but leaves the foreground; Stopped removes the
            // notification too.
            stopForeground(newState == PlaybackState.Stopped);
        }
    }

    /**
     * Tapping it opens the app's screen, which then does not start playing again.
     */
    private Notification buildNotification()
    {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private Intent newBroadcast(String name)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Every broadcast is the shared prefix plus an event name, such as STATE_CHANGED, and
        // carries CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
