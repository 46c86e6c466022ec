/*
 * Records one finished download on the worker thread. It finds the target map in memory or on
 * disk, sets the url's path, cached flag and status in that order, saves the whole map back, and
 * broadcasts the result.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (not the
 * current one) and saves that file. SAVED or ERROR copies the request's extras, so KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT go back to AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.KEY");
        String result = "ERROR";
        try {
            // The map in memory while the file is still registered, else the file's own.
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                // A missing file starts an empty map, so the first recorded download creates the
                // file.
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(url, intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.PATH"));
            map.setCached(url, true);
            // On a registered map this also tells the map's status listener of DOWNLOADED.
            map.setStatus(url, CacheItem.Status.DOWNLOADED);
            // Saving the whole map keeps the file's other entries.
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            // Any other read or write failure skips the save and reports ERROR.
            e.printStackTrace();
        }
        // putExtras copies every request extra, AUDIO_CACHE_FILENAME included.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.examplesoft.christianlyrics.donmoen.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
