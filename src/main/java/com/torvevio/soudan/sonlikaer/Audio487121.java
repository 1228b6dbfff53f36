/*
 * Runs a screen that lists one playlist's tracks under a bar of playback controls and drives
 * playback through a bound AudioService. The playlist is either built at once from four resource
 * arrays or, when it is expandable, loaded and expanded by the Audio487121_PlaylistManager
 * service, whose answers come back as local broadcasts. A second bound service, AudioCacheService,
 * holds each track's download state, and CacheSyncTask brings that state in line with the files on
 * storage and with what the player is doing. Repeat and shuffle modes live in shared preferences
 * and are pushed into both the activity's playlist and the service's playlist. onStart binds both
 * services and registers four receivers, and onStop undoes all of it in reverse, so service fields
 * and receivers are only live between those two calls.
 */
package com.torvevio.soudan.sonlikaer;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and is passed as both listeners
 * when refreshList builds the PlaylistAdapter. Row taps therefore come back through onTrackClick,
 * and row long-presses come back through onTrackContextMenu and then onContextItemSelected.
 */
public class Audio487121 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
    private static boolean enabled = true;

    /**
     * Static, so one lookup object is shared by every instance of this activity; isParentReachable
     * asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();

    /**
     * Stays -1 until onCreate finds this class's name in R.array.activity_000_classes. The share
     * actions pass it to ActivityNames.getName to build a fallback text when no track text is
     * available.
     */
    int activityIndex = -1;
    // Pending permission request code and the track index it applies to
    private int permissionRequest = -1;
    /**
     * -1 in both fields means no request is pending. Every dialog path that declines, and every
     * completed request, puts both back to -1, so a later result with a stale code finds nothing
     * to act on.
     */
    private int permissionType = -1;

    /**
     * Set by onToolbarSwatchReady from the swatch's primary colour and used only as the background
     * of the music_controls bar.
     */
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences in each onStart; the play intents built here always send
     * player type 0 regardless.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so quick repeated taps on shuffle or repeat
     * replace the text of one toast instead of creating a new toast each time.
     */
    private Toast toast = null;

    /**
     * Placeholder tint for the active controls; applyToolbarTheme overwrites it from the toolbar
     * theme once onCreate runs.
     */
    private int primaryColor = 0xDfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators; applyToolbarTheme derives it from the
     * theme's secondary text colour when the theme attribute resolves.
     */
    private int secondaryColor = 0xDfffffff;

    // Preferences
    private SharedPreferences getPrefs()
    {
        // A fixed private file name, so the stored repeat and shuffle modes survive restarts and
        // are shared by every instance of this activity. restoreScroll and saveScroll use
        // getPreferences instead, which is a different file.
        return  getSharedPreferences("com.torvevio.soudan.sonlikaer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because loadRepeatPref turns a missing key into OFF, the
     * fallbacks to the playlist, then the service, then OFF are reached only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        repeatMode = loadRepeatPref();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored preference first, then the activity's playlist, then the
     * service's mode, then SEQUENTIAL. A missing key already reads as SEQUENTIAL, so the fallbacks
     * matter only without a preferences object.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode()
    {
        Playlist.PlaylistShuffleMode shuffleMode = null;

        shuffleMode = loadShufflePref();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatPref()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null)
        {
            // A missing key yields the name "OFF". Any stored text that is not a constant name
            // makes valueOf throw IllegalArgumentException, and nothing here catches it.
            String mode = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        return repeatMode;
    }

    private Playlist.PlaylistShuffleMode loadShufflePref()
    {
        Playlist.PlaylistShuffleMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null)
        {
            // The key name "PLAYLIST_MODE" must match the one setShuffleMode writes. A value that
            // is not a PlaylistShuffleMode constant name makes valueOf throw.
            String shuffleMode = sp.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistShuffleMode.valueOf(shuffleMode);
        }

        return mode;
    }

    /**
     * SEQUENTIAL resets the icon and tints it with the secondary colour. SHUFFLE keeps whatever
     * drawable is set and tints it primary, so the same icon reads as on or off by colour alone.
     */
    private void updateShuffleIcon(Playlist.PlaylistShuffleMode mode)
    {
        int color;

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist first, reshuffling it when shuffle is turned on.
     * It then applies the mode to the service's playlist, updates the indicator, persists the
     * choice and shows the optional toast. Both playlists are handled separately because they may
     * be different objects when the service is playing another list.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String statusText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist nowPlaying = null;
        if (audioService != null)
        {
            nowPlaying = audioService.getPlaylist();
        }
        if (nowPlaying != null)
        {
            nowPlaying.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE)
            {
                boolean copied = false;
                if (playlist != null)
                {
                    // The activity's fresh order is copied only if it fits the service's list. For
                    // example, with a 5-entry shuffle order and a service list of 5 items, the
                    // order is copied; with 4 items the service list shuffles itself instead. An
                    // empty or null item list also accepts the copy, so both lists end up showing
                    // the same order whenever they can.
                    if (playlist.shuffleOrder != null && (nowPlaying.items == null ||
                            nowPlaying.items.size() == 0 || playlist.shuffleOrder.size() == nowPlaying.items.size()))
                    {
                        nowPlaying.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copied = true;
                    }
                }

                if (!copied)
                {
                    nowPlaying.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        String key = "PLAYLIST_MODE";
        SharedPreferences sp = getPrefs();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(key, mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this already
                // reads the new value.
                editor.commit();
            }
        }

        // Menu selections pass null and change the mode silently; the indicator buttons in onClick
        // pass a message, which is shown as a toast.
        if (statusText != null && statusText.length() > 0)
        {
            showToast(statusText);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour. ONE_TRACK switches to the
     * repeat-one icon in primary, and ALL_TRACKS shows the plain icon in primary. The final tint
     * comes from the common setColorFilter after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorAttrValue(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first so that the track it is playing follows the new rule at
     * once. The activity's playlist, the indicator and the stored preference follow in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        String key = "REPEAT_MODE";
        SharedPreferences sp = getPrefs();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(key, mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
        {
            showToast(statusText);
        }
    }

    /**
     * Builds "title (album, artist, year)", skipping empty parts and omitting the brackets when
     * all three are empty, then appends the URI for web items. For example, title "Intro", album
     * "Demo", empty artist and year "Y" give "Intro (Demo, Y)"; artist "Band" alone gives "Intro
     * (Band)". Without a title the bare URI is used. The result is always passed through
     * R.string.listening_to.
     */
    private String getListeningToText(AudioItem audioItem)
    {
        String listening = "";
        if (audioItem != null)
        {
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                String title = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";
                    if (haveAlbum)
                    {
                        title += album;
                        if (haveArtist)
                        {
                            title += ", " + artist;
                        }

                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        title += artist;
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Web items get their URI appended after a space, so the shared text carries a
                // link the receiver can open.
                if (audioItem.hasWebUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                listening = title;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                listening = audioItem.uri;
            }
        }

        // Even an empty listening string is wrapped in the template, so the result is never the
        // empty string itself.
        String listeningTo = getString(R.string.listening_to, listening);
        return listeningTo;
    }

    /**
     * Null or empty messages are dropped, which lets callers pass null to mean no feedback.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this reference, unlike
     * titleView and seekBar.
     */
    private void setCurrentTimeText(String currentTimeText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String durationText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(durationText);
        }
    }

    /**
     * Shows the pause button only when the service reports playing and its playlist is this
     * screen's playlist. Otherwise the play button is shown. Exactly one of the two is visible
     * whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPauseButton = isPlaying && isPlayingCurrent();

        if (playButton == null)
        {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Saved in
     * instance state. The receivers compare it with R.string.no_track to decide whether a stopped
     * player should blank the title.
     */
    private String statusText;

    /**
     * Records the text before touching the view, so the receivers and updateSeekBar can read the
     * last status even if the title view could not be found.
     */
    private void setTrackTitle(String statusText)
    {
        this.statusText = statusText;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * An argument of 0xFFFFFFFF asks for the toolbar theme's text colour; onCreate passes -1,
     * which is the same int. If the toolbar_theme attribute does not resolve, the previous primary
     * colour is kept. Any other argument is used directly. The secondary colour starts equal to
     * the primary and is replaced by the theme's secondary text colour. The transport controls and
     * time texts then get the primary tint, while the shuffle and repeat indicators get the
     * secondary one.
     */
    private void applyToolbarTheme(int primaryColor)
    {
        if (primaryColor == 0xFFFFFFFF)
        {
            int rid = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (rid != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, rid));
                this.primaryColor = primaryColor;
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }

        secondaryColor = this.primaryColor;

        int rid = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (rid != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, rid), this.primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Uses the audio_main layout, which holds the music_controls stub, the recycler and the ad
     * container that onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio487121_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Asks the shared lookup whether the parent screen can be reached under the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The same resource array onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Set in onServiceConnected and nulled only in onDestroy. It can therefore still point at the
     * service after onStop unbinds, which is why most callers also check isPlayingCurrent.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * serviceBound becomes true only on connection, while serviceBindRequested is set as soon as
     * bindService is called. Together they stop onStart and playTrack from binding twice while a
     * connection is pending, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Track settings
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate both the context-menu entries and the handling of their selections in
     * onContextItemSelected; ringtone additionally needs hasTelephony.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareMenuVisible = true;

    /**
     * Toggled by the blinker on each run to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private TextView titleView;
    /**
     * Set when a refresh spinner is requested before the options menu exists. onCreateOptionsMenu
     * then starts the spinner once refreshItem is available, and the flag is saved in instance
     * state.
     */
    private boolean startProgressWhenReady;

    /**
     * True only for expandable playlists; it decides whether the refresh menu item is kept and is
     * saved in instance state.
     */
    private boolean needRefresh;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * track-info callbacks run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Looked up again on every updateSeekBar call and cleared in onStop. The position broadcast
     * and progressUpdater act only while it is non-null.
     */
    private SeekBar seekBar;

    // Receives broadcasts from audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast while the service plays some other playlist, so another screen's
         * playback never moves these controls. STATE_CHANGED adjusts buttons, seek bar, blink and
         * title; POSITION_CHANGED moves the seek bar. The text broadcast replaces the title, and
         * ERROR shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrent())
            {
                return;
            }

            if ("com.torvevio.soudan.sonlikaer.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.torvevio.soudan.sonlikaer.extra.STATE");
                int playerType = intent.getIntExtra("com.torvevio.soudan.sonlikaer.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Playing goes through updateSeekBar, which sets the range and restarts the
                    // one-second progressUpdater loop.
                    case Playing: updateSeekBar(); updatePlayPauseButtons(true); resetBlink(); break;
                    // On pause the time text starts blinking. The blinker's running flag keeps a
                    // second pause broadcast from posting a second runnable.
                    case Paused: updatePlayPauseButtons(false);
                        if (blinker != null && !blinker.running)
                        {
                            blinker.running = true;
                            blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
                        }
                        break;
                    // A new track is being prepared: the title is taken from the service and
                    // progress is reset to 0:00 before the duration is known. The pause button is
                    // shown so the user can interrupt the preparation.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true); resetBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar may not have been looked up yet, for example right after
                        // onStop cleared it, so it is found here before being reset.
                        if (seekBar == null) {seekBar = (SeekBar) findViewById(R.id.seekbar);} if (seekBar != null) {seekBar.setProgress(0);} setCurrentTimeText("0:00"); updatePlayPauseButtons(false); resetBlink();
                        String status = statusText;
                        // A stopped player blanks the title, unless the title is the no-track
                        // text, which stays as a hint.
                        if (status != null && !status.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows redraw so the current-track marker and play state shown by the adapter
                // follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.torvevio.soudan.sonlikaer.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The extra is the player position, in the same unit the seek bar's max comes
                    // from in updateSeekBar; a missing extra reads as 0.
                    int position = intent.getIntExtra("com.torvevio.soudan.sonlikaer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.torvevio.soudan.sonlikaer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.torvevio.soudan.sonlikaer.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to the no-track string. A non-empty text arriving while
                // the player is stopped is replaced by an empty title, unless the title already
                // shows the no-track text, matching the Stopped branch above.
                if (trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    String status = statusText;
                    if (status != null && !status.equals(getString(R.string.no_track)))
                    {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            }
            else if ("com.torvevio.soudan.sonlikaer.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.torvevio.soudan.sonlikaer.broadcast.ERROR".equals(action))
            {
                // Error messages take the title slot; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.torvevio.soudan.sonlikaer.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load this screen's JSON playlist, passing maxAge in
     * milliseconds. The results come back as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts
     * that PlaylistManagerReceiver handles, so nothing here waits for the load.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.torvevio.soudan.sonlikaer.Audio487121.PlaylistManager.action.LOAD", null, this, Audio487121_PlaylistManager.class);
        intent.putExtra("com.torvevio.soudan.sonlikaer.PlaylistManager.extra.FILENAME", "Audio487121_playlist.json");
        intent.putExtra("com.torvevio.soudan.sonlikaer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Receives the audio service after onStart or playTrack binds it. It refreshes the controls,
     * restarts the blink for a paused track and reconciles the two playlists, and it runs any
     * pending auto-play only once both a playlist and the service exist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The service object is read from the binder's serviceReference; if that yields null,
            // the rest of the method skips all service work.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Update UI
            Audio487121.this.updateSeekBar();

            if (audioService != null && isPlayingCurrent())
            {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null && !blinker.running)
                    {
                        blinker.running = true;
                        blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
                    }
                }
            }

            // If the service's non-empty playlist matches this one, the activity adopts the
            // service's object, so both sides share one instance with one current index and
            // shuffle order. If the service has no playlist or an empty one, it receives the
            // activity's playlist. A non-empty service playlist that does not match is left alone,
            // so another screen's playback is not replaced.
            if (playlist != null && audioService != null)
            {
                Playlist nowPlaying = audioService.getPlaylist();
                if (nowPlaying != null && nowPlaying.size() != 0)
                {
                    if (playlist.matches(nowPlaying))
                    {
                        playlist = nowPlaying;
                        audioService.startPosition = 0;

                        audioService.setRestorePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(nowPlaying);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }

                // An explicit AutoPlayTrack from the launch intent wins over playing the first
                // track. Both requests are cleared after one attempt, so a later reconnection does
                // not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are refreshed last, after the playlist may have been replaced by the
            // service's copy.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Points the shared cache service at "audio_cache.dat". If a different file is loaded, that
     * cache is registered and saved before the switch; if none is loaded, the file is loaded. This
     * activity's own cache file is then merged in and deleted by AudioCacheLoader, unless the
     * service reports it not found or it is already the current file. The sync task starts last.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            AudioCacheService serviceInstance = audioCacheService;
            String fileName;
            fileName = "audio_cache.dat";
            if (fileName.length() > 0)
            {
                if (serviceInstance.currentCache != null)
                {
                    // Nothing is reloaded when the service already holds this file's cache, so
                    // binding again from onStart is cheap.
                    if (!fileName.equals(serviceInstance.currentFileName))
                    {
                        if (serviceInstance.currentFileName != null && serviceInstance.currentFileName.length() > 0)
                        {
                            // Save old cache and load new one
                            AudioCacheService.registerCache(serviceInstance.currentFileName, serviceInstance.currentCache);
                            serviceInstance.startSave(serviceInstance.currentFileName);
                            serviceInstance.loadCache(fileName, false);
                        }
                        else
                        {
                            serviceInstance.loadCache(fileName, true);
                        }
                    }
                }
                else
                {
                    serviceInstance.loadCache(fileName, false);
                }
            }

            // Merge this activity's own cache file into the shared cache
            fileName = "Audio487121_cache.dat";
            if (fileName.length() > 0 &&
                    !AudioCacheService.isNotFound(serviceInstance, fileName) &&
                    !fileName.equals(serviceInstance.currentFileName))
            {
                Intent intent = new Intent(serviceInstance, AudioCacheLoader.class);
                intent.putExtra("com.torvevio.soudan.sonlikaer.extra.FILENAME", fileName);
                intent.putExtra("com.torvevio.soudan.sonlikaer.extra.MERGE_AND_DELETE", true);
                serviceInstance.startService(intent);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // onServiceDisconnected is called only if the service's process goes away; a normal
            // unbind in onStop resets cacheBound itself.
            loadTask = null;
        }
    };

    private Playlist playlist;
    private BackgroundTask loadTask;

    /**
     * The share item is pinned to the toolbar with its own icon, or removed when shareMenuVisible
     * is false. The refresh item exists only for expandable playlists, and it is remembered so the
     * refresh spinner can be started and stopped later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu was built is started now that refreshItem
            // exists.
            if (startProgressWhenReady)
            {
                startRefreshIndicator();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs each time the menu is shown, so the checked radio items in the shuffle and repeat
     * submenus always reflect the current stored modes. The labelled blocks let each part stop
     * early when its item or submenu is absent, without skipping the other part.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        mark_shuffle:
        {
            MenuItem item = menu.findItem(R.id.shuffle_mode);
            if (item == null)
            {
                break mark_shuffle;
            }

            SubMenu submenu = item.getSubMenu();
            if (submenu == null)
            {
                break mark_shuffle;
            }

            int id = R.id.shuffle_mode_off;
            Playlist.PlaylistShuffleMode mode = getShuffleMode();
            switch (mode)
            {
                case SEQUENTIAL: id = R.id.shuffle_mode_off; break;
                case SHUFFLE: id = R.id.shuffle_mode_on; break;
            }

            item = submenu.findItem(id);
            if (item != null)
            {
                item.setChecked(true);
            }
        }

        mark_repeat:
        {
            MenuItem item = menu.findItem(R.id.repeat_mode);
            if (item == null)
            {
                break mark_repeat;
            }

            SubMenu submenu = item.getSubMenu();
            if (submenu == null)
            {
                break mark_repeat;
            }

            int id = R.id.repeat_mode_off;
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:id = R.id.repeat_mode_off; break;
                case ONE_TRACK: id = R.id.repeat_mode_single; break;
                case ALL_TRACKS: id = R.id.repeat_mode_all; break;
            }

            item = submenu.findItem(id);
            if (item != null)
            {
                item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items need a playlist and otherwise fall through to the superclass. Refresh stores
     * the scroll position before expanding again, so restoreScroll in refreshList can return to
     * it. Stop goes through the service's stop action. Items not handled here reach
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.refresh:
            {
                saveScroll();
                expandPlaylist();

                Analytics.logEvent("Audio", "Refresh", "Audio487121");

                // Report refresh
                Analytics.logAction("Audio", "Refresh", null);

                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share:
            {
                String listeningTo = "";
                String trackTitle;
                String appName;
                // The share text prefers the service's now-playing text, leaving out the no-track
                // placeholder, plus the URI for web items. Without a prepared service it uses the
                // playlist's current item, and with neither it falls back to the activity's own
                // name.
                if (audioService != null && audioService.isPrepared())
                {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.hasWebUrl())
                    {
                        if (listeningTo.length() > 0)
                        {
                            listeningTo += " ";
                        }

                        listeningTo += nowPlaying.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningTo = getListeningToText(audioItem);
                }

                if (listeningTo.length() == 0)
                {
                    appName = ActivityNames.getName(this, activityIndex);
                    listeningTo = this.getString(R.string.listening_to, appName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * -1 means the swatch gave no colour, so the controls bar keeps its background; the status bar
     * colour is always handed to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int statusBarColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout layout;
            if ((layout = (LinearLayout) findViewById(R.id.music_controls)) != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(statusBarColor);
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's playlist and
         * services through it from a worker thread.
         */
        Audio487121 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Walks every playlist item on a worker thread and returns whether any cache state
         * changed. A downloaded flag with no file on mounted storage is cleared. A DOWNLOADED
         * state without the flag becomes downloaded again if the file exists, otherwise NONE.
         * Without the audio service only these file checks run. The loop stops early once the task
         * is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean isMounted;
                boolean cachePlaylistEnabled;
                int trackCount;

                isMounted = false;

                String state = Environment.getExternalStorageState();
                // Read-only storage counts as mounted here, since only the existence of cached
                // files is checked.
                if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
                {
                    isMounted = true;
                }

                cachePlaylistEnabled = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    AudioItem nowPlaying;
                    // When the service plays another playlist, an empty item stands in for the
                    // current one; isCurrentPlaylist is false then, so no row is treated as
                    // current.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist)
                    {
                        nowPlaying = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        nowPlaying = AudioItem.empty();
                    }

                    trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String trackUri = audioItem.uri;

                        boolean isCurrentTrack = false;
                        if (nowPlaying != null && audioItem.uri != null && nowPlaying.uri != null)
                        {
                            // URIs are compared in full form and case-insensitively, so the same
                            // track written relative and absolute still counts as current.
                            String fullTrackUri = AudioItem.getFullUri(audioItem.uri);
                            String fullNowPlayingUri = AudioItem.getFullUri(nowPlaying.uri);
                            isCurrentTrack = fullTrackUri.equalsIgnoreCase(fullNowPlayingUri);
                        }

                        if (activity.audioCacheService.hasItem(trackUri))
                        {
                            // Ensure file is still there
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                            if (cacheItem.downloaded)
                            {
                                boolean fileExists = isMounted && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!fileExists)
                                {
                                    activity.audioCacheService.setItemDownloaded(trackUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = isMounted && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (fileExists)
                                {
                                    activity.audioCacheService.setItemDownloaded(trackUri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download off, or any state other than QUEUED, a row still
                            // marked PLAYING or STREAMING that is not the current track of the
                            // current playlist is reset to STOPPED. A QUEUED row with
                            // auto-download on starts downloading if it is remote and not a live
                            // stream.
                            if (!cachePlaylistEnabled || cacheState != CacheItem.CacheState.QUEUED)
                            {
                                if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            else if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                            {
                                activity.audioCacheService.downloadFile(audioItem.uri);
                            }
                        }

                        // The current track's row mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused. A stopped player leaves the row as it is.
                        if (isCurrentPlaylist && isCurrentTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String trackUri = audioItem.uri;
                        if (activity.audioCacheService.hasItem(trackUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                            if (cacheItem.downloaded)
                            {
                                if (isMounted && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    continue;
                                }

                                activity.audioCacheService.setItemDownloaded(trackUri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }

                                if (isMounted && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setItemDownloaded(trackUri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the UI thread and only when the task was not cancelled; the list redraws only if
         * some state actually changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private CacheSyncTask cacheTask;

    /**
     * Gives the rows the cache's states and brings those in line with the files and the player.
     */
    private void startCacheSync()
    {
        // The adapter reads per-track cache state from the service, so it is attached before any
        // sync runs.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.trackInfoLoader = audioCacheService;
        }

        if (cacheTask != null)
        {
            // A cancelled task's loop stops at its next isCancelled check and its onPostExecute is
            // skipped. An older sync therefore never redraws the list after a newer one has been
            // started.
            cacheTask.cancel(true);
        }

        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * False for a null or empty name or while the cache service is not bound; otherwise checks
     * that the named file exists in the service's cache directory.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves what is needed to rebuild the track-info flow after recreation: the item whose lookup
     * is in progress, the last failing stream, the dialog fields and its scroll offset. It also
     * saves the refresh flags and the status text. onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (trackInfoItem != null)
        {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);

    }

    /**
     * Id 2 is the track-info dialog; its view is kept in trackInfoView so onPrepareDialog can fill
     * it and onSaveInstanceState can read its scroll position. Both OK and cancel clear
     * showingTrackInfo. Id 3 is the indeterminate progress shown while info is fetched. Cancelling
     * it cancels the task and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            };

                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    };
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For id 2 it fills each section from the trackInfo fields and hides
     * the heading, rule and text of every empty section. For id 3 it starts the lookup for
     * trackInfoItem. Each lookup finishes by posting a runnable that removes dialog 3, fills the
     * fields and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A missing or empty title shows the no-title text, so the title section is
                    // never hidden.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3)
        {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // A live stream whose previous stats lookup returned null is not queried
                    // again; its info is shown at once with empty stats.
                    if (isNewBadHtml(audioItem.uri))
                    {
                        trackInfoItem = audioItem;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener()
                        {
                            @Override
                            public void onListenerStats(ListenerStats stats)
                            {
                                // A null result records this stream as failing before the info is
                                // shown, so showTrackInfo logs the invalid label and the next
                                // request for the same URI skips the lookup.
                                if (stats == null)
                                {
                                    lastBadHtml = audioItem.uri;
                                }

                                showTrackInfo(audioItem, stats);
                            }
                        });
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {audioItem.uri});
                        return;
                    }

                    showTrackInfo(audioItem, ListenerStats.empty());
                    return;
                }

                // Files and assets are looked up through a listener that may report from another
                // thread, so all dialog work is posted to the handler.
                trackInfoItem = audioItem;
                InfoTaskBase.Listener listener = new InfoTaskBase.Listener()
                {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist, final String year)
                    {
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Audio487121.this.removeDialog(3);
                                    // An empty title from the lookup falls back to the playlist's
                                    // title; the shoutcast section is cleared and the description
                                    // comes from the playlist item.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    Audio487121.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try
                    {
                        String fileName = audioItem.uri;
                        String folder = playlist.folder;
                        // The asset path joins the playlist folder and the item's URI: folder
                        // "music" and URI "a.mp3" open "music/a.mp3", while a null or empty folder
                        // opens "a.mp3" directly.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Audio487121.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask streamTask = new StreamInfoTask(listener);
                infoTask = streamTask;
                streamTask.execute(new String[] {audioItem.uri});
                return;
            }

            // Without an item there is nothing to look up, so the progress dialog is removed and
            // the failure is logged.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Audio487121.this.removeDialog(3);
                    }
                });
            }

            Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * True for any non-null URI other than the one remembered as failing; a null URI is never
     * treated as new.
     */
    private boolean isNewBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the pending lookup and posts the UI work to the handler. Without stats, the title is
     * the item's title and the shoutcast section stays empty. With stats, the current song follows
     * the title after two line breaks, and the section lists online status, listeners, peak,
     * maximum and bitrate. Artist, album and year are always cleared for live streams.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerInfo)
    {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio487121.this.removeDialog(3);
                    String listenerInfoText;

                    if (listenerInfo == null || listenerInfo == ListenerStats.empty())
                    {
                        trackInfoTitle = audioItem.title;
                        listenerInfoText = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        if (listenerInfo.getCurrentSong().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + listenerInfo.getCurrentSong();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // Any non-zero status counts as online.
                        listenerInfoText = Audio487121.this.getString(listenerInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        listenerInfoText += lineSeparator +
                                Audio487121.this.getString(R.string.metadata_current_listeners, listenerInfo.currentListeners, listenerInfo.uniqueListeners) +
                                lineSeparator +
                                Audio487121.this.getString(R.string.metadata_peak_listeners, listenerInfo.peakListeners) +
                                lineSeparator +
                                Audio487121.this.getString(R.string.metadata_max_listeners, listenerInfo.maxListeners) +
                                lineSeparator +
                                Audio487121.this.getString(R.string.metadata_bitrate, listenerInfo.bitrate);
                    }

                    trackInfoShoutcast = listenerInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    Audio487121.this.showDialog(2);

                    String analyticsActionName;
                    // Evaluated after onListenerStats may have stored the failing URI, so a null
                    // stats result is logged as invalid.
                    analyticsActionName = isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logAction("Audio", "Show Track Info", analyticsActionName);
                }
            });
        }
    }

    /**
     * showingTrackInfo and the trackInfo fields hold what dialog 2 displays and survive recreation
     * through instance state. trackInfoItem is non-null only while a lookup is pending. infoTask
     * is the running lookup, so onDestroy and the progress dialog's cancel can stop it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    InfoTaskBase infoTask;
    /**
     * URI of the live stream whose last stats lookup returned null; isNewBadHtml compares against
     * it and it is saved in instance state.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; neither
     * branch changes any state of this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.torvevio.soudan.sonlikaer.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.torvevio.soudan.sonlikaer.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist copyFrom)
    {
        if (audioService == null || copyFrom == null)
        {
            return;
        }

        // With no service playlist, copyFrom is handed over directly. Otherwise the two are
        // treated as equal only when they are the same object or all listed fields match.
        Playlist mergeFrom = audioService.getPlaylist();
        if (mergeFrom != null)
        {
            boolean equal = true;
            Playlist.prepare();
            Playlist mergeTo = playlist;
            if (mergeTo != mergeFrom)
            {
                if (mergeTo instanceof Playlist)
                {
                    equal = ObjectsUtil.equal(mergeFrom.origin, mergeTo.origin) &&
                            ObjectsUtil.equal(mergeFrom.id, mergeTo.id) &&
                            ObjectsUtil.equal(mergeFrom.name, mergeTo.name) &&
                            ObjectsUtil.equal(mergeFrom.folder, mergeTo.folder) &&
                            ObjectsUtil.equal(mergeFrom.shuffleMode, mergeTo.shuffleMode) &&
                            ObjectsUtil.equal(mergeFrom.position, mergeTo.position) &&
                            ObjectsUtil.equal(mergeFrom.repeatMode, mergeTo.repeatMode) &&
                            ObjectsUtil.equal(mergeFrom.expanded, mergeTo.expanded) &&
                            ObjectsUtil.equal(mergeFrom.items, mergeTo.items) &&
                            ObjectsUtil.equal(mergeFrom.shuffleOrder, mergeTo.shuffleOrder);
                }
                else
                {
                    equal = false;
                }
            }

            if (!equal)
            {
                // A differing service playlist that is not a version of copyFrom is kept, and the
                // method returns before handing anything over, so other playback is untouched.
                if (!mergeFrom.matches(copyFrom))
                {
                    return;
                }

                // The service's index is reused if it still points at the item the service is
                // playing. Otherwise the playing item is searched in copyFrom, first with equals
                // and then by URI ignoring case. For example, a playing URI "A.MP3" matches an
                // item "a.mp3" at index 2, and copyFrom's current index becomes 2. An index that
                // is not valid in copyFrom is not applied.
                int foundIndex = mergeFrom.getCurrentIndex();
                if (foundIndex == -1 || !AudioItem.isSameItem(mergeFrom.getItem(foundIndex), audioService.getCurrentItem()))
                {
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    foundIndex = -1;
                    if (nowPlayingItem != null)
                    {
                        if (copyFrom.items != null)
                        {
                            for (int i = 0, count = copyFrom.items.size(); i < count; i++)
                            {
                                if (nowPlayingItem.equals(copyFrom.items.get(i)))
                                {
                                    foundIndex = i;
                                    break;
                                }
                            }
                        }

                        if (foundIndex == -1)
                        {
                            String url = nowPlayingItem.uri;
                            if (copyFrom.items != null && url != null)
                            {
                                for (int i = 0, count = copyFrom.items.size(); i < count; i++)
                                {
                                    if (url.equalsIgnoreCase(copyFrom.items.get(i).uri))
                                    {
                                        foundIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                if (copyFrom.isValidIndex(foundIndex))
                {
                    copyFrom.setCurrentIndex(foundIndex);
                }
            }

            // The service's playback state travels with the new playlist object so the rows still
            // show the right state.
            copyFrom.playerState = audioService.getState();
        }

        audioService.setPlaylist(copyFrom);
        audioService.startPosition = 0;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED both adopt the manager's playlist, keep the stored repeat and
         * shuffle modes, reconcile with the service and redraw; LOADED also writes the playlist
         * back. NOT_LOADED falls back to expanding from the resource arrays. An ERROR whose status
         * is ERROR_EXPANDING stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.torvevio.soudan.sonlikaer.Audio487121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or one matching the old list. The new list is then handed over outright after
                // syncServicePlaylist.
                boolean isPlayingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist copyFrom = Audio487121_PlaylistManager.getLoadedPlaylist();
                if (copyFrom != null)
                {
                    playlist = copyFrom;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist now carries the current modes and is saved back through
                    // the manager.
                    savePlaylist();

                    if (isPlayingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingCurrent())
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null && !blinker.running)
                            {
                                blinker.running = true;
                                blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
                            }
                        }
                    }
                }

                return;
            }

            if ("com.torvevio.soudan.sonlikaer.Audio487121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            if ("com.torvevio.soudan.sonlikaer.Audio487121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist copyFrom = Audio487121_PlaylistManager.getLoadedPlaylist();
                if (copyFrom != null)
                {
                    playlist = copyFrom;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a playlist was produced, since expansion has
                // finished either way.
                stopRefreshIndicator();
                return;
            }

            // SAVED can never equal ERROR, so only the ERROR action enters this branch.
            if (!"com.torvevio.soudan.sonlikaer.Audio487121.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.torvevio.soudan.sonlikaer.Audio487121.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Indicate that loading has finished
                String statusName = intent.getStringExtra("com.torvevio.soudan.sonlikaer.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    ExpandStatus status = ExpandStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // A loaded cache file is checked against the files; other cache changes redraw the rows
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A freshly loaded cache file needs its states checked against the files, so a sync
            // runs. STATUS_CHANGE and DELETED only redraw rows.
            if ("com.torvevio.soudan.sonlikaer.AudioCache.broadcast.LOADED".equals(intent.getAction()))
            {
                startCacheSync();
            }
            else if (recyclerView.getAdapter() != null)
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the saved scroll row and resyncs cache states, and runs any pending auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();
        startCacheSync();

        if (playlist != null && audioService != null)
        {
            // A requested track starts when the service is stopped, or when it is paused on a
            // different playlist; playback that is running or paused on this list is left alone.
            // The request is cleared either way.
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Without a first-track request there is nothing to start. autoPlayFirst is
                // already false then, so returning early changes no state.
                if (!autoPlayFirst)
                {
                    return;
                }

                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(0);
                }
            }

            // Reached after either auto-play branch, so a later refresh never starts playback on
            // its own.
            autoPlayFirst = false;
        }
    }

    private void restoreScroll()
    {
        // Uses the activity's own preferences file; a missing index scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScroll()
    {
        if (layoutManager == null)
        {
            return;
        }

        // No item fully visible is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
        {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Besides the scroll row, the playlist's player state name and current index are
                // written to the same file.
                editor.putInt("listIndex", index);

                if (playlist != null)
                {
                    String playerStateName = playlist.playerState.name();
                    editor.putString("playerState", playerStateName);
                    index = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", index);
                }

                editor.commit();
            }
        }
    }

    /**
     * Builds an empty shell playlist keyed to this screen, with the current modes and this class
     * as owner, and stores it as the manager's loaded playlist. The manager service then receives
     * the ids of the four track resource arrays, the JSON file name and a request to save after
     * expanding. The refresh spinner starts now and stops when the EXPANDED or expanding-error
     * broadcast arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.torvevio.soudan.sonlikaer.Audio487121.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio487121_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio487121/playlist_0";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio487121_PlaylistManager.setLoadedPlaylist(newPlaylist);

        intent.putExtra("com.torvevio.soudan.sonlikaer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487121_track_files);
        intent.putExtra("com.torvevio.soudan.sonlikaer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487121_track_titles);
        intent.putExtra("com.torvevio.soudan.sonlikaer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487121_track_descriptions);
        intent.putExtra("com.torvevio.soudan.sonlikaer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487121_track_types);

        intent.putExtra("com.torvevio.soudan.sonlikaer.PlaylistManager.extra.FILENAME", "Audio487121_playlist.json");
        intent.putExtra("com.torvevio.soudan.sonlikaer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        this.startRefreshIndicator();
    }

    private void playTrack(int index)
    {
        // Start playing the selected track
        if (playlist != null)
        {
            // The index is set before the adapter lookup, so the playlist already points at this
            // track when it is handed to the service.
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        // An index the adapter cannot resolve starts nothing; the playlist's current index stays
        // moved.
        if (audioItem == null)
        {
            return;
        }

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
            audioService.setRestorePosition(false);
            Intent intent;

            // The track index travels in the intent, and the service is started as well as bound,
            // so playback can outlive this activity's binding.
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torvevio.soudan.sonlikaer.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look it up again, and it
            // makes updateSeekBar fetch the now-playing text.
            titleView = null;

            // If the service is not connected yet, the same play intent binds it;
            // onServiceConnected then updates the controls.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                Audio487121.this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }

        }
    }

    /**
     * With no service, or a service playing another playlist, everything resets: the bar is
     * disabled, times read 0:00, the title shows the no-track text and blinking stops. Otherwise
     * the bar's max is the duration and the title is refreshed if it is missing or shows the
     * no-track text. Position and times are set, with -1 showing 0:00, and progressUpdater is
     * scheduled while playing.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingCurrent())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());

                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }

                int position = audioService.getCurrentPosition();
                String positionText;
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }

                setCurrentTimeText(positionText);
                int duration = audioService.getDuration();
                String durationText;
                if (duration != -1)
                {
                    durationText = TimeFormatter.format(duration);
                }
                else
                {
                    durationText = "0:00";
                }

                setTotalTimeText(durationText);

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek, and only when the service plays this playlist. The
                    // time text follows the thumb in every case.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrent())
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * While the service plays, reads the position every 1000 ms and reschedules itself through the
     * seek bar. The loop ends when playback stops or pauses, or when the seek bar reference is
     * gone after onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            SeekBar seekBar;

            if (audioService != null)
            {
                if ((seekBar = Audio487121.this.seekBar) != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Devices with no TelephonyManager are treated as phones; only a reported phone type of NONE
     * counts as lacking telephony. A false result hides the ringtone entry and refuses ringtone
     * requests.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Remembers the request and track index, then asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there. Cancel, any other button and back all clear the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemType)
    {
        permissionRequest = requestCode;
        permissionType = itemType;
        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.torvevio.soudan.sonlikaer"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        permissionRequest = -1;
                        permissionType = -1;
                        break;
                    }
                    default:
                    {
                        permissionRequest = -1;
                        permissionType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequest = -1;
                permissionType = -1;
            }
        });
    }

    private MenuItem refreshItem;
    private boolean playlistExpandable;

    /**
     * Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshIndicator()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered start request, so a menu built later does not show a spinner.
     */
    private void stopRefreshIndicator()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The common guard for acting on the service: it needs a bound service, a playlist on this
     * screen, and a service playlist that matches it.
     */
    private boolean isPlayingCurrent()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the check always passes there.
     */
    private boolean canWriteSettings()
    {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasPermission = Settings.System.canWrite(this);
        }
        else
        {
            hasPermission = true;
        }

        return hasPermission;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen: if the grant is now present, the remembered
        // request continues with the storage permission step; otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequest != -1 && permissionType != -1)
                {
                    startSetSoundWithPermission(permissionRequest, permissionType);
                }
            }
            else
            {
                permissionRequest = -1;
                permissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only a writable mount counts here, unlike CacheSyncTask, which also accepts read-only
     * storage.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);

    }

    /**
     * The second permission step: without WRITE_EXTERNAL_STORAGE it shows a rationale dialog or
     * asks directly, and onRequestPermissionsResult continues. When granted, request codes 1, 2
     * and 3 set the track as ringtone, notification sound or alarm sound, and the pending request
     * is cleared.
     */
    private void startSetSoundWithPermission(int requestCode, int soundType)
    {
        permissionRequest = requestCode;
        permissionType = soundType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code is read from the field when OK is pressed, which still
                                // holds the request remembered above.
                                ActivityCompat.requestPermissions(Audio487121.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequest = -1;
                                permissionType = -1;
                                break;
                            default:
                                permissionRequest = -1;
                                permissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequest = -1;
                        permissionType = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1: startSetSound(permissionType, RingtoneManager.TYPE_RINGTONE); break;
                case 2: startSetSound(permissionType, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: startSetSound(permissionType, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }

            permissionRequest = -1;
            permissionType = -1;
        }
    }

    /**
     * The manager service reads the playlist from its static slot rather than from the intent, so
     * the slot is filled before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.torvevio.soudan.sonlikaer.Audio487121.PlaylistManager.action.SAVE", null, this, Audio487121_PlaylistManager.class);
        intent.putExtra("com.torvevio.soudan.sonlikaer.PlaylistManager.extra.FILENAME", "Audio487121_playlist.json");
        Audio487121_PlaylistManager.setLoadedPlaylist(playlist);

        this.startService(intent);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Called on every pause, so the scroll row and current track are stored even if the
        // activity is later destroyed.
        saveScroll();

        retainingInstance = false;
    }

    /**
     * OK and Cancel share one listener and are told apart by the button constant; back or touching
     * outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the blink and leaves
     * the time visible.
     */
    private void resetBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs writable external storage and a playlist. It refuses live streams, and on a device
     * without telephony it refuses the ringtone type. An invalid index reports that the item could
     * not be found. Accepted requests go to SetRingtoneService with the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void startSetSound(int itemIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            AudioItem selectedItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(itemIndex))
                {
                    selectedItem = playlist.getItem(itemIndex);
                }
            }
            else
            {
                Toast.makeText(Audio487121.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (selectedItem != null)
            {
                if (selectedItem.type.isLiveStream())
                {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(Audio487121.this, message, Toast.LENGTH_LONG).show();
                }
                else
                {
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torvevio.soudan.sonlikaer.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.torvevio.soudan.sonlikaer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.torvevio.soudan.sonlikaer.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            }
            else
            {
                Toast.makeText(Audio487121.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == null){ return; }

        int id = v.getId();
        Intent intent;
        if (id == R.id.play)
        {
            // Play hands this playlist to the service and plays its current index, so it restarts
            // this list even if the service was playing another one.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                int trackIndex = 0;
                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.torvevio.soudan.sonlikaer.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.torvevio.soudan.sonlikaer.extra.PLAYER_TYPE", 0);
                this.startService(intent);

                Analytics.logEvent("Audio", "Play", "Audio487121");

                return;
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(intent);
                return;
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
                return;
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this list, previous and next are the service's job. Otherwise
            // only the list's cursor moves and the rows redraw, without starting playback.
            if (isPlayingCurrent())
            {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Audio487121.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrent())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Audio487121.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two shuffle modes and reports the new state in a toast.
            String status = "";

            Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL)
            {
                status = Audio487121.this.getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, status);
            }
            else
            {
                status = Audio487121.this.getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, status);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            String status = "";

            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing the new mode
            // as a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    status = Audio487121.this.getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, status);
                    break;
                case ONE_TRACK:
                    status = Audio487121.this.getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, status);
                    break;
                case ALL_TRACKS:
                    status = Audio487121.this.getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, status);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * The item id carries the track index and the group id the action; onTrackContextMenu adds
     * groups 1, 2, 3, 4 and 6, and those of addPlaybackMenuItems, this way. An id of -1 is not a
     * track item and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1){ return super.onContextItemSelected(item); }

        int requestCode;
        Intent intent;
        switch (item.getGroupId())
        {
            case 1: // Ringtone
            {
                // Write-settings access is checked first; storage permission is checked afterwards
                // inside startSetSoundWithPermission. Request code 1 is mapped to the ringtone
                // type there and in onRequestPermissionsResult.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        startSetSoundWithPermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }

                break;
            }
            case 2: // Notification sound
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        startSetSoundWithPermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }

                break;
            }
            case 3:// Alarm sound
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        startSetSoundWithPermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }

                break;
            }
            case 4:// Share
            {
                if (shareEnabled)
                {
                    Intent sendIntent = null;
                    // Builds the share text from the selected row, not the playing track, with the
                    // same app-name fallback as the toolbar share.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String listeningTo = getListeningToText(audioItem);
                            if (listeningTo.length() == 0)
                            {
                                String appName = ActivityNames.getName(this, activityIndex);
                                listeningTo = this.getString(R.string.listening_to, appName);
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else
                        {
                            Toast.makeText(Audio487121.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio487121.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }

                break;
            }
            case 6: // Track info
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // The item is stored before showDialog, because onPrepareDialog for id 3
                        // reads it to start the lookup.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }
            // Group 15 is handled exactly like 14.
            case 14: // Play
            case 15: // Play
            {
                // Start playing the selected track
                playTrack(trackIndex);

                Analytics.logEvent("Audio", "Play", "Audio487121");
                break;
            }
            case 16: // Pause
            {
                // Pause and stop act only on the row that is the current track of the service's
                // playlist, so a stale menu on another row sends nothing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex))
                {
                    audioService.startPosition = 0;

                    audioService.setRestorePosition(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }

                break;
            }
            case 17: // Stop
            {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex))
                {
                    audioService.startPosition = 0;

                    audioService.setRestorePosition(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }

                break;
            }
            case 18: // Reset position
            {
                if (audioService != null && playlist != null)
                {
                    boolean refresh = false;
                    // For the playing track, the player seeks to 0 and the stored position is
                    // cleared. For any other row only the stored position is cleared, which needs
                    // the cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex))
                    {
                        audioService.startPosition = 0;

                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setSavedPosition(playlist.getUri(trackIndex), 0);
                        }

                        refresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setSavedPosition(playlist.getUri(trackIndex), 0);

                        refresh = true;
                    }

                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            case 11: // Download and play
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one, and the play and load intents would overwrite each other.
                        requestCode = RequestCodes.next();

                        String contentText = audioItem.title;
                        intent = new Intent("com.torvevio.soudan.sonlikaer.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.torvevio.soudan.sonlikaer.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.torvevio.soudan.sonlikaer.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            intent.putExtra("com.torvevio.soudan.sonlikaer.extra.PLAYLIST_ID", playlist.id);
                        }

                        intent.putExtra("com.torvevio.soudan.sonlikaer.extra.PLAYLIST_MANAGER_PREFIX", Audio487121_PlaylistManager.getActionPrefix());
                        if (contentText != null && !contentText.isEmpty())
                        {
                            intent.putExtra("com.torvevio.soudan.sonlikaer.extra.TITLE", contentText);
                        }

                        // The play intent also carries a PendingIntent that reloads this screen's
                        // playlist file, so the service can rebuild the playlist when the download
                        // finishes.
                        Intent loadIntent = Audio487121_PlaylistManager.createLoadIntent(this, "Audio487121_playlist.json");
                        int loadRequestCode = RequestCodes.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                        intent.putExtra("com.torvevio.soudan.sonlikaer.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playPendingIntent != null)
                        {
                            // With the cache service bound the download is asked for directly.
                            // Otherwise the same request is sent as a DOWNLOAD intent with
                            // autoplay set and the play PendingIntent attached.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.torvevio.soudan.sonlikaer.AudioCache.action.DOWNLOAD", null, Audio487121.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torvevio.soudan.sonlikaer.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.torvevio.soudan.sonlikaer.extra.AUTOPLAY", true);
                                intent.putExtra("com.torvevio.soudan.sonlikaer.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }

                            Analytics.logEvent("Audio", "Play", "Audio487121");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
            case 12: // Download
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Without a bound cache service the download is requested by intent with
                        // autoplay off.
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.torvevio.soudan.sonlikaer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torvevio.soudan.sonlikaer.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.torvevio.soudan.sonlikaer.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }

                break;
            }
            case 13: // Cancel download
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        AudioCacheService serviceInstance = audioCacheService;
                        String fileName = audioItem.uri;
                        if (serviceInstance.currentCache != null && fileName != null && fileName.length() > 0)
                        {
                            // Cancelling only makes sense while the download is queued or running;
                            // the request carries the current time and the cache file name.
                            CacheItem.CacheState cacheState = serviceInstance.currentCache.getState(fileName);
                            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
                            {
                                intent = new Intent("com.torvevio.soudan.sonlikaer.FileDownloader.action.CANCEL", null, serviceInstance.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.torvevio.soudan.sonlikaer.extra.FROM_URI", fileName);
                                long timestamp = System.currentTimeMillis();
                                intent.putExtra("com.torvevio.soudan.sonlikaer.extra.TIMESTAMP", timestamp);
                                intent.putExtra("com.torvevio.soudan.sonlikaer.extra.AUDIO_CACHE_FILENAME", serviceInstance.currentFileName);
                                serviceInstance.startService(intent);
                            }
                        }
                    }
                }

                break;
            }

            case 19: // Delete
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Deletion also works while the cache service is unbound, through a DELETE
                        // intent.
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.torvevio.soudan.sonlikaer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.torvevio.soudan.sonlikaer.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions are ignored, so taps that do not resolve to a row start nothing.
        if (position < 0)
        {
            return;
        }

        // Start playing the selected track
        playTrack(position);

        // Report play
        Analytics.logEvent("Audio", "Play", "Audio487121");
    }

    /**
     * An invalid index or missing playlist leaves the menu empty. Each entry carries the track
     * index as its item id and the action as its group id, which is how onContextItemSelected
     * decodes it. The ringtone entry also needs hasTelephony, matching the refusal in
     * startSetSound.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist == null){ return; }
        if (!playlist.isValidIndex(trackIndex)){ return; }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            addPlaybackMenuItems(menu, trackIndex, audioItem);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Play, or pause and stop for the current track; download and download-and-play for a remote
     * file that is not downloaded, cancel while its download is queued or running, delete once it
     * is downloaded; reset position for anything but a live stream.
     */
    private void addPlaybackMenuItems(ContextMenu menu, int trackIndex, AudioItem audioItem)
    {
        // isPlayingCurrent already guarantees a non-null playlist and service for the calls that
        // follow.
        boolean isCurrent = isPlayingCurrent() && playlist.isCurrentTrack(trackIndex);
        if (isCurrent && audioService.isPlaying())
        {
            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
        }
        else
        {
            menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
        }

        // Stop is offered for the current track while it is playing or paused.
        if (isCurrent && !audioService.isStopped())
        {
            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
        }

        if (audioCacheService != null)
        {
            boolean downloaded = audioCacheService.isCached(audioItem.uri);
            CacheItem.CacheState cacheState = audioCacheService.getItem(audioItem.uri).state;
            if (audioItem.isRemote() && !audioItem.type.isLiveStream())
            {
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (!downloaded)
                {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
            }

            // Delete appears for any downloaded file, including local items, alongside the
            // remote-only download entries.
            if (downloaded)
            {
                menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
            }
        }

        if (!audioItem.type.isLiveStream())
        {
            menu.add(18, trackIndex, 0, R.string.audio_context_menu_reset_position);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, and binds the cache service
     * unless it is bound. It registers the four receivers with LocalBroadcastManager, so only
     * broadcasts from inside this app reach them. broadcastManager was created in onCreate, which
     * always runs before the first onStart.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent;
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            intent = new Intent("com.torvevio.soudan.sonlikaer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torvevio.soudan.sonlikaer.extra.PLAYER_TYPE", 0);
            Audio487121.this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is registered only while its field is null, and onStop nulls it after
        // unregistering, so a start without a matching stop never registers it twice.
        if (audioReceiver == null)
        {
            filter = new IntentFilter("com.torvevio.soudan.sonlikaer.broadcast.STATE_CHANGED");
            filter.addAction("com.torvevio.soudan.sonlikaer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torvevio.soudan.sonlikaer.broadcast.POSITION_CHANGED");
            filter.addAction("com.torvevio.soudan.sonlikaer.broadcast.TRACK_CHANGED");
            filter.addAction("com.torvevio.soudan.sonlikaer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            filter = new IntentFilter("com.torvevio.soudan.sonlikaer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torvevio.soudan.sonlikaer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            filter = new IntentFilter("com.torvevio.soudan.sonlikaer.Audio487121.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torvevio.soudan.sonlikaer.Audio487121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torvevio.soudan.sonlikaer.Audio487121.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torvevio.soudan.sonlikaer.Audio487121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torvevio.soudan.sonlikaer.Audio487121.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            filter = new IntentFilter("com.torvevio.soudan.sonlikaer.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.torvevio.soudan.sonlikaer.AudioCache.broadcast.LOADED");
            filter.addAction("com.torvevio.soudan.sonlikaer.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Redraws the controls at once; the service may already be bound from before, while a
        // fresh bind updates them again on connection.
        Audio487121.this.updateSeekBar();
    }

    private AudioServiceReceiver audioReceiver;

    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache sync, unbinds both services and unregisters all four receivers. It then drops the
     * view references that updateSeekBar and setTrackTitle look up again, and stops the spinner.
     * The bound flags are reset by hand here, since unbinding does not call onServiceDisconnected.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio487121_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            Audio487121.this.unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        titleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /**
     * Coming back to an expandable playlist reads the manager's stored status: EXPANDED expands
     * again, and SAVED reloads the saved file with a one-day maximum age of 86,400,000 ms
     * (1×24×60×60×1000).
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refreshAds();
            ExpandStatus status = Audio487121_PlaylistManager.readStatus(this);
            if (status == ExpandStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == ExpandStatus.SAVED)
            {
                loadPlaylist(1 * 24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause sets the
        // flag back to false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Inflates the controls stub and wires the buttons, then sets up the recycler and finds
     * activityIndex. It restores track-info and refresh state and reads the auto-play extras. It
     * then either asks the manager to load an expandable playlist or builds the fixed one from
     * resources, and it finishes by applying the toolbar theme. The services are not bound yet, so
     * playback actions wait for onServiceConnected or refreshList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(Audio487121.this);
        this.setToolbarTitle(R.string.Audio487121_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            // If inflation yields no view, the stub is hidden so it takes no space.
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1)
        {
            String[] names = getResources().getStringArray(R.array.activity_000_classes);
            String activityName = this.getClass().getName();
            String packageName = this.getPackageName() + ".";

            int activityIndex = -1;
            // Compares the full class name with the package name plus each listed entry. For
            // example, an entry "Audio487121" matches when the class is the package name followed
            // by ".Audio487121". No match leaves -1.
            for (int i = 0, count = names.length; i < count; i++)
            {
                if (activityName.equals(packageName + names[i]))
                {
                    activityIndex = i;
                    break;
                }
            }

            this.activityIndex = activityIndex;
        }

        boolean hasTrackInfo = false;
        // A pending lookup or an open info dialog counts as track info. It makes the later
        // playlist load use a maximum age of 0 instead of one day.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                hasTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // The first track plays automatically only on a fresh launch that did not come from the
        // notification.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its JSON file, and the
        // refresh item is needed. Otherwise a fixed playlist is built directly from the four
        // resource arrays and shown at once.
        if (!Audio487121_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefresh = true;

                long maxAge = 0;
                if (!showingTrackInfo && !hasTrackInfo)
                {
                    // One day in milliseconds: 1×24×60×60×1000 = 86,400,000.
                    maxAge = 1 * 24 * 60 * 60 * 1000L;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio487121/playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpandState.FIXED;
                Resources res = this.getResources();
                expander.setTracks(res.getStringArray(R.array.Audio487121_track_files),
                        res.getStringArray(R.array.Audio487121_track_titles),
                        res.getStringArray(R.array.Audio487121_track_descriptions),
                        res.getStringArray(R.array.Audio487121_track_types));
                expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else
        {
            // The manager is already busy from an earlier instance. A fresh start decides
            // expandability itself, while a restored one keeps the saved flags, and a running
            // expansion shows the spinner.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }

            if (Audio487121_PlaylistManager.isExpanding(this))
            {
                startRefreshIndicator();
            }
        }

        Audio487121.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowMgr = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 is the int 0xFFFFFFFF, which makes applyToolbarTheme take its colours from the
        // toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same container once the delayed ad load fires.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any pending track-info lookup so its callback does not post dialogs to a finished
     * activity, and drops the service reference that onStop leaves in place.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification sound and alarm sound for the
     * remembered track index. A denial does nothing, other codes go to the superclass, and the
     * pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSound(permissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSound(permissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSound(permissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequest = -1;
        permissionType = -1;
    }

    // Blinks the current time while playback is paused
    private DelayedRunner blinker = new DelayedRunner(new Runnable()
    {
        // Each run flips the current-time text between visible and invisible. The pause paths post
        // the blinker's runnable, and resetBlink stops it and leaves the text visible.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
}
