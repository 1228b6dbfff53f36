/*
 * Drives the audio cache through a DeviceHost in three ways: the screen's row menu, direct calls
 * on AudioCacheService and raw FileDownloader intents. A local host serves the remote files. Each
 * test gets a fresh host in setUp and has it closed in tearDown. Tests that simulate a restart
 * close the host themselves and build a new one, so the field always points at the live host.
 * host.settle runs pending work to completion, while idling only the main looper shows
 * intermediate states such as Queued.
 */
package com.torvevio.soudan.sonlikaer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    /**
     * The one remote playlist track, shown in row 2.
     */
    private static final String REMOTE = "http://localhost:8487/files/remote.wav";
    private static final String EXTRA = "com.torvevio.soudan.sonlikaer.extra.";
    private static final String DOWNLOADER = "com.torvevio.soudan.sonlikaer.FileDownloader.";
    private static final String CACHE_ACTION = "com.torvevio.soudan.sonlikaer.AudioCache.action.";

    private DeviceHost host;
    private AudioCacheService cache;
    private Audio487121 screen;

    @Before
    public void setUp() throws Exception
    {
        host = new DeviceHost();
        // The service is taken from the host rather than bound, so tests call its methods
        // directly.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    /**
     * Opens the row's context menu and selects the item with that group id. The tests use 11 for
     * download and play, 12 download, 13 cancel, 18 reset position and 19 delete.
     */
    private void choose(int track, int group)
    {
        ContextMenu menu = host.openTrackMenu(screen, track);
        screen.onContextItemSelected(DeviceHost.findItem(menu, group));
    }

    private String rowState(int track)
    {
        TextView state = (TextView) DeviceHost.row(screen, track).findViewById(R.id.track_state);
        // Matches the adapter: a hidden label counts as no state.
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }

    private byte[] served() throws Exception
    {
        // The bytes the local host serves for the remote track, compared with the stored copy.
        return Files.readAllBytes(new File(host.remoteHost.folder, "remote.wav").toPath());
    }

    /**
     * A start request for FileDownloader with the extras it reads. text/html is listed as
     * unacceptable, which anHtmlAnswerIsRefusedWithOneError relies on.
     */
    private Intent downloadRequest(String uri, File to)
    {
        Intent intent = new Intent(host.app, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "TO_PATH", to.getPath());
        intent.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", unacceptable);
        return intent;
    }

    @Test
    public void aDownloadFromTheRowMenuHoldsTheServedBytesAndSurvivesARestart() throws Exception
    {
        screen = host.launch().get();
        // Row 0's track gets no download entry, unlike the remote row 2.
        assertNull(DeviceHost.findItem(host.openTrackMenu(screen, 0), 12));

        choose(2, 12);
        // Idling only the main looper lets the request reach the row before the worker runs, so
        // the intermediate Queued label is visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Queued", rowState(2));
        host.settle();

        assertEquals("Downloaded", rowState(2));
        assertArrayEquals(served(), Files.readAllBytes(new File(cache.getItemPath(REMOTE)).toPath()));
        assertFalse(cache.isPending(REMOTE));
        // The cache service leaves the foreground once no download is pending.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A new process finds the download through the saved cache file.
        screen.finish();
        host.close();
        host = new DeviceHost();
        cache = host.service(AudioCacheService.class);
        screen = host.launch().get();
        assertTrue(cache.isCached(REMOTE));
        assertEquals("Downloaded", rowState(2));
        // The delete entry, offered only for downloaded tracks, is back after the restart.
        assertNotNull(DeviceHost.findItem(host.openTrackMenu(screen, 2), 19));
    }

    @Test
    public void aDownloadWhoseFileWentIsNoLongerListedOnceTheCacheLoads() throws Exception
    {
        screen = host.launch().get();
        choose(2, 12);
        host.settle();
        screen.finish();
        host.close();
        // The file is removed while no host is running, so the next load is the first to find it
        // missing.
        assertTrue(new File(cache.getItemPath(REMOTE)).delete());

        host = new DeviceHost();
        cache = host.service(AudioCacheService.class);
        screen = host.launch().get();

        assertFalse(cache.isCached(REMOTE));
        assertEquals("", rowState(2));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFileOnceItsPlaylistIsLoaded()
    {
        screen = host.launch().get();
        AudioService player = host.service(AudioService.class);

        choose(2, 11);
        // The player lost its playlist meanwhile, so it has the playlist file loaded first.
        player.setPlaylist(null);
        host.settle();

        assertTrue(cache.isCached(REMOTE));
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(REMOTE, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void downloadAndPlayPlaysOnceThePlaylistIsExpandedWhenItsFileIsGone()
    {
        screen = host.launch().get();
        AudioService player = host.service(AudioService.class);

        choose(2, 11);
        player.setPlaylist(null);
        // The player must now rebuild its playlist without the saved playlist file.
        assertTrue(host.app.getFileStreamPath("Audio487121_playlist.json").delete());
        host.settle();

        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(REMOTE, player.getCurrentItem().uri);
    }

    @Test
    public void aQueuedDownloadIsCancelledFromTheRowMenu()
    {
        screen = host.launch().get();
        List<Intent> results = host.listen(DOWNLOADER + "broadcast.DOWNLOADED", DOWNLOADER + "broadcast.CANCELLED");

        choose(2, 12);
        // Cancel is chosen before settle, while the download is still queued, so it never yields
        // DOWNLOADED.
        choose(2, 13);
        host.settle();

        assertEquals(1, results.size());
        assertEquals(DOWNLOADER + "broadcast.CANCELLED", results.get(0).getAction());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(REMOTE).state);
        // CANCELLED is kept as the item's state; its path still resolves, but nothing was written
        // there.
        assertFalse(cache.isCached(REMOTE));
        assertFalse(new File(cache.getItemPath(REMOTE)).exists());
        assertEquals("", rowState(2));
    }

    @Test
    public void aRunningDownloadStopsOnCancel() throws Exception
    {
        File to = new File(host.app.getCacheDir(), "live.wav");
        List<Intent> results = host.listen(DOWNLOADER + "broadcast.DOWNLOADING", DOWNLOADER + "broadcast.CANCELLED");
        host.app.startService(downloadRequest("http://localhost:8487/live", to));
        host.deliverStarts();
        // Waits up to 500 rounds of 10 ms, about five seconds, for the DOWNLOADING broadcast. Each
        // round idles the main looper so the local broadcast can be delivered.
        for (int i = 0; i < 500 && results.isEmpty(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(DOWNLOADER + "broadcast.DOWNLOADING", results.get(0).getAction());

        Intent cancel = new Intent(DOWNLOADER + "action.CANCEL", null, host.app, FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", "http://localhost:8487/live");
        cancel.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        host.app.startService(cancel);
        host.settle();

        assertEquals(2, results.size());
        assertEquals(DOWNLOADER + "broadcast.CANCELLED", results.get(1).getAction());
        assertFalse(to.exists());
        // Neither the target nor the temporary file that AudioCacheMap names for it may remain.
        assertFalse(new File(AudioCacheMap.getTempPathOf(to.getPath())).exists());
    }

    @Test
    public void anHtmlAnswerIsRefusedWithOneError()
    {
        File to = new File(host.app.getCacheDir(), "page.wav");
        List<Intent> results = host.listen(DOWNLOADER + "broadcast.DOWNLOADED", DOWNLOADER + "broadcast.ERROR",
                DOWNLOADER + "broadcast.CANCELLED");

        host.app.startService(downloadRequest("http://localhost:8487/", to));
        host.settle();

        // One broadcast in all: the refusal is not also reported as cancelled.
        assertEquals(1, results.size());
        assertEquals(DOWNLOADER + "broadcast.ERROR", results.get(0).getAction());
        assertTrue(results.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(to.exists());
    }

    @Test
    public void deleteRemovesTheDownload()
    {
        screen = host.launch().get();
        choose(2, 12);
        host.settle();
        File file = new File(cache.getItemPath(REMOTE));
        assertTrue(file.exists());

        choose(2, 19);
        host.settle();

        assertFalse(file.exists());
        assertFalse(cache.isCached(REMOTE));
        assertEquals("", rowState(2));
    }

    @Test
    public void theScreensOwnCacheFileIsMergedAndRemoved() throws Exception
    {
        // A cache file under the screen's own name, holding a file name and a saved position of
        // 1200 for the remote track.
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setFileName(REMOTE, "old.wav");
        old.setSavedPosition(REMOTE, 1200);
        old.save(host.app, "Audio487121_cache.dat");

        screen = host.launch().get();

        assertEquals(1200, cache.getItem(REMOTE).savedPosition);
        assertFalse(host.app.getFileStreamPath("Audio487121_cache.dat").exists());
        // The name is recorded as not found once the file has been merged and deleted.
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio487121_cache.dat"));
        // The merge is saved under the shared name when the cache service goes.
        cache.onDestroy();
        host.settle();
        assertEquals(1200, AudioCacheMap.load(host.app, "audio_cache.dat").getItem(REMOTE).savedPosition);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsMarkedInThatFile() throws Exception
    {
        screen = host.launch().get();
        cache.download(REMOTE, false, false, null);
        // The loaded cache file is switched before the download ends. The result must land in the
        // shared file the download was started for, not in the one now loaded.
        cache.loadCache("other.dat", false);
        host.settle();

        assertFalse(cache.isCached(REMOTE));
        assertTrue(AudioCacheMap.load(host.app, "audio_cache.dat").isCached(REMOTE));
    }

    @Test
    public void resetPositionSeeksTheCurrentTrackAndClearsAnothersSavedPosition()
    {
        screen = host.launch().get();
        AudioService player = host.service(AudioService.class);
        // One second of play, then pause, stores a saved position of at least 1000 for track 0.
        host.advance(1000);
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(cache.getItem("welcome.wav").savedPosition >= 1000);

        // Reset on the current track seeks it to 0 and clears its saved position.
        choose(0, 18);
        host.settle();
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, cache.getItem("welcome.wav").savedPosition);

        screen.findViewById(R.id.play).performClick();
        host.advance(1000);
        // Switching to row 1 saves track 0's position again, so the second reset acts on a track
        // that is no longer current.
        DeviceHost.row(screen, 1).performClick();
        host.settle();
        assertTrue(cache.getItem("welcome.wav").savedPosition > 0);
        choose(0, 18);
        assertEquals(0, cache.getItem("welcome.wav").savedPosition);
        // Resetting another track leaves the current index unchanged.
        assertEquals(1, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aRepeatedRequestWhilePendingStartsOneDownloadWithOneResult()
    {
        screen = host.launch().get();
        List<Intent> results = host.listen(AudioCacheService.BROADCAST_DOWNLOADED);

        assertTrue(cache.download(REMOTE, false, false, null));
        // A second request while the first is pending is accepted but starts no new download.
        assertTrue(cache.download(REMOTE, false, false, null));
        assertTrue(cache.isPending(REMOTE));
        host.settle();

        assertEquals(1, results.size());
        assertFalse(cache.isPending(REMOTE));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Already downloaded: no new download.
        results.clear();
        // Returns true for a track already downloaded, yet no download and no DOWNLOADED broadcast
        // follow.
        assertTrue(cache.download(REMOTE, false, false, null));
        host.settle();
        assertEquals(0, results.size());
        assertEquals(CacheItem.CacheState.READY, cache.getItem(REMOTE).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Nowhere to write it: no download, and no notification.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With external storage removed, the request is refused outright and the service stays out
        // of the foreground.
        assertFalse(cache.download("http://localhost:8487/files/stream.wav", false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadForAnotherCacheFileEndsItsNotification()
    {
        screen = host.launch().get();
        String missing = "http://localhost:8487/files/missing.wav";
        cache.download(missing, false, false, null);
        // The missing file fails on the host while another cache file is loaded; the pending mark
        // and the foreground state must still clear.
        cache.loadCache("other.dat", false);
        host.settle();

        assertFalse(cache.isPending(missing));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceWentStillClearsTheItem()
    {
        screen = host.launch().get();
        choose(2, 12);
        host.settle();
        File file = new File(cache.getItemPath(REMOTE));

        choose(2, 19);
        // The service is destroyed before the delete's worker finishes; the static getCache lookup
        // shows that the item was cleared anyway.
        cache.onDestroy();
        host.settle();

        assertFalse(file.exists());
        assertFalse(AudioCacheService.getCache("audio_cache.dat").isCached(REMOTE));
    }

    @Test
    public void aChangeMadeWhileTheCacheFileIsWrittenIsSavedAfterwards() throws Exception
    {
        screen = host.launch().get();
        host.app.startService(new Intent(CACHE_ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.deliverStarts();
        // The saver writes the file; its answer waits on the main looper.
        host.idleWorkers();
        Thread.sleep(5);
        cache.setItemStatus(REMOTE, CacheItem.CacheState.PAUSED);
        host.settle();

        cache.onDestroy();
        host.settle();
        assertEquals(CacheItem.CacheState.PAUSED, AudioCacheMap.load(host.app, "audio_cache.dat").getState(REMOTE));
    }

    @Test
    public void aLoadAskedForWhileTheCacheFileIsSavedStartsOnceTheSaveEnds()
    {
        screen = host.launch().get();
        String saved = "com.torvevio.soudan.sonlikaer.AudioCacheSaver.broadcast.SAVED";
        String loaded = "com.torvevio.soudan.sonlikaer.AudioCacheLoader.broadcast.LOADED";
        List<Intent> results = host.listen(saved, loaded);

        // Delivered straight to the service: a save, then a load, one after the other.
        cache.onStartCommand(new Intent(CACHE_ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class), 0, 1);
        cache.onStartCommand(new Intent(CACHE_ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class), 0, 2);
        // While the save is pending, no start of AudioCacheLoader may have been requested.
        for (Intent started : shadowOf(host.app).getAllStartedServices())
        {
            assertNotEquals(AudioCacheLoader.class.getName(), started.getComponent().getClassName());
        }
        host.settle();

        // Both finish, SAVED strictly before LOADED.
        assertEquals(2, results.size());
        assertEquals(saved, results.get(0).getAction());
        assertEquals(loaded, results.get(1).getAction());
    }
}
