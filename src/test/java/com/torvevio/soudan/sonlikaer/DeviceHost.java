/*
 * Stands in for the device around the app in Robolectric tests: it builds and caches one instance
 * per service class, routes started intents to them, and destroys those that stopped themselves
 * when nothing binds them. Construction wires the shadows once: storage, the media provider, a
 * paused executor for AsyncTask, WAV-based media info and metadata, the service binders, and then
 * starts the remote host. Tests then call launch or the other helpers, each of which ends in
 * settle, which loops over the main looper, started services, background tasks, worker loopers and
 * service teardown until a round finds nothing left. close clears the static state so that a
 * following test begins as a new process would.
 */
package com.torvevio.soudan.sonlikaer;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's part, which Robolectric leaves to its caller: it creates the app's services,
 * registers the binders of those the app binds, hands each service the intents the app starts it
 * with, runs the background work until nothing is left, decodes audio for MediaPlayer and
 * MediaMetadataRetriever from the WAV files themselves, mounts external storage, grants storage,
 * keeps a media store, and runs the remote host on this machine. A started service that stopped
 * itself and that no client binds is destroyed, and the next start creates a new one.
 */
final class DeviceHost
{
    final Application app = RuntimeEnvironment.getApplication();
    final StubHost remoteHost = new StubHost(new File("stubs/host/files"));
    final MediaStoreProvider mediaStore = new MediaStoreProvider();

    /**
     * AsyncTask work waits here until settle calls runAll, so it never runs on its own thread.
     */
    private final PausedExecutorService backgroundTasks = new PausedExecutorService();
    /**
     * One live instance per service class name; removing an entry makes the next service call
     * build and create a fresh one.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * The start id of each service's latest start; a service without an entry was never started
     * since it was last created, so destroyStoppedServices leaves it alone even if it stopped
     * itself.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * WAV bytes of each bundled asset, keyed by the same "asset@offset" name that the file
     * descriptor transform gives the data source, so decode can find them.
     */
    private final Map<String, byte[]> assets = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * One counter shared by all services, so the first start of any service gets id 1 and ids
     * never repeat within a host.
     */
    private int startId;

    DeviceHost() throws IOException
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // From here on, AsyncTask work only runs when settle drains backgroundTasks.
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
        ShadowContentResolver.registerProviderInternal("media", mediaStore);
        // RingtoneManager asks for the sound with the user's id in front of the authority.
        ShadowContentResolver.registerProviderInternal("0@media", mediaStore);

        // Asset file descriptors are told apart by their offset in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : app.getAssets().list("Audio487121"))
        {
            String path = "Audio487121/" + name;
            try (AssetFileDescriptor descriptor = app.getAssets().openFd(path); InputStream in = app.getAssets().open(path))
            {
                byte[] wav = readAll(in);
                // The key must match what the transform above makes of this descriptor, or decode
                // would not find the bytes.
                assets.put("asset@" + descriptor.getStartOffset(), wav);
                // The data source is built exactly as MediaMetadataRetriever will build it from
                // the same descriptor, so its lookup finds these entries.
                addMetadata(DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength()), wav);
            }
        }
        for (File file : remoteHost.folder.listFiles())
        {
            // Metadata for each hosted file is keyed by the URL the app streams it from, with
            // empty headers as the lookup will have them.
            addMetadata(DataSource.toDataSource("http://localhost:" + StubHost.PORT + "/files/" + file.getName(), new HashMap<String, String>()),
                    Files.readAllBytes(file.toPath()));
        }
        // Every MediaPlayer data source is measured by decode; a null answer makes the player
        // refuse the source.
        ShadowMediaPlayer.setMediaInfoProvider(this::decode);

        // Robolectric finds a bound service by the whole intent, else takes its default, the audio
        // service, which screens bind with their actions. The cache service comes first, since
        // the audio service binds it as it is created.
        bindIntents.add(new Intent(app, AudioCacheService.class));
        bindIntents.add(new Intent("com.torvevio.soudan.sonlikaer.audio.action.START", null, app, AudioService.class));
        // Building the binders creates each service through service(), so both exist before any
        // test code runs.
        registerBinders(AudioCacheService.class);
        registerBinders(AudioService.class);
        // The host starts last, after all files it serves have been read for metadata.
        remoteHost.start();
    }

    /**
     * Collects the app's local broadcasts of the given actions, as they arrive.
     */
    List<Intent> listen(String... actions)
    {
        // The list is filled as each broadcast is delivered, so a test reads it after the
        // broadcasts it waits for have been sent.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
        {
            filter.addAction(action);
        }
        // Intents that carry the default category still match, since a filter matches only when it
        // holds each of the intent's categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Answers an activity's pending permission request, as the device does once the user chose.
     */
    static void answerPermissionRequest(Activity activity, int result)
    {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent answer = new Intent();
        // The answer carries one result, which belongs to the first requested permission.
        answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions);
        answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // The hidden dispatch method is reached by reflection; it hands the answer to the
        // activity's onRequestPermissionsResult with the request's code.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    /**
     * Opens the app's screen from its launcher intent, as the launcher does.
     */
    ActivityController<Audio487121> launch()
    {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    ActivityController<Audio487121> launch(Intent intent)
    {
        // setup takes the activity through create, start and resume; settle then runs whatever
        // those steps set going.
        ActivityController<Audio487121> controller = Robolectric.buildActivity(Audio487121.class, intent).setup();
        settle();
        return controller;
    }

    /**
     * Builds a track row's context menu, as a long press on the row does.
     */
    ContextMenu openTrackMenu(Audio487121 screen, int index)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // This calls the row's context menu listener, which fills the builder as a real long press
        // would.
        row(screen, index).createContextMenu(menu);
        return menu;
    }

    /**
     * A track's row, scrolled into view.
     */
    static View row(Audio487121 screen, int index)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        // Measuring and laying out at the list's current size makes it bind a row for the position
        // it scrolled to; findViewByPosition returns null for a position that is still not laid
        // out.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getLayoutManager().findViewByPosition(index);
    }

    /**
     * The item of a context menu's group; null when the menu has none.
     */
    static MenuItem findItem(Menu menu, int group)
    {
        // The first item of the group wins when several share it.
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
            {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Ends the app's process: its static state goes, as a new process would not have it.
     */
    void close()
    {
        remoteHost.stop();
        // Each static holder is emptied so the next launch loads playlists and caches anew.
        Audio487121_PlaylistManager.setLoadedPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio487121_cache.dat", null);
        // Dropping the instance also drops every receiver that listen registered, since a later
        // getInstance builds a new manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
    }

    private void registerBinders(Class<? extends Service> serviceClass)
    {
        // Each bind intent of this class gets its own binder, from the current instance of the
        // service.
        for (Intent intent : bindIntents)
        {
            if (intent.getComponent().getClassName().equals(serviceClass.getName()))
            {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                        service(serviceClass).onBind(intent));
            }
        }
        // A bind whose intent matches no registered one falls back to this default, which
        // therefore answers with the audio service's binder.
        if (serviceClass == AudioService.class)
        {
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                    service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent)
    {
        try
        {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e)
        {
            // An intent naming a class that is not on the test classpath means the test setup is
            // broken, so it fails the test at once.
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass)
    {
        Service service = services.get(serviceClass.getName());
        if (service == null)
        {
            // create() runs onCreate, which is why the audio service can bind the cache service
            // while it is being built.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return (T) service;
    }

    /**
     * Runs everything the app set going, until it is all done: started services, background
     * tasks, worker threads and the main looper, leaving only what is delayed.
     */
    void settle()
    {
        // Each round may set off work for the next, so the loop repeats; after 500 busy rounds it
        // gives up rather than spin forever.
        for (int round = 0; round < 500; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = deliverStarts();
            busy |= backgroundTasks.runAll() > 0;
            idleWorkers();
            busy |= destroyStoppedServices();
            // Worker loopers are idled every round but do not count toward busy; only main looper
            // work, starts, background tasks and teardown do.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle())
            {
                return;
            }
        }
        throw new AssertionError("The device is still busy");
    }

    /**
     * Runs what waits on the worker threads' loopers, such as the intent services' work.
     */
    void idleWorkers()
    {
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            if (looper != Looper.getMainLooper())
            {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * Hands each service the intents it was started with; false when there were none.
     */
    boolean deliverStarts()
    {
        boolean delivered = false;
        Intent intent;
        // Each started intent is taken off the shadow's queue once, so a second call delivers only
        // newer starts.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            // Robolectric lists the intents of bindService calls among the started ones.
            if (!isBindIntent(intent))
            {
                Service service = service(serviceClass(intent));
                // Started again: a stop from before this start no longer counts.
                ShadowService shadow = shadowOf(service);
                // Without clearing these, isStoppedBySelf and the stop ids would still show a stop
                // from before this start, and the service would be torn down after it was started
                // again.
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                ReflectionHelpers.setField(shadow, "stopSelfId", -1);
                ReflectionHelpers.setField(shadow, "stopSelfResultId", -1);
                // For example, starting service A and then B gives them ids 1 and 2, and A later
                // stopping with id 1 matches its latest start.
                lastStartIds.put(service.getClass().getName(), ++startId);
                service.onStartCommand(intent, 0, startId);
                delivered = true;
            }
        }
        return delivered;
    }

    /**
     * Destroys each service that stopped itself, with no id or with the id of its latest start,
     * and that no client binds; one that the app binds is made anew for its next bind. False when
     * there was none.
     */
    private boolean destroyStoppedServices()
    {
        // The instrumentation keeps which component each connection was bound to only in a private
        // map, read here by reflection.
        Map<ServiceConnection, Object> connections = ReflectionHelpers.getField(
                shadowOf(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForServiceConnection");
        List<String> bound = new ArrayList<>();
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
        {
            ComponentName component = connections.containsKey(connection)
                    ? ReflectionHelpers.<ComponentName>getField(connections.get(connection), "componentNameForBindService") : null;
            if (component != null)
            {
                bound.add(component.getClassName());
            }
        }
        List<Service> destroyed = new ArrayList<>();
        for (Iterator<Service> it = services.values().iterator(); it.hasNext(); )
        {
            Service service = it.next();
            ShadowService shadow = shadowOf(service);
            Integer lastStartId = lastStartIds.get(service.getClass().getName());
            // A plain stopSelf leaves both ids at -1 and always counts; a stopSelf with an id
            // counts only for the latest start, so with starts 3 and 5, a stop with id 3 keeps the
            // service alive.
            if (lastStartId != null && shadow.isStoppedBySelf() && !bound.contains(service.getClass().getName())
                    && ((shadow.getStopSelfId() == -1 && shadow.getStopSelfResultId() == -1)
                    || shadow.getStopSelfId() == lastStartId || shadow.getStopSelfResultId() == lastStartId))
            {
                it.remove();
                lastStartIds.remove(service.getClass().getName());
                destroyed.add(service);
            }
        }
        // onDestroy and re-registering run after the walk over the map, because registerBinders
        // puts a new instance into services, which would break the iterator mid-loop.
        for (Service service : destroyed)
        {
            service.onDestroy();
            // The binders are rebuilt now so the next bind reaches the new instance and not the
            // destroyed one.
            registerBinders(service.getClass());
        }
        return !destroyed.isEmpty();
    }

    /**
     * The device's managed dialogs, which Activity's own code keeps: onPrepareDialog runs on every
     * show, removeDialog dismisses, and the dialogs are saved and restored with the activity.
     * Registered in robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity
    {
        @RealObject
        private Activity activity;

        @Implementation
        protected void showDialog(int id)
        {
            // Direct calls run Activity's own dialog code rather than the plain ShadowActivity
            // implementation, so onCreateDialog and onPrepareDialog run as on a device.
            reflector(ActivityDialogs.class, activity).showDialog(id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args)
        {
            return reflector(ActivityDialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id)
        {
            reflector(ActivityDialogs.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id)
        {
            reflector(ActivityDialogs.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ActivityDialogs
    {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    private boolean isBindIntent(Intent intent)
    {
        for (Intent bindIntent : bindIntents)
        {
            // filterEquals compares action, data, type, component and categories but not extras,
            // so a bind intent with extras still counts as a bind.
            if (bindIntent.filterEquals(intent))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets time pass on the device, running what falls due, and settles.
     */
    void advance(long millis)
    {
        // Only tasks due within the given time run, in order of their time; settle then runs what
        // they set going.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /**
     * The decoder: the duration of the WAV that the source names; none for a source it can't
     * read, which MediaPlayer then refuses. A live stream has no duration and no end.
     */
    private ShadowMediaPlayer.MediaInfo decode(DataSource source)
    {
        // For assets this is the "asset@offset" name from the transform, otherwise a URL or a file
        // path.
        String name = ReflectionHelpers.getField(source, "dataSource");
        try
        {
            if (assets.containsKey(name))
            {
                return new ShadowMediaPlayer.MediaInfo(getDurationMillis(assets.get(name)), 0);
            }
            if (name.startsWith("http"))
            {
                HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
                try
                {
                    // Any status other than 200, such as a missing file, makes the player refuse
                    // the source.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    {
                        return null;
                    }
                    // An unknown length, which a response without a Content-Length gives, marks a
                    // live stream.
                    if (connection.getContentLengthLong() < 0)
                    {
                        // A stream plays on until it is stopped: an event far ahead keeps
                        // MediaPlayer from completing it.
                        ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(-1, 0);
                        stream.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
                        return stream;
                    }
                    return new ShadowMediaPlayer.MediaInfo(getDurationMillis(readAll(connection.getInputStream())), 0);
                }
                finally
                {
                    connection.disconnect();
                }
            }
            // Any other source is read as a file path; a missing file throws and is answered with
            // null.
            return new ShadowMediaPlayer.MediaInfo(getDurationMillis(Files.readAllBytes(new File(name).toPath())), 0);
        }
        catch (IOException | RuntimeException e)
        {
            // Failed reads, unparsable WAVs and a data chunk before its fmt chunk, which divides
            // by a zero byte rate, all end here as an unreadable source.
            return null;
        }
    }

    private static int getDurationMillis(byte[] wav)
    {
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = 0;
        // The walk starts after the 12-byte RIFF header; each chunk has a 4-byte id and a
        // little-endian 4-byte size, and odd sizes are padded to even, so a size of 5 moves on by
        // 8 + 6 = 14 bytes.
        for (int at = 12; at + 8 <= wav.length; at += 8 + ((buffer.getInt(at + 4) + 1) & ~1))
        {
            String chunk = new String(wav, at, 4);
            if (chunk.equals("fmt "))
            {
                // The byte rate sits 8 bytes into the fmt chunk's data, after its format, channel
                // count and sample rate fields.
                byteRate = buffer.getInt(at + 16);
            }
            else if (chunk.equals("data"))
            {
                // The duration is data bytes over bytes per second, in milliseconds: 88200 data
                // bytes at a byte rate of 44100 give 2000 ms; the product is taken in long so
                // large data chunks do not overflow.
                return (int) (buffer.getInt(at + 4) * 1000L / byteRate);
            }
        }
        // A file with no data chunk, or no RIFF chunks at all, is rejected here.
        throw new IllegalArgumentException("Not a WAV file");
    }

    /**
     * The title, artist, album and year of a WAV's INFO list, as the metadata reader gives them.
     */
    private static void addMetadata(DataSource source, byte[] wav)
    {
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        Map<String, Integer> keys = new HashMap<>();
        keys.put("INAM", MediaMetadataRetriever.METADATA_KEY_TITLE);
        keys.put("IART", MediaMetadataRetriever.METADATA_KEY_ARTIST);
        keys.put("IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM);
        keys.put("ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The chunk walk is the same as in getDurationMillis; only LIST chunks whose list type is
        // INFO are searched for tags.
        for (int at = 12; at + 8 <= wav.length; at += 8 + ((buffer.getInt(at + 4) + 1) & ~1))
        {
            if (new String(wav, at, 4).equals("LIST") && new String(wav, at + 8, 4).equals("INFO"))
            {
                // end is the first byte after this LIST chunk, so the tag walk cannot run into the
                // following chunk.
                int end = at + 8 + buffer.getInt(at + 4);
                for (int tag = at + 12; tag + 8 <= end; tag += 8 + ((buffer.getInt(tag + 4) + 1) & ~1))
                {
                    Integer key = keys.get(new String(wav, tag, 4));
                    if (key != null)
                    {
                        // Tag values are NUL-terminated and padded, so every NUL is stripped from
                        // the text; tags with other ids are skipped.
                        String value = new String(wav, tag + 8, buffer.getInt(tag + 4)).replace("\0", "");
                        ShadowMediaMetadataRetriever.addMetadata(source, key, value);
                    }
                }
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int count;
        // The stream is read to its end and not closed here; closing it is left to the caller.
        while ((count = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
