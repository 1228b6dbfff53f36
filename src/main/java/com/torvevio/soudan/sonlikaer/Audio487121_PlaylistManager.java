package com.torvevio.soudan.sonlikaer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Similar to AudioService for playing sounds, this class is an IntentService for loading,
 * expanding and saving playlist files on the device.
 */
public class Audio487121_PlaylistManager extends IntentService {
  // Actions parsed by this service.
  private static final String ACTION_PREFIX =
      "com.torvevio.soudan.sonlikaer.Audio487121.PlaylistManager.action.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
  private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

  // Extra parameter names given to service actions.
  private static final String EXTRA_PREFIX =
      "com.torvevio.soudan.sonlikaer.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  // Amount of time by which the file must be older to "expire".
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  // Actions broadcasted by this service after attempts to load a playlist.
  private static final String BROADCAST_PREFIX =
      "com.torvevio.soudan.sonlikaer.Audio487121.PlaylistManager.broadcast.";
  private final static String BROADCAST_PLAYLIST_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private final static String BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private final static String BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private final static String BROADCAST_PLAYLIST_SAVED =
      BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private final static String BROADCAST_ERROR =
      BROADCAST_PREFIX + "ERROR";

  // String keys for extras on broadcast intents.
  private final static String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "PLAYLIST_ID";
  private final static String EXTRA_STATUS =
      EXTRA_PREFIX + "STATUS";

  // SharedPreferences file holding the status of the service, readable by other components.
  private static final String SHARED_PREFERENCES_FILE =
      "com.torvevio.soudan.sonlikaer.Audio487121.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";

  // Current status of the service
  private volatile ExpandStatus status = ExpandStatus.UNKNOWN;

  // Checked during loading of the playlist to see if we've been cancelled
  private volatile boolean cancelled;

  // The most recently loaded playlist. Until then it's null
  private static Playlist loadedPlaylist;

  // PlaylistFileLoader and PlaylistExpander currently in use
  private volatile Playlist.PlaylistFileLoader fileLoader;
  private volatile Playlist.PlaylistExpander expander;

  // Sends the broadcasts of this service
  private LocalBroadcastManager broadcastManager;

  public Audio487121_PlaylistManager() {
    super("Audio487121_PlaylistManager");
  }

  /**
   * Gets an intent that loads a playlist from a file stored on the device.
   */
  static Intent createLoadIntent(Context context, String file_name) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio487121_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, file_name);
    // Zero disables the age check in loadPlaylist, which only applies a limit greater than zero,
    // so files loaded through this intent never count as stale. An intent without this extra gets
    // the 86400000 ms default in onHandleIntent instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  /**
   * Internal method to actually load the Playlist from the file and return it.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    // Stored in the volatile field so that onStartCommand and onDestroy, which run outside the
    // worker thread, can mark this loader as cancelled.
    fileLoader = new Playlist.PlaylistFileLoader();

    Playlist playlist = null;
    // Load the playlist details from the file on device.
    if (fileLoader != null) {
      try {
        // Taken before the load, so the time spent reading the file does not add to the file's
        // age.
        long currentTime = System.currentTimeMillis();
        fileLoader.load(this, fileName);
        if (!fileLoader.isCancelled() &&
            !(fileLoader.state == Playlist.PlaylistFileLoader.LoadState.FAILED)) {
          // the file was loaded at least successfully.
          // If maxAgeMillisecs is specified, check to see if we should return a null instead.
          long fileAgeMillisecs = currentTime - fileLoader.timestamp;
          // A negative age, meaning the timestamp lies in the future, also counts as stale. With
          // the 86400000 ms default (24 h), a file 90000000 ms old returns null with STALE.
          if (maxAgeMillisecs > 0 &&
              (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
            setStatus(ExpandStatus.STALE);
            return null;
          }
          // Construct the Playlist from the PlaylistFileLoader.
          playlist = new Playlist(fileLoader, this);
          setStatus(ExpandStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        } else if (fileLoader.state == Playlist.PlaylistFileLoader.LoadState.FAILED) {
          setStatus(ExpandStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(ExpandStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(ExpandStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Internal method to read status from the preferences file.
   * @return service status
   */
  static ExpandStatus readStatus(ContextWrapper contextWrapper) {
    ExpandStatus status = ExpandStatus.UNKNOWN;

    SharedPreferences sharedPreferences = contextWrapper
        .getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE);
    if (sharedPreferences != null) {
      if (sharedPreferences.contains(KEY_STATUS)) {
        // The stored string must match an ExpandStatus constant name, or valueOf throws
        // IllegalArgumentException.
        status = ExpandStatus.valueOf(
            sharedPreferences.getString(KEY_STATUS, ExpandStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  public static String getActionPrefix() {
    return "com.torvevio.soudan.sonlikaer.Audio487121.PlaylistManager.";
  }

  static void setLoadedPlaylist(Playlist playlist) {
    Audio487121_PlaylistManager.loadedPlaylist = playlist;
  }

  /**
   * Internal method to save an already loaded (and expanded) playlist.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    // Null and empty names are both rejected, so a save after expanding with no filename ends here
    // as ERROR_SAVING.
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(ExpandStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(ExpandStatus.SAVING);

    // Replaces the field, so a cancel or onDestroy during the save sees this loader rather than
    // the one used for loading.
    fileLoader = new Playlist.PlaylistFileLoader(playlist);
    if (fileLoader == null) {
      return;
    }
    try {
      fileLoader.save(this, fileName);
      setStatus(ExpandStatus.SAVED);
      broadcastPlaylistSaved(fileName);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(ExpandStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * The status is kept in memory for broadcastError and persisted for readStatus in other
   * components. Call this before broadcastError, which sends whatever status is current.
   */
  private void setStatus(ExpandStatus status) {
    this.status = status;
    putStatus(KEY_STATUS, status);
  }
  private void broadcastPlaylistSaved(String fileName) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_FILENAME, fileName);

    broadcastManager.sendBroadcast(intent);
  }

  private void putStatus(String key, ExpandStatus value) {
    SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so readers see the new status as soon as setStatus returns.
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Gets the currently loaded playlist.
   */
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Returns true if the status indicates that the playlist is currently expanding.
   * @param contextWrapper (or simple context, such as Activity)
   * @return true if the playlist is currently expanding, otherwise false
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    // Reads the persisted value, so it reports the last status written even when the service is no
    // longer running.
    return readStatus(contextWrapper) == ExpandStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    ExpandStatus status = readStatus(contextWrapper);
    return status == ExpandStatus.LOADING || status == ExpandStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    ExpandStatus status = readStatus(contextWrapper);
    return status == ExpandStatus.SAVING || status == ExpandStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this object, so it must be created before any intent is
    // handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    if (status != ExpandStatus.SAVING) // don't disturb a running save
      if (this.fileLoader != null &&
          (this.fileLoader.state == Playlist.PlaylistFileLoader.LoadState.PENDING ||
              this.fileLoader.state == Playlist.PlaylistFileLoader.LoadState.RUNNING ))
        this.fileLoader.state = Playlist.PlaylistFileLoader.LoadState.CANCELLED;
    // Unlike the file loader, the expander is cancelled even while a save is running.
    if (expander != null &&
        (this.expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
         this.expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING ))
      expander.cancel();
    super.onDestroy();
  }

  /**
   * Called when an intent is sent to the service, to load, save, or expand a playlist.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {
      setStatus(ExpandStatus.LOADING);
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          86400000L);
      Playlist playlist = null;

      if (fileName != null && !"".equals(fileName))
        playlist = loadPlaylist(fileName, maxAgeMillisecs);
      else {
        setStatus(ExpandStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }

      // If we were cancelled, report it as an error.
      if (cancelled || fileLoader != null && fileLoader.isCancelled() ||
          this.expander != null && this.expander.isCancelled()) {
        setStatus(ExpandStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
      } else {
        // Null here covers stale, not found, I/O error and failed loads. The status left by
        // loadPlaylist goes out with the broadcast.
        if (playlist != null) { // it was not loaded as "stale"
          if (playlist != null) { // is this the most redundant test ever?
            // it loaded
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The field is static, so the playlist stays available to the next service instance in
            // the same process.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          // it was not really loaded
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(ExpandStatus.EXPANDING);
      Playlist expanded = null;
      // Copies the static field once, so a later setLoadedPlaylist call cannot change the playlist
      // being expanded.
      final Playlist origPlaylist = loadedPlaylist;
      if (origPlaylist == null) {
        // Nothing has been loaded that could be expanded.
        setStatus(ExpandStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      // All four resource ids are needed. With the default 0, getStringArray throws
      // Resources.NotFoundException.
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // An empty name turns the save off. A null name with the flag set still tries to save and
      // reports ERROR_SAVING.
      final boolean saveAfterUpdating = !"".equals(fileName) &&
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      // If we were cancelled, report it as an error.
      if (cancelled) {
        setStatus(ExpandStatus.CANCELLED_EXPANDING);
        broadcastError(null, origPlaylist.id);
      } else if(origPlaylist != null) {
        // Expand the playlist with the string array resources.
        Resources res = getResources();
        if (res != null) {
          expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
          if (expander != null) {
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);
            expander.artist = origPlaylist.artist;
            expander.description = origPlaylist.description;
            expander.album = origPlaylist.album;
            expander.artwork = origPlaylist.artwork;
            expanded = expander.setTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }

      // If we were cancelled while expanding, report it as an error.
      if (expander != null && this.expander.isCancelled()) {
        setStatus(ExpandStatus.CANCELLED_EXPANDING);
        broadcastError(null, origPlaylist.id);
      } else if (expanded != null) {
        setStatus(ExpandStatus.EXPANDED);
        // AudioService gets the expanded playlist before it replaces loadedPlaylist.
        AudioService.onPlaylistExpanded(expanded);
        // it expanded
        if (expanded != null) {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // A later ACTION_SAVE therefore writes the expanded playlist, not the one first loaded.
          loadedPlaylist = expanded;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

          broadcastManager.sendBroadcast(broadcastIntent);
        }
        if (saveAfterUpdating)
          savePlaylist(expanded, fileName);
      } else { // !expanded
        setStatus(ExpandStatus.ERROR_EXPANDING);
        broadcastError(null, origPlaylist.id);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // savePlaylist may overwrite this with ERROR_SAVING when nothing is loaded or the name is
      // missing.
      setStatus(ExpandStatus.SAVING);
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(loadedPlaylist, fileName);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread, while onHandleIntent runs on the queued worker thread. A
    // cancel therefore takes effect on work already running instead of waiting behind it in the
    // queue.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (fileLoader != null)
        fileLoader.state = Playlist.PlaylistFileLoader.LoadState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    // The cancel intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
