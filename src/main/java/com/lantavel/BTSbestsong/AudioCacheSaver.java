package com.lantavel.BTSbestsong;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that file in the app's files. Answers SAVED,
 * CANCELLED when nothing is registered under that name, or ERROR.
 */
public class AudioCacheSaver extends CacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver", 1);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        if (cache == null) {
            result = "CANCELLED";
        } else {
            try {
                cache.save(this, filename);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        answer("AudioCacheSaver.broadcast." + result, intent);
    }
}
