/*
 * Persists one registered cache map on the IntentService worker thread. onStartCommand puts the
 * service in the foreground before the request is queued; onHandleIntent then looks the map up by
 * file name, saves it, and reports the outcome by local broadcast.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that cache file, then broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The same key names the file in the loader's and updater's requests and results.
     */
    static final String EXTRA_FILENAME = "com.examplesoft.christianlyrics.donmoen.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs for every start, before super queues the request for the worker thread.
        startForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Started with startForegroundService, the service must go to the foreground at once. The
     * "audio_cache" channel is AudioCacheService's.
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findMap(filename);
        // ERROR is the default, so an unregistered name and a failed write both report it; an
        // unregistered name never touches the file.
        String result = "ERROR";
        try {
            if (map != null) {
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.examplesoft.christianlyrics.donmoen.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, filename));
    }
}
