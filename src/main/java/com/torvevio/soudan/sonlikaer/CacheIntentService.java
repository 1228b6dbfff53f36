/*
 * Base for IntentService subclasses that handle audio-cache requests one at a time on the worker
 * thread and answer through local broadcasts. A subclass passes its worker name and whether it is
 * started as a foreground service. onStartCommand then posts the ongoing notification before the
 * request is queued, and handlers call reply to send a result action that carries the request's
 * extras.
 */
package com.torvevio.soudan.sonlikaer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that do the audio cache's file work on a worker thread, one request at a
 * time, and answer each request with one local broadcast.
 */
abstract class CacheIntentService extends IntentService
{
    static final String EXTRA_PREFIX = "com.torvevio.soudan.sonlikaer.extra.";

    // Started with startForegroundService, so a notification must show at once
    private final boolean foreground;

    CacheIntentService(String name, boolean foreground)
    {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on every start command, not only the first, so each start meets the foreground
        // requirement. Reusing the same notification id keeps it to one notification.
        if (foreground)
        {
            startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts action with all of the request's extras, so the receiver can tell which request
     * it answers.
     */
    final void reply(String action, Intent request)
    {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null)
        {
            broadcast.putExtras(request.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
