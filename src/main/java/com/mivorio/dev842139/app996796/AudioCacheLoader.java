/*
 * Runs each request on the IntentService worker thread. The map is registered only after a
 * complete read, so a failed load registers nothing. The reply action ends in LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
package com.mivorio.dev842139.app996796;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private index file extra.FILENAME into a new map and registers it with
 * AudioCacheService.registerCache before broadcasting the result, which echoes FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String result;
        try {
            cache.load(this, filename);
            AudioCacheService.registerCache(filename, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.reply(this, "com.mivorio.dev842139.app996796.AudioCacheLoader.broadcast." + result, intent);
    }
}
