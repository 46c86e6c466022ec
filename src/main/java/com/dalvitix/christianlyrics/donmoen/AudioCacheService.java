/*
 * Manages a cache of downloaded audio files as an Android service, keyed by URL, holding one
 * current in-memory map tied to a cache filename. Commands arrive through onStartCommand or bound
 * calls and start FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services
 * by intent. Four inner receivers, registered in onCreate and unregistered in onDestroy, take
 * those services' local broadcasts, update the map and re-broadcast results under this service's
 * own actions. Shared state links the steps. The static registry passes maps to savers by
 * filename. The saving, loading and pending names serialise saves and loads, so a load of a file
 * being saved waits for the save to end. The download set and activeDownloads counter keep the
 * service in the foreground until the last download ends, and then save the map if it changed.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, dispatching on intent actions, and as a bound one whose binder
 * wraps this instance. The AudioCacheApi methods all act on whichever map is current at the time
 * of the call.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static registry from cache filename to map, created lazily by registerMap as a
     * ConcurrentHashMap. Being static, it outlives a service instance and can be reached through
     * findMap with only a filename. startSave relies on this, since the saver intent carries just
     * the name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Cache file the current map belongs to. SAVE_CACHE and LOAD_CACHE fall back to it when they
     * get no name. Each download carries it, so the downloader receiver can tell whether a result
     * belongs to the current map. The LOADED handler applies a normal load only when the loaded
     * name equals it.
     */
    String              currentFilename = "";
    /**
     * Empty means none. startLoad sets it for the file being saved and clears it when it loads
     * that name; it is loaded after the save in progress finishes.
     */
    private String      pendingFilename = "";
        /**
         * The current map, first made in the constructor, swapped by setCurrent or a
         * merge-and-delete load, and set to null in onDestroy. For that reason every accessor
         * checks it for null.
         */
        AudioCacheMap cacheMap;

    /**
     * Built once, so progress updates change only the text and progress bar of the same ongoing
     * notification.
     */
    private NotificationCompat.Builder  notificationBuilder;
        /**
         * Assigned in onCreate. Every broadcast method and the internal status listener send
         * through it, so they must not run before onCreate.
         */
        LocalBroadcastManager broadcastManager;
    private NotificationManager         notificationManager;
    /**
     * One count per download that startDownload queues. The completion handlers
     * decrement it and leave the foreground state at zero.
     */
    private int                         activeDownloads;
    /**
     * A null receiver field means it is not registered. onCreate registers each one once, and
     * onDestroy unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver      downloaderReceiver;
    private AudioCacheSaverReceiver     saverReceiver;
    private AudioCacheLoaderReceiver    loaderReceiver;
    private AudioCacheUpdaterReceiver   updaterReceiver;
    /**
     * When set, it is told of each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheStatusListener    statusListener;
    /**
     * URLs with a download in flight that this service started or saw start. It is created on
     * first use and reset to null once emptied, so isDownloading treats null and empty the same.
     */
    private Set<String>                 downloading;
    /**
     * Stamped on every status change and after a load is applied. Compared with lastSavedMillis,
     * it decides whether the map needs saving.
     */
    private long                        lastChangeMillis;
    /**
     * Stamped only when the saver reports SAVED for the name in savingFilename. A failed or
     * cancelled save leaves it unchanged, so the map still counts as changed.
     */
    private long                        lastSavedMillis;
    /**
     * Name of the save in flight, or empty when there is none. It blocks a duplicate startSave for
     * the same name and defers startLoad of that name. Each saver result for this name clears it.
     */
    private String                      savingFilename;
    /**
     * Name of the load in flight, or empty when there is none. It blocks a duplicate startLoad.
     * The CANCELLED, FILE_NOT_FOUND and ERROR results clear it, and so does a LOADED result that
     * is applied to the current file.
     */
    private String                      loadingFilename;

    /**
     * Attached to each map this service adopts. A deletion reported by the map becomes a DELETED
     * broadcast, and a failed deletion becomes an ERROR broadcast with a formatted message naming
     * the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String url, String path, boolean fileDeleted) {
            if (fileDeleted) {
                AudioCacheService.this.broadcastDeleted(url, path);
            }
            else {
                AudioCacheService.this.broadcastError(url,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, path)
                );
            }
        }
    };

    /**
     * Creates a map at construction time so accessors have something to use before onCreate.
     * onCreate replaces it only when it is null or the shared EMPTY map.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(deleteListener);
    }

    /**
     * Every status change on the current map passes through here. Setting lastChangeMillis first
     * is what later makes saveIfChanged and ONLY_IF_CHANGED saves write the map. The change is
     * then broadcast with the status name and URL, and forwarded to any external listener.
     */
    private AudioCacheStatusListener internalStatusListener = new AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.Status status) {
            AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();

            Intent statusIntent = new Intent();
            statusIntent.setAction("com.examplesoft.christianlyrics.donmoen.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.STATUS", status.name());
            statusIntent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.FILE", url);

            AudioCacheService.this.broadcastManager.sendBroadcast(statusIntent);

            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Returning true asks the system to call onRebind instead of onBind when a client binds again
     * after all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create broadcaster
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Kept for posting progress updates under the foreground notification's id.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Forground services require notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one passed to the builder in notificationBuilder, or
            // notifications built there have no channel on API 26 and up. Low importance, no
            // badge, lights or vibration, and secret lockscreen visibility keep the download
            // notification quiet.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Either guard replaces the map, so a null map or the shared EMPTY one is never used as
        // the current map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }

        // The status listener is attached here rather than in the constructor, because it sends
        // through broadcastManager, which only exists from this point. onDestroy detaches it
        // again.
        cacheMap.statusListener = internalStatusListener;

        // One time registration of broadcast receivers
        if (downloaderReceiver == null) {
            // Register broadcast receiver for events from FileDownloader
            IntentFilter filter = new IntentFilter("com.examplesoft.christianlyrics.donmoen.FileDownloader.broadcast.DOWNLOADED");
            // Each action added here has its own branch in FileDownloaderReceiver. Any action left
            // out of the filter would never reach that receiver.
            filter.addAction("com.examplesoft.christianlyrics.donmoen.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.examplesoft.christianlyrics.donmoen.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.examplesoft.christianlyrics.donmoen.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.examplesoft.christianlyrics.donmoen.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Registering also resets savingFilename to empty, so the duplicate check in startSave
        // starts from no save in flight.
        if (saverReceiver == null) {
            //  Register broadcast receiver for events from AudioCacheSaver
            IntentFilter filter = new IntentFilter("com.examplesoft.christianlyrics.donmoen.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.examplesoft.christianlyrics.donmoen.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.examplesoft.christianlyrics.donmoen.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        // Same pattern for the loader. loadingFilename starts empty, so the first startLoad of any
        // name goes ahead.
        if (loaderReceiver == null) {
            // Register broadcast receiver for events from AudioCacheLoader
            IntentFilter filter = new IntentFilter("com.examplesoft.christianlyrics.donmoen.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.examplesoft.christianlyrics.donmoen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.examplesoft.christianlyrics.donmoen.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.examplesoft.christianlyrics.donmoen.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Completion broadcasts from AudioCacheUpdater come here. The updater is only started for
        // downloads that finished for a cache file other than the current one.
        if (updaterReceiver == null) {
            // Register broadcast receiver for events from AudioCacheUpdater
            IntentFilter filter = new IntentFilter("com.examplesoft.christianlyrics.donmoen.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.examplesoft.christianlyrics.donmoen.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.examplesoft.christianlyrics.donmoen.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * START and SET_ITEM do nothing beyond getting the service created and running.
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.examplesoft.christianlyrics.donmoen.AudioCache.action.START")) {
        } else if (action.equals("com.examplesoft.christianlyrics.donmoen.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // startSave ignores the empty name and nothing is saved.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // Without ONLY_IF_CHANGED the save is unconditional. With it, the map is saved only
            // when a status change happened after the last confirmed save. For example, a change
            // at 1000 ms and a save at 1500 ms mean no save.
            if (!intent.getBooleanExtra("com.examplesoft.christianlyrics.donmoen.extra.ONLY_IF_CHANGED", false) || isCacheChanged()) {
                save(filename);
            }
        } else if (action.equals("com.examplesoft.christianlyrics.donmoen.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.FILENAME");
            // Same fallback as SAVE_CACHE. An empty result makes startLoad do nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            startLoad(filename);
        } else if (action.equals("com.examplesoft.christianlyrics.donmoen.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.examplesoft.christianlyrics.donmoen.AudioCache.action.DOWNLOAD")) {
            // Extras are handed to startDownload as they are. A missing FROM_URI gives a null URL,
            // which startDownload rejects by returning false.
            String url = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.examplesoft.christianlyrics.donmoen.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.examplesoft.christianlyrics.donmoen.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.examplesoft.christianlyrics.donmoen.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.examplesoft.christianlyrics.donmoen.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Saves under currentFilename. While that is empty, startSave ignores the call.
     */
    private void saveIfChanged() {
        if (isCacheChanged()) {
            startSave(currentFilename, cacheMap);
        }
    }

    final void save(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Empty names and null maps are ignored. The map is registered before the saver starts,
     * because the intent carries only the filename. The saver is started in the foreground on API
     * 26 and up through ContextCompat, which uses plain startService on older versions.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            // If we are already saving this one, no need to do anything else
            if (filename.equals(this.savingFilename)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerMap(filename, cacheMap);
            intent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.FILENAME", filename);
            this.savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Three cases. A repeat of the load in flight is dropped. A name currently being saved is
     * parked in pendingFilename until the saver reports back. Otherwise the loader starts and the
     * name is recorded in loadingFilename.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(this.loadingFilename)) {
                return;
            }
            // A load of the file being saved waits until the save finishes.
            if (filename.equals(this.savingFilename)) {
                this.pendingFilename = filename;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);

            // Clears the parked name when this call is the deferred load itself. By then the saver
            // receiver has already reset savingFilename, so the check above no longer defers it.
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    /**
     * A null map removes the name's entry, and an empty name is ignored.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unregistered name, or a registry that was never created.
     */
    public static AudioCacheMap findMap(String filename) {
        return (filename == null || filename.length() <= 0 || cacheMaps == null) ? null : cacheMaps.get(filename);
    }

    /**
     * Switches the current map to the one for filename. With no registered map, a fresh empty map
     * is registered and a load is started, and the previous map's entries are not carried over.
     * With a registered map, its listeners are rewired to this service, and if merge is set, merge
     * is called on it with the previous map before it becomes current.
     */
    final void setCurrent(String filename, boolean merge) {
        AudioCacheMap map = AudioCacheService.findMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = internalStatusListener;
            AudioCacheService.registerMap(filename, cacheMap);
            startLoad(filename);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = internalStatusListener;

            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }

            cacheMap = map;
        }

        currentFilename = filename;
    }

    /**
     * A strict comparison, so a change and a save stamped in the same millisecond count as
     * unchanged.
     */
    private boolean isCacheChanged() {
        return lastChangeMillis > lastSavedMillis;
    }

    /**
     * Adding a URL that is already in the set leaves it as it is, because it is a set.
     */
    private void markDownloading(String url) {
        if (downloading == null) {
            downloading = new ArraySet<>();
        }

        downloading.add(url);
    }

    final boolean isDownloading(String url) {
        return (downloading != null && url != null && downloading.contains(url));
    }

    /**
     * Starts a download of url with no overwrite and no autoplay, using the same return rules as
     * startDownload.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    // Lazy load the notification builder
    private NotificationCompat.Builder notificationBuilder() {
        // Uses the same channel id as onCreate. Ongoing and only-alert-once keep repeated progress
        // updates from alerting the user again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(
                            getString(R.string.status_downloading)
                    )
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already downloading, already cached with its file on disk, or a
     * new download was queued. Returns false for a null map, an empty URL, or unavailable storage.
     * For example, a cached URL whose file was removed from disk falls through and is downloaded
     * again.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(url)) {
            return true;
        }

        if (cacheMap != null && url != null && url.length() > 0) {
            // Maybe the file is already downloaded?
            if (!overwrite && cacheMap.isCached(url)) {
                String path = cacheMap.getPath(url);
                if ((new File(path)).exists()) {
                    // Setting READY goes through the status listener, which stamps
                    // lastChangeMillis, before ALREADY_IN_CACHE is broadcast with the existing
                    // path.
                    cacheMap.setStatus(url, CacheItem.Status.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.examplesoft.christianlyrics.donmoen.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.FROM_URI", url);
                    intent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);

                    return true;
                }
            }

            if (StorageUtils.isStorageAvailable()) {
                // The counter is raised before startForeground, and every download shares one
                // notification id. A second download therefore replaces the same notification
                // instead of adding another.
                Notification notification = notificationBuilder().setContentText("").build();

                this.activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                // QUEUED is set before the downloader starts. FileDownloaderReceiver moves the
                // item on to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);

                // Ensure path exists
                (new File(cacheMap.getDirectory())).mkdirs();

                // The new path is stored in the map first, so the TO_PATH extra below reads back
                // the value the map holds.
                String path = cacheMap.createPath(url);
                cacheMap.setPath(url, path);

                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.examplesoft.christianlyrics.donmoen.extra.FROM_URI", url);
                downloader.putExtra("com.examplesoft.christianlyrics.donmoen.extra.TO_PATH", cacheMap.getPath(url));
                downloader.putExtra("com.examplesoft.christianlyrics.donmoen.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.examplesoft.christianlyrics.donmoen.extra.AUTOPLAY", autoplay);
                // The current cache name travels with the download. If currentFilename changes
                // before the download ends, the result goes to AudioCacheUpdater instead of being
                // applied as the current file's download.
                downloader.putExtra("com.examplesoft.christianlyrics.donmoen.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloader.putExtra("com.examplesoft.christianlyrics.donmoen.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra("com.examplesoft.christianlyrics.donmoen.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                downloader.putExtra("com.examplesoft.christianlyrics.donmoen.extra.OVERWRITE", false);

                // Passed to the downloader as a list of MIME types it should not accept for this
                // download.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloader.putStringArrayListExtra("com.examplesoft.christianlyrics.donmoen.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(downloader);

                // Recorded after the downloader starts, so a repeat call for this URL returns true
                // at once without counting twice.
                markDownloading(url);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true once the URL is cached and storage is available, before any asynchronous delete
     * finishes. If the file still exists, FileDeleter removes it and the callback updates the map.
     * If the file is already gone, the entry is marked uncached at once with no broadcast. An
     * empty path also returns true and changes nothing.
     */
    public final boolean delete(final String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            if (StorageUtils.isStorageAvailable()) {
                if (cacheMap.isCached(url)) {
                    final String path = cacheMap.getPath(url);

                    if (path != null && path.length() > 0) {
                        File file = new File(path);

                        if (file.exists()) {
                            // This callback reports the outcome itself, with DELETED or ERROR,
                            // instead of going through the map's delete listener.
                            FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onComplete(boolean deleted) {
                                    if (deleted) {
                                        cacheMap.setCached(url, false);
                                        cacheMap.setStatus(url, CacheItem.Status.READY);
                                        broadcastDeleted(url, path);
                                    } else {
                                        broadcastError(url, getString(R.string.unable_to_delete_file,
                                                path));
                                    }
                                }
                            });

                            fileDeleter.execute(path);
                        } else {
                            cacheMap.setCached(url, false);
                            cacheMap.setStatus(url, CacheItem.Status.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The read accessors pass through to the current map. With no map, as after onDestroy, they
     * return defaults: an empty item, false or an empty path. The setters then do nothing.
     */
    public final CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }

        return CacheItem.empty();
    }

    public final boolean hasItem(String url) {
        if (cacheMap != null) {
            return cacheMap.hasItem(url);
        }

        return false;
    }

    public final boolean isCached(String url) {
        if (cacheMap != null) {
            return cacheMap.isCached(url);
        }

        return false;
    }

    public final void setCached(String url, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(url, cached);
        }
    }

    public final void setContentLength(String url, int contentLength) {
        if (cacheMap != null) {
            cacheMap.setContentLength(url, contentLength);
        }
    }

    public final void setStatus(String url, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    public final String getPath(String url) {
        if (cacheMap != null) {
            return cacheMap.getPath(url);
        }

        return "";
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Receivers are unregistered first, so no more broadcasts reach this instance. Clearing
     * savingFilename before saveIfChanged stops the duplicate check from skipping this final save.
     * The map's listeners are detached last. The map stays in the static registry if it was
     * registered there.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.examplesoft.christianlyrics.donmoen.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.FROM_URI", url);
        intent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.examplesoft.christianlyrics.donmoen.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.examplesoft.christianlyrics.donmoen.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.examplesoft.christianlyrics.donmoen.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.FROM_URI", url);
        intent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message. The saver and loader receivers use it when
     * they have no message to pass on.
     */
    final void broadcastUnknownError() {
        Intent intent = new Intent();
        intent.setAction("com.examplesoft.christianlyrics.donmoen.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with the affected URL in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastError(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("com.examplesoft.christianlyrics.donmoen.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes a "notfound_" flag for the filename to the private preferences file named after this
     * class. apply() commits it asynchronously. An empty or null name writes nothing. This class
     * only writes the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE
            );

            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putBoolean("notfound_" + filename, true);
                    spe.apply();
                }
            }
        }
    }

    /**
     * Handles each downloader action in its own if. A URL is handled when its download carried the
     * current cache name or the current map already has an entry for it. Downloads handled this
     * way decrement the shared counter only when they count as ours.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started while the current file was "a" gives true if "a" is
            // still current when the result arrives, and false if the service has switched to "b".
            final boolean forCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);

            if ("com.examplesoft.christianlyrics.donmoen.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String url = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.FROM_URI");

                if (url != null && url.length() > 0 && (
                        forCurrent || cacheMap.hasItem(url)
                ))
                {
                    String path = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.TO_PATH");

                    // Marking here also covers downloads this service did not queue. isDownloading
                    // then treats the URL as ours when its result arrives.
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    markDownloading(url);

                    // Let listeners know that the file is currently downloading
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.examplesoft.christianlyrics.donmoen.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.FROM_URI", url);
                    broadcastIntent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.examplesoft.christianlyrics.donmoen.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String url = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    // Don't care about downloads initiated for other cache files
                    // unless we are monitoring them
                    boolean monitoring = forCurrent || cacheMap.hasItem(url);

                    if (monitoring) {
                        String path = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.TO_PATH");

                        // The item is marked cached before its status changes, so the status
                        // broadcast already sees it as cached.
                        cacheMap.setCached(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.examplesoft.christianlyrics.donmoen.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.examplesoft.christianlyrics.donmoen.extra.AUTOPLAY_INTENT");

                            // A PendingIntent that was cancelled since the download began throws
                            // CanceledException on send. That is swallowed, so autoplay is skipped
                            // without an error.
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException canceledException) {
                                }
                            }
                        }

                        // This must be checked before the URL is removed from the set below.
                        // Removing it first would make isDownloading false and skip the decrement.
                        boolean weStartedIt = forCurrent || isDownloading(url);

                        if (downloading != null) {
                            downloading.remove(url);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }

                        broadcastDownloaded(url, path);

                        if (weStartedIt) {
                            // When all downloads have finished, remove service from foreground
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Update the cache file the download was started for
                    if (!forCurrent) {
                        // Runs whether or not the download was handled above. The updater is only
                        // started when the cache name, URL and path are all non-empty. It gets
                        // every original extra plus the cache name, KEY and PATH, and its results
                        // come back through AudioCacheUpdaterReceiver.
                        String path = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.TO_PATH");

                        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                                url != null && !url.isEmpty() &&
                                path != null && !path.isEmpty()
                        ) {
                            Intent updateIntent = new Intent("com.examplesoft.christianlyrics.donmoen.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.KEY", url);
                            updateIntent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Handle intermediate updates on download progress
            if ("com.examplesoft.christianlyrics.donmoen.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                // Only URLs that are handled update the notification. The byte counts default to 0
                // when their extras are missing.
                String url = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.FROM_URI");

                if (url != null && url.length() > 0 && (
                        forCurrent || cacheMap.hasItem(url)
                ))
                {
                    long progressBytes = intent.getLongExtra("com.examplesoft.christianlyrics.donmoen.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.examplesoft.christianlyrics.donmoen.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.TO_PATH");
                    String filename = "";

                    if (path != null) {
                        // Takes the last path segment for the notification text, trying '/' first
                        // and then '\'. For example, "/x/y/song.mp3" gives "song.mp3", and a path
                        // with no separator is used whole.
                        int slashPos = path.lastIndexOf('/');
                        if (slashPos < 0) {
                            slashPos = path.lastIndexOf('\\');
                        }

                        if (slashPos >= 0) {
                            filename = path.substring(slashPos + 1);
                        }
                        else {
                            filename = path;
                        }
                    }

                    // Update notification
                    Notification notification = notificationBuilder()
                            .setContentText(filename)
                            .setProgress(
                                    (int) totalBytes, // Max value
                                    (int) progressBytes, // Current value
                                    false // Is indeterminate?
                            ).build();
                    // Posting with the id passed to startForeground updates the foreground
                    // notification in place. A max and progress of 0 remove the progress bar.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Handle cancelled
            if ("com.examplesoft.christianlyrics.donmoen.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String url = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.FROM_URI");

                if (url != null && url.length() > 0 && (
                        forCurrent || cacheMap.hasItem(url)
                ))
                {
                    // Only the status change is broadcast, through the status listener, and there
                    // is no separate CANCELLED broadcast for the download. The bookkeeping after
                    // it matches the DOWNLOADED branch.
                    cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                    boolean weStartedIt = forCurrent || isDownloading(url);

                    if (weStartedIt) {
                        if (downloading != null) {
                            downloading.remove(url);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }

                        // When all downloads have finished, remove service from foreground
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Handle error
            if ("com.examplesoft.christianlyrics.donmoen.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String url = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.FROM_URI");

                if (url != null && url.length() > 0 && (
                        forCurrent || cacheMap.hasItem(url)
                ))
                {
                    // The item is set to ERROR, then an ERROR broadcast carries the downloader's
                    // message. With no message, broadcastUnknownError is used instead.
                    cacheMap.setStatus(url, CacheItem.Status.ERROR);

                    // Warn user
                    String error = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent broadcastError = new Intent();
                        broadcastError.setAction("com.examplesoft.christianlyrics.donmoen.AudioCache.broadcast.ERROR");
                        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastError.putExtra("com.examplesoft.christianlyrics.donmoen.extra.FILE", error);
                        broadcastManager.sendBroadcast(broadcastError);
                    } else {
                        broadcastUnknownError();
                    }

                    // Again checked before the set removal, so the decrement happens for downloads
                    // this service queued or saw start.
                    boolean weStartedIt = forCurrent || isDownloading(url);

                    if (weStartedIt) {
                        if (downloading != null) {
                            downloading.remove(url);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }

                        // When all downloads have finished, remove service from foreground
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results whose filename equals savingFilename are handled, so a result for any other
     * name is ignored. Each handled result clears savingFilename and then starts any load that was
     * parked in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.examplesoft.christianlyrics.donmoen.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the result arrives, which makes isCacheChanged false until the
                    // next status change.
                    lastSavedMillis = System.currentTimeMillis();

                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.examplesoft.christianlyrics.donmoen.AudioCache.broadcast.SAVED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(statusIntent);

                    // Must be cleared before startLoad below. Otherwise startLoad would see the
                    // same name still being saved and park it again.
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }

            } else if ("com.examplesoft.christianlyrics.donmoen.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save is reported with the filename but leaves lastSavedMillis as
                    // it was, so the map still counts as changed.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }

            } else if ("com.examplesoft.christianlyrics.donmoen.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastUnknownError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED either merges an older cache file into the current one (MERGE_AND_DELETE) or applies
     * a normal load of the current file. The other results clear loadingFilename and report
     * errors, except during merge-and-delete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.examplesoft.christianlyrics.donmoen.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                final String filename = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.examplesoft.christianlyrics.donmoen.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        boolean loadFound = false;

                        // Only runs when the loaded name differs from the current one. The loaded
                        // map takes in the current map's entries and becomes current under
                        // currentFilename. Then its source file is deleted and flagged not found,
                        // and its own registry entry is dropped. For example, current "b" and
                        // loaded "a" leave the merged map registered as "b", with "a" removed.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = AudioCacheService.findMap(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = internalStatusListener;

                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }

                                cacheMap = map;
                                AudioCacheService.registerMap(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, and the file there is removed asynchronously.
                                // The delete result is not used.
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();

                                if (f.exists()) {
                                    FileDeleter fileDeleter = new FileDeleter(
                                            new FileDeleter.DeleteCallback() {
                                                @Override
                                                public void onComplete(boolean deleted) {
                                                }
                                            });

                                    fileDeleter.execute(path);
                                }

                                markNotFound(AudioCacheService.this, filename);

                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }

                                loadFound = true;
                            }

                        }

                        // Stamping a change makes the next saveIfChanged write the merged map
                        // under the current name. If no registered map was found, nothing is
                        // broadcast.
                        if (loadFound) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }

                    // We are still loading this file after all?
                    else if (filename.equals(currentFilename)) {
                        // A load that finishes after the service has switched to another file is
                        // ignored here. setCurrent adopts the loaded map and merges into it any
                        // entries the previous map collected while the load ran.
                        setCurrent(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.examplesoft.christianlyrics.donmoen.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.examplesoft.christianlyrics.donmoen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                // During merge-and-delete, a missing file is only flagged not found, and no error
                // is broadcast. Otherwise it is reported as an unknown error, but only if it is
                // the load in flight.
                String filename = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.examplesoft.christianlyrics.donmoen.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastUnknownError();
                    loadingFilename = "";
                }
            } else if ("com.examplesoft.christianlyrics.donmoen.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.examplesoft.christianlyrics.donmoen.extra.MERGE_AND_DELETE", false);

                // Errors during merge-and-delete are dropped without a broadcast, and
                // loadingFilename is left as it was.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastUnknownError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Completes downloads that were handed to AudioCacheUpdater. Each result runs the counter and
     * foreground bookkeeping only if the URL is still in the download set.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.examplesoft.christianlyrics.donmoen.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                final String url = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.KEY");
                if (url != null && url.length() > 0)
                {
                    final String path = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.PATH");
                    // Autoplay is read from the extras the downloader receiver copied into the
                    // updater intent. It fires here because that receiver's own autoplay step was
                    // skipped when the URL was not handled.
                    final boolean autoplay = intent.getBooleanExtra("com.examplesoft.christianlyrics.donmoen.extra.AUTOPLAY", false);

                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.examplesoft.christianlyrics.donmoen.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException canceledException)
                            {
                            }
                        }
                    }

                    // A tracked URL is removed, DOWNLOADED is broadcast, and the counter is
                    // lowered. An untracked one only gets the DOWNLOADED broadcast.
                    if (isDownloading(url))
                    {
                        if (downloading != null)
                        {
                            downloading.remove(url);
                            if (downloading.isEmpty())
                            {
                                downloading = null;
                            }
                        }

                        broadcastDownloaded(url, path);

                        // When all downloads have finished, remove service from foreground
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(url, path);
                    }
                }
            }
            else if ("com.examplesoft.christianlyrics.donmoen.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction))
            {
                final String url = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.KEY");
                if (url != null && url.length() > 0)
                {
                    // Cancelled updates produce no broadcast. They only release the URL and the
                    // foreground count when it is still tracked.
                    if (isDownloading(url))
                    {
                        if (downloading != null)
                        {
                            downloading.remove(url);
                            if (downloading.isEmpty())
                            {
                                downloading = null;
                            }
                        }

                        // When all downloads have finished, remove service from foreground
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.examplesoft.christianlyrics.donmoen.AudioCacheUpdater.broadcast.ERROR".equals(intentAction))
            {
                final String url = intent.getStringExtra("com.examplesoft.christianlyrics.donmoen.extra.KEY");
                if (url != null && url.length() > 0)
                {
                    // Updater errors are handled the same way as cancellations: no broadcast, and
                    // only the counter and foreground state are adjusted for a tracked URL.
                    if (isDownloading(url))
                    {
                        if (downloading != null)
                        {
                            downloading.remove(url);
                            if (downloading.isEmpty())
                            {
                                downloading = null;
                            }
                        }

                        // When all downloads have finished, remove service from foreground
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
