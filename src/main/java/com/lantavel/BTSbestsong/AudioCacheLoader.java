package com.lantavel.BTSbestsong;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers it with AudioCacheService
 * under that name. Answers LOADED, FILE_NOT_FOUND, CANCELLED when no name is given, or ERROR,
 * each with the FILENAME and MERGE_AND_DELETE it got.
 */
public class AudioCacheLoader extends CacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        if (filename == null || filename.length() == 0) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        answer("AudioCacheLoader.broadcast." + result, intent);
    }
}
