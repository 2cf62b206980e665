package com.lantavel.BTSbestsong;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: SET_DOWNLOADED marks KEY as
 * downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the registered one, else the one in that
 * file) and saves it to that file. Answers SAVED, CANCELLED when the request lacks one of these,
 * or ERROR, each with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends CacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "SAVED";
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())
                || filename == null || filename.length() == 0 || key == null || path == null) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    cache = AudioCacheMap.load(this, filename);
                }
                cache.setDownloaded(key, path);
                cache.save(this, filename);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        answer("AudioCacheUpdater.broadcast." + result, intent);
    }
}
