/*
 * Runs on the IntentService worker thread, one request at a time. It loads the named cache file
 * with AudioCacheMap.load, registers the result with AudioCacheService, and then reports through a
 * local broadcast whose action ends in the outcome.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map with AudioCacheService before it broadcasts
 * LOADED; FILE_NOT_FOUND and ERROR otherwise. Each result carries FILENAME and echoes
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The value is only passed through: whatever the request carries is sent back unchanged, and
     * false when it is absent.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.examplesoft.christianlyrics.donmoen.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.examplesoft.christianlyrics.donmoen.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheSaver.EXTRA_FILENAME, filename)
                        .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
