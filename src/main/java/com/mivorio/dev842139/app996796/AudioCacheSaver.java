/*
 * Handles save requests one at a time on the IntentService worker thread, after going foreground.
 * The result action is the broadcast prefix plus SAVED, ERROR or CANCELLED, sent through reply.
 * The other cache services reuse startInForeground and reply.
 */
package com.mivorio.dev842139.app996796;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// writes the index registered under extra.FILENAME (AudioCacheService.getCache) to that private file
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheLoader reads the same extra.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev842139.app996796.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it must go foreground at once
        startInForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // with no index registered under the name there is nothing to save
        String result = "CANCELLED";
        if (cache != null) {
            try {
                // save holds the map's lock, so writes from other threads wait until the file is
                // written.
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        reply(this, "com.mivorio.dev842139.app996796.AudioCacheSaver.broadcast." + result, intent);
    }

    // the foreground notification of the cache's worker services, on AudioCacheService's channel
    static void startInForeground(Service service, int notificationId) {
        // The channel is not created here. On Android O and later it must already exist, and each
        // service passes its own notification id.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }

    // a local broadcast echoing every extra of the request
    static void reply(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        // An intent's categories must all appear in a filter for it to match, so receivers of
        // these replies must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets the requester match the reply to the FILENAME it sent.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
