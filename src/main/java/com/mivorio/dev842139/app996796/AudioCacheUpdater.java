/*
 * Runs on the IntentService worker thread after going foreground. A registered map is changed in
 * place, so whoever holds it sees the download. Otherwise a throwaway map is loaded from the file,
 * or starts empty when no file exists. Any failure skips the save and replies ERROR instead of
 * SAVED.
 */
package com.mivorio.dev842139.app996796;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download in an index file that is not current: KEY is marked downloaded at
 * PATH in the index extra.AUDIO_CACHE_FILENAME (its registered map, else the file), which is then
 * saved. The result broadcast echoes every extra, KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it must go foreground at once
        AudioCacheSaver.startInForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // A missing file is not an error: the index then starts with only this entry.
                if (getFileStreamPath(filename).exists()) {
                    cache.load(this, filename);
                }
            }
            cache.setDownloaded(key, true);
            cache.setPath(key, path);
            // Status comes last, so a statusListener on the map sees the path and the downloaded
            // flag already stored.
            cache.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
            cache.save(this, filename);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.reply(this, "com.mivorio.dev842139.app996796.AudioCacheUpdater.broadcast." + result, intent);
    }
}
