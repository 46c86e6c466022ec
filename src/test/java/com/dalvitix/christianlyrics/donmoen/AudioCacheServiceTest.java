/*
 * Drives AudioCacheService through its start commands under Robolectric, against a local HTTP
 * server, and checks the broadcasts it sends, the files it writes and the cache maps it keeps.
 * Background work runs only when a test calls runNext, which takes the next started service and
 * runs its onHandleIntent on the test thread, so each test controls the order of the downloading,
 * saving and loading steps. The receiver turns every event into a short string so that whole
 * sequences can be compared with assertEquals.
 */
package com.dalvitix.christianlyrics.donmoen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the service uses in these tests.
     */
    private static final String ES = "com.examplesoft.christianlyrics.donmoen.";
    /**
     * An all-zero body of 2 MiB plus 100 bytes; only its length is checked, against the
     * notification's maximum and the written file.
     */
    private static final byte[] SONG = new byte[(2 << 20) + 100];
    /**
     * Cache file names the tests may register; tearDown unregisters each one because the registry
     * is static and would otherwise carry over into the next test.
     */
    private static final String[] FILES = {"audio_cache.dat", "Radio258008_cache.dat", "first.dat", "missing.dat"};

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private Notification progress;
    private HttpServer server;
    private AudioCacheService acs;

    /**
     * Progress broadcasts store the latest download notification; every other broadcast becomes
     * the action's last segment plus its status extra, such as STATUS_CHANGE QUEUED.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.endsWith("PROGRESS")) {
                progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            } else {
                String status = intent.getStringExtra(ES + "extra.STATUS");
                events.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // Mounted storage makes StorageUtils.isStorageAvailable return true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs synchronously inside execute, so it needs no extra
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // song.mp3 returns SONG as audio/mpeg, page.mp3 returns 200 with text/html,
            // missing.mp3 returns 404, and any other path gets the small HTML body typed
            // audio/mpeg.
            byte[] body = path.endsWith("song.mp3") ? SONG : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        acs = newService();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        for (String action : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction(ES + "AudioCache.broadcast." + action);
        }
        // Listing CATEGORY_DEFAULT lets broadcasts that carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Every service built in the test, including those from newService, is destroyed before
        // the registry and the server are cleared.
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        for (String file : FILES) {
            AudioCacheService.registerMap(file, null);
        }
        server.stop(0);
    }

    private AudioCacheService newService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void command(AudioCacheService service, String action, String extra, String value) {
        // Calls onStartCommand directly, then idles the main looper so local broadcasts arrive
        // before the assertions run.
        service.onStartCommand(new Intent(ES + "AudioCache.action." + action).putExtra(ES + "extra." + extra, value), 0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next service started (FileDownloader, the saver, loader or updater) on this thread. */
    private void runNext() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        // onHandleIntent is looked up on the service's own class and made accessible because it is
        // not public; the same intent is used to build the service and to invoke it.
        Object service = Robolectric.buildService(cls.asSubclass(android.app.Service.class), intent).create().get();
        Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        idle();
    }

    @Test
    public void downloadCachesTheFileWithProgressThenAnswersAlreadyInCache() throws Exception {
        String url = url("song.mp3");
        command(acs, "DOWNLOAD", "FROM_URI", url);
        runNext();

        // The download runs entirely inside runNext, so all four events have arrived by this
        // point.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), events);
        // The notification's maximum equals the Content-Length the server sent for SONG.
        assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(SONG.length, new File(acs.getPath(url)).length());
        assertTrue(acs.getItem(url).cached);

        events.clear();
        command(acs, "DOWNLOAD", "FROM_URI", url);
        // A second request for a cached URL starts no download and leaves the foreground state.
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events);
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = url("song.mp3");
        // An empty file at the path the map would choose, marked as cached, gives DELETE something
        // to remove.
        File file = new File(acs.cacheMap.createPath(url));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        acs.cacheMap.setPath(url, file.getPath());
        acs.setCached(url, true);

        command(acs, "DELETE", "FROM_URI", url);

        assertFalse(file.exists());
        assertFalse(acs.isCached(url));
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), events);
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        // The 404 fails on its status; page.mp3 returns 200 and differs only in its text/html
        // type. Both end in the same four events.
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            events.clear();
            command(acs, "DOWNLOAD", "FROM_URI", url(name));
            runNext();

            assertEquals(CacheItem.Status.ERROR, acs.getItem(url(name)).status);
            assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE ERROR", "ERROR"), events);
        }
    }

    @Test
    public void savedCacheLoadsInANewServiceAndAMissingFileIsAnError() throws Exception {
        acs.cacheMap.setPath("a", "/x/a.mp3");
        acs.setCached("a", true);
        acs.setStatus("a", CacheItem.Status.DOWNLOADED);
        acs.setStatus("b", CacheItem.Status.ERROR);
        // SAVE_CACHE only starts the saver, and runNext then writes the file.
        command(acs, "SAVE_CACHE", "FILENAME", "audio_cache.dat");
        runNext();
        // Unregistering the map makes the new service read the saved file instead of sharing the
        // map in memory.
        AudioCacheService.registerMap("audio_cache.dat", null);

        AudioCacheService loaded = newService();
        // Making the file current starts a loader, which the following runNext runs.
        loaded.setCurrent("audio_cache.dat", false);
        runNext();
        assertTrue(events.contains("LOADED"));
        assertEquals("/x/a.mp3", loaded.getPath("a"));
        assertTrue(loaded.isCached("a"));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getItem("a").status);
        assertEquals(CacheItem.Status.ERROR, loaded.getItem("b").status);

        events.clear();
        // A file that was never saved yields only an ERROR broadcast.
        command(loaded, "LOAD_CACHE", "FILENAME", "missing.dat");
        runNext();
        assertEquals(Arrays.asList("ERROR"), events);
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenByTheUpdater() throws Exception {
        String url = url("song.mp3");
        // Two maps are registered so the download belongs to first.dat, while audio_cache.dat
        // becomes current before the download finishes.
        AudioCacheService.registerMap("first.dat", new AudioCacheMap(null));
        AudioCacheService.registerMap("audio_cache.dat", new AudioCacheMap(null));
        acs.setCurrent("first.dat", false);
        acs.download(url);
        acs.setCurrent("audio_cache.dat", false);
        // With first.dat unregistered, the result can reach it only through the file on disk.
        AudioCacheService.registerMap("first.dat", null);

        // The first runNext runs the download and the second runs the updater.
        runNext();
        runNext();

        AudioCacheMap first = AudioCacheMap.load(app, "first.dat");
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url).status);
        assertEquals(SONG.length, new File(first.getPath(url)).length());
        // The current map never learns about the URL that was queued for the other file.
        assertFalse(acs.hasItem(url));
        assertEquals("DOWNLOADED", events.get(events.size() - 1));
    }

    @Test
    public void oldCacheFileIsMergedAndDeleted() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("old", "/x/old.mp3");
        old.setCached("old", true);
        // Saved under the old name so the merge has a file to read and then delete.
        old.save(app, "Radio258008_cache.dat");
        acs.setCurrent("audio_cache.dat", false);
        runNext();
        // An entry added after loading must survive the merge.
        acs.setStatus("new", CacheItem.Status.QUEUED);

        Intent merge = new Intent(acs, AudioCacheLoader.class);
        merge.putExtra(ES + "extra.FILENAME", "Radio258008_cache.dat");
        // MERGE_AND_DELETE adds the old file's entries to the current map and then removes the
        // file.
        merge.putExtra(ES + "extra.MERGE_AND_DELETE", true);
        acs.startService(merge);
        runNext();

        assertEquals("/x/old.mp3", acs.getPath("old"));
        assertTrue(acs.isCached("old"));
        assertEquals(CacheItem.Status.QUEUED, acs.getItem("new").status);
        assertFalse(app.getFileStreamPath("Radio258008_cache.dat").exists());
        // The registry still holds the service's own map object, so the merge changed that map in
        // place.
        assertSame(acs.cacheMap, AudioCacheService.findMap("audio_cache.dat"));
    }
}
