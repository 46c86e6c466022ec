/*
 * Drives the download service by calling its handler methods straight from the test, against a
 * loopback HTTP server that always answers with a 3 MiB body of the byte 7, and records every
 * local broadcast the service sends. Each request names a source URL, a target path and text/html
 * as an unacceptable content type. The tests compare the broadcast actions as bare words in order
 * and the written files byte for byte. The cancel test runs the handler on a second thread and
 * uses two latches so that the cancel arrives while the server is stalled partway through the
 * body.
 */
package com.dalvitix.christianlyrics.donmoen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Namespace for both the broadcast actions and the unacceptable-types extra; received() strips
     * it plus "FileDownloader.broadcast." so actions compare as words like "PROGRESS".
     */
    private static final String PREFIX = "com.examplesoft.christianlyrics.donmoen.";
    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes; the server sends it in two writes split at length / 3 =
     * 1,048,576.
     */
    private static final byte[] SONG = new byte[3 * 1024 * 1024];

    private HttpServer server;
    private String base;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counted down by the server once the first third of a "/slow" body is flushed, telling the
     * test the download is underway.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Released by the test after it has cancelled; the server waits at most 5 seconds so a broken
     * test cannot hang forever.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    private FileDownloader downloader;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(SONG, (byte) 7);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .html are served as text/html, which every request lists as
            // unacceptable; everything else is audio/mpeg.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/mpeg");
            // Declares the full length up front, which is what the PROGRESS broadcast reports as
            // EXTRA_TOTAL_BYTES.
            exchange.sendResponseHeaders(200, SONG.length);
            // Write failures are ignored because a cancelled client may close the connection in
            // the middle of the body.
            try (OutputStream out = exchange.getResponseBody()) {
                // The first third is flushed before any pause, so the client is already reading
                // when a slow request stalls.
                out.write(SONG, 0, SONG.length / 3);
                out.flush();
                if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                    requested.countDown();
                    resume.await(5, TimeUnit.SECONDS);
                }
                // Sends the rest: offset 1,048,576, length 3,145,728 - 1,048,576 = 2,097,152.
                out.write(SONG, SONG.length / 3, SONG.length - SONG.length / 3);
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // An intent matches only if all its categories appear in the filter, so the default
        // category is listed to accept broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(PREFIX + "FileDownloader.broadcast." + b);
        }
        // Intents are kept in delivery order; LocalBroadcastManager delivers through the main
        // looper, so received() idles before reading.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only create() runs; tests call onHandleIntent and onStartCommand themselves on the
        // thread they choose.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent request(String url, String toPath) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url)
                .putExtra(FileDownloader.EXTRA_TO_PATH, toPath)
                .putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES",
                        new ArrayList<>(Arrays.asList("text/html")));
    }

    private List<String> received() {
        // Delivers any broadcasts still queued on the main looper before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring((PREFIX + "FileDownloader.broadcast.").length()));
        }
        return actions;
    }

    @Test
    public void downloadsIntoANamedFileAndIntoAFolder() throws Exception {
        File dir = Files.createTempDirectory("dl").toFile();
        File named = new File(dir, "named.bin");
        // A file path is written as given; for an existing directory the name is taken from the
        // URL, so the second download lands in "other.mp3".
        downloader.onHandleIntent(request(base + "song.mp3", named.getPath()));
        downloader.onHandleIntent(request(base + "other.mp3", dir.getPath()));

        // Each successful download here gives exactly one DOWNLOADING, one PROGRESS and one
        // DOWNLOADED, in that order.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"),
                received());
        assertArrayEquals(SONG, Files.readAllBytes(named.toPath()));
        File guessed = new File(dir, "other.mp3");
        assertArrayEquals(SONG, Files.readAllBytes(guessed.toPath()));
        // Index 5 is the second DOWNLOADED, which reports the absolute path of the file name
        // derived from the URL.
        assertEquals(guessed.getAbsolutePath(), broadcasts.get(5).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(SONG.length, broadcasts.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
    }

    @Test
    public void refusesUnacceptableContentAndMissingParameters() throws Exception {
        File target = new File(Files.createTempDirectory("dl").toFile(), "page.bin");
        // The HTML response fails only after connecting, so it sends DOWNLOADING and then ERROR.
        downloader.onHandleIntent(request(base + "page.html", target.getPath()));
        // A null target path and an empty intent fail before any download starts, giving one ERROR
        // each with no DOWNLOADING.
        downloader.onHandleIntent(request(base + "song.mp3", null));
        downloader.onHandleIntent(new Intent());

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "ERROR", "ERROR"), received());
        assertFalse(target.exists() && target.length() > 0);
        // Broadcast 2 is the ERROR for the null target, carrying the invalid-parameters message.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                broadcasts.get(2).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String url = base + "slow.mp3";
        File target = new File(Files.createTempDirectory("dl").toFile(), "slow.mp3");
        // The handler blocks while the server is stalled, so it runs on its own thread and leaves
        // the test thread free to cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request(url, target.getPath())));
        worker.start();
        assertTrue(requested.await(5, TimeUnit.SECONDS));

        // The cancel goes through onStartCommand on the calling thread, so it reaches the service
        // while the download is still running, matched by the same URL.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, url), 0, 1);
        // Only after the cancel is the server allowed to send the rest, so the running download
        // sees the cancel before it can finish.
        resume.countDown();
        worker.join(5000);

        List<String> actions = received();
        assertTrue(actions.toString(), actions.contains("CANCELLED"));
        assertFalse(actions.contains("DOWNLOADED"));
        // Although a third of the body had already arrived, the cancelled run is expected to send
        // neither completion nor progress.
        assertFalse(actions.contains("PROGRESS"));
    }

    @Test
    public void cancelWithNoExtrasCancelsAndACancelIsNeverHandledAsADownload() {
        Intent cancelAll = new Intent(FileDownloader.ACTION_CANCEL);
        // A cancel with no URL still sends one CANCELLED.
        downloader.onStartCommand(cancelAll, 0, 1);
        // The same cancel intent given to the handler sends nothing more, so it is never treated
        // as a download.
        downloader.onHandleIntent(cancelAll);

        assertEquals(Arrays.asList("CANCELLED"), received());
    }
}
