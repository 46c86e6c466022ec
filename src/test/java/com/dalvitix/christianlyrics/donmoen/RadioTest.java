/*
 * Drives the radio section end to end under Robolectric. setUp starts a loopback server, creates
 * real instances of the four services and registers the audio and cache binders, so the screen's
 * bindService calls reach those same instances. runServices then feeds them every intent the app
 * starts until none remain. A test opens the screen by clicking its dashboard row, acts through
 * clicks or row context menus, and calls runServices after each step so the services' replies
 * reach the screen. tearDown closes every screen before destroying the services, then clears the
 * static cache map and the static current playlist.
 */
package com.dalvitix.christianlyrics.donmoen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The radio screen as the app runs it: opened from the dashboard, with the playlist manager, the
 * playback service and the audio cache answering its requests, and tracks served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RadioTest {
    /**
     * Prefix of the action names used by the audio service and the playlist manager.
     */
    private static final String SD = "com.sampledev.christianlyrics.donmoen.";
    /**
     * A 300,000-byte track of zero bytes; the tests compare only lengths.
     */
    private static final byte[] SONG = new byte[300000];

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * slowRequested signals that slow.mp3 was asked for; slowRelease lets that request proceed.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1), slowRelease = new CountDownLatch(1);
    /**
     * Used both to register the binder and to recognise the bind intents that runServices must
     * skip.
     */
    private final Intent bindAudio = new Intent(SD + "audio.action.START", null, app, AudioService.class);
    private final Intent bindCache = new Intent(app, AudioCacheService.class);
    private HttpServer server;
    private AudioService audio;
    private AudioCacheService cache;
    private Radio258008_PlaylistManager manager;
    private FileDownloader downloader;
    private final List<ActivityController<Radio258008>> screens = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Keeps only the last action segment, with no status.
            events.add(action.substring(action.lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once on the calling thread, so their results are in place by the time
        // a click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 180,000 ms duration and no preparation delay, so playback
        // can start without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in 7.html get a status line whose fields the info dialog shows as
            // "Listeners: 12 (9 unique)", "Bitrate: 128 kbps" and the title "Give Thanks, live".
            byte[] body = path.endsWith("7.html")
                    ? "<html><body>12,1,40,100,9,128,Give Thanks, live</body></html>".getBytes() : SONG;
            // The slow track blocks before any headers are sent, keeping the downloader waiting on
            // the response.
            if (path.endsWith("slow.mp3")) {
                slowRequested.countDown();
                try {
                    slowRelease.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("7.html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (Exception e) {
                // the client went away after a cancel
            }
        });
        server.start();

        audio = service(AudioService.class);
        cache = service(AudioCacheService.class);
        manager = service(Radio258008_PlaylistManager.class);
        downloader = service(FileDownloader.class);
        // From here on the screen's bind requests connect to the audio and cache instances created
        // above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bindAudio, new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bindCache, new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // One receiver covers the ringtone results and the playlist manager broadcasts.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(SD + "Radio258008.PlaylistManager.broadcast." + event);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Screens are closed first because closing runs the services, which must still exist to
        // take the screen's final requests.
        for (ActivityController<Radio258008> screen : screens) {
            close(screen);
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Clears the static cache map and the static current playlist, which would otherwise
        // survive into the next test.
        AudioCacheService.registerMap("audio_cache.dat", null);
        Radio258008_PlaylistManager.setCurrentPlaylist(null);
        server.stop(0);
    }

    private <T extends Service> T service(Class<T> cls) {
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        // Every service created is recorded so tearDown destroys it.
        services.add(controller);
        return controller.get();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands each service the app started to that service, as Android would, until none is left.
     * Robolectric lists the screen's bindings among them; Android starts nothing for those.
     */
    private void runServices() throws Exception {
        idle();
        // After each dispatch the looper is idled, so broadcasts and posts caused by that service
        // run and may start further services before the next one is taken.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            if (intent.filterEquals(bindAudio) || intent.filterEquals(bindCache)) {
                continue;
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else if (name.equals(Radio258008_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            } else if (name.equals(FileDownloader.class.getName()) && intent.getAction() != null) {
                downloader.onStartCommand(intent, 0, 1);
            } else {
                // Any other service, such as SetRingtoneService, gets a fresh registered instance;
                // the downloader reuses the existing one so cancels can reach it.
                Class<?> cls = Class.forName(name);
                Object service = name.equals(FileDownloader.class.getName()) ? downloader
                        : service(cls.asSubclass(Service.class));
                // onHandleIntent is protected, so it is looked up on the class and made accessible
                // before the call.
                Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            }
        }
    }

    /** Opens the radio section from the dashboard, with the services answering. */
    private ActivityController<Radio258008> open() throws Exception {
        Activity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView sections = (RecyclerView) dashboard.findViewById(R.id.sectionList);
        sections.measure(0, 0);
        // Lays the list out large enough that every section row exists as a child.
        sections.layout(0, 0, 1080, 5000);
        String[] classes = app.getResources().getStringArray(R.array.activity_000_classes);
        // Assumes the rows follow the order of the class-name array, so the radio row sits at that
        // index.
        sections.getChildAt(Arrays.asList(classes).indexOf("Radio258008")).performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        // Building from the dashboard's intent gives the screen the same extras it would get from
        // a real launch.
        ActivityController<Radio258008> controller = Robolectric.buildActivity(Radio258008.class, started).setup();
        screens.add(controller);
        runServices();
        return controller;
    }

    /** Leaves the screen, as Back does. */
    private void close(ActivityController<Radio258008> screen) throws Exception {
        // Skips screens a test has already closed, so tearDown does not destroy them twice.
        if (! screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
            // Delivers whatever the screen sent while closing, such as unbinding or saving.
            runServices();
        }
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        // Laid out again on every call so the rows match the adapter's current contents.
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static Playlist playlist(Radio258008 radio) {
        // This is the adapter's own playlist, so tests can change a track's uri in place and later
        // actions use it.
        return ((PlaylistAdapter) list(radio).getAdapter()).playlist;
    }

    /** The row's context menu, as the list builds it. */
    private static ContextMenuBuilder menu(Radio258008 radio, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        // The row fills the menu through its own context menu listener, as a long press would.
        list(radio).getChildAt(position).createContextMenu(menu);
        return menu;
    }

    /** Picks a row action from the row's context menu. */
    private static void choose(Radio258008 radio, int position, int group) {
        MenuItem chosen = null;
        ContextMenuBuilder menu = menu(radio, position);
        for (int i = 0; i < menu.size(); i++) {
            // Group ids identify row actions; used here are 6 for track info, 11 download then
            // play, 12 download, 13 cancel the download and 19 delete.
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("row action " + group, chosen);
        radio.onContextItemSelected(chosen);
        idle();
    }

    private void rowAction(Radio258008 radio, int position, int group) throws Exception {
        choose(radio, position, group);
        // choose alone leaves started services queued; rowAction also dispatches them.
        runServices();
    }

    @Test
    public void opensFromTheDashboardAndListsTheTracksThroughTheManager() throws Exception {
        ActivityController<Radio258008> screen = open();
        Radio258008 radio = screen.get();
        // The first open finds no saved playlist, so the manager expands and saves it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(PlaylistStatus.SAVED, Radio258008_PlaylistManager.getStatus(radio));
        RecyclerView list = list(radio);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Track One", ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString());

        close(screen);
        events.clear();
        Radio258008 reopened = open().get();
        // On reopening, the saved playlist loads and is saved again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertEquals("Live Stream", ((TextView) list(reopened).getChildAt(2).findViewById(R.id.item_title)).getText().toString());
    }

    @Test
    public void choosingATrackPlaysItAndTheControlsWork() throws Exception {
        ActivityController<Radio258008> controller = open();
        Radio258008 radio = controller.get();
        list(radio).getChildAt(0).performClick();
        runServices();
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals("Track One", text(radio, R.id.track_title));
        // Playback has just started, so the position shows 0:00.
        assertEquals("0:00", text(radio, R.id.time_current));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());

        click(radio, R.id.pause);
        runServices();
        assertEquals(AudioService.State.Paused, audio.getState());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        click(radio, R.id.next);
        runServices();
        assertEquals("Track Two", text(radio, R.id.track_title));
        click(radio, R.id.prev);
        runServices();
        assertEquals("Track One", text(radio, R.id.track_title));
        click(radio, R.id.stop);
        runServices();
        assertEquals(AudioService.State.Stopped, audio.getState());

        // Each click moves repeat on by one step: current song, then all songs, then off, with a
        // toast for each.
        click(radio, R.id.indicator_repeat);
        assertEquals(radio.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(radio, R.id.indicator_repeat);
        assertEquals(radio.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(radio, R.id.indicator_repeat);
        assertEquals(radio.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(radio, R.id.indicator_shuffle);
        assertEquals(radio.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        close(controller);

        Radio258008 reopened = open().get();
        click(reopened, R.id.indicator_shuffle);
        // The toast says off on the first click after reopening, so the shuffle turned on before
        // closing survived the reopen.
        assertEquals(radio.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackAndRefreshExpandsAgain() throws Exception {
        Radio258008 radio = open().get();
        list(radio).getChildAt(1).performClick();
        runServices();
        shadowOf(radio).clickMenuItem(R.id.share);
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to", the title, and the track's uri.
        assertEquals("Listening to Track Two " + playlist(radio).getItemUri(1), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(radio).clickMenuItem(R.id.refresh);
        // peek leaves the intent queued, so runServices still handles the EXPAND after it has been
        // checked.
        Intent expand = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertTrue(expand.getAction().endsWith("PlaylistManager.action.EXPAND"));
        runServices();
        assertEquals(PlaylistStatus.SAVED, Radio258008_PlaylistManager.getStatus(radio));
    }

    @Test
    public void trackInfoShowsTheStreamStatusOrTellsOfAFailure() throws Exception {
        Radio258008 radio = open().get();
        // Gives the live track a uri on the local server; the track info request is answered by
        // the 7.html branch, as the asserted status fields show.
        playlist(radio).getItem(2).uri = url(";stream.mp3");
        rowAction(radio, 2, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Live Stream\n\nGive Thanks, live", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains("Listeners: 12 (9 unique)") && status.contains("Bitrate: 128 kbps"));

        int closedPort;
        // Binding and then closing a socket yields a loopback port with nothing listening, so the
        // info request is refused and the failure toast appears.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        playlist(radio).getItem(2).uri = "http://127.0.0.1:" + closedPort + "/";
        rowAction(radio, 2, 6);
        assertEquals(radio.getString(R.string.could_not_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowActionsDownloadDeleteCancelAndDownloadThenPlay() throws Exception {
        Radio258008 radio = open().get();
        ContextMenuBuilder stream = menu(radio, 2);
        for (int i = 0; i < stream.size(); i++) {
            // The live stream row offers none of the download, cache or delete actions.
            assertFalse(Arrays.asList(11, 12, 13, 18, 19).contains(stream.getItem(i).getGroupId()));
        }
        AudioItem track = playlist(radio).getItem(1);
        String song = url("song.mp3");
        track.uri = song;
        rowAction(radio, 1, 12);
        // The cache maps the URL to a local path, where the full 300,000 bytes must now be.
        File file = new File(cache.getPath(song));
        assertTrue(cache.isCached(song));
        assertEquals(SONG.length, file.length());

        rowAction(radio, 1, 19);
        assertFalse(file.exists());
        assertFalse(cache.isCached(song));

        rowAction(radio, 1, 11);
        assertTrue(cache.isCached(song));
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals(song, audio.getCurrentItem().uri);
        // The private player field is read to check that playback uses the cached file path, not
        // the URL.
        MediaPlayer player = ReflectionHelpers.getField(audio, "player");
        assertEquals(DataSource.toDataSource(cache.getPath(song)), shadowOf(player).getDataSource());
        assertFalse(audio.isStreaming());

        String slow = url("slow.mp3");
        track.uri = slow;
        // The download intent stays queued so it can run on its own thread while the server
        // blocks.
        choose(radio, 1, 12);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        assertTrue(slowRequested.await(5, TimeUnit.SECONDS));
        // Once the request has reached the server, the cancel is chosen and runServices sends it
        // to onStartCommand while the download is still waiting.
        choose(radio, 1, 13);
        runServices();
        // The server is released only after the cancel, so the download ends cancelled and nothing
        // is cached.
        slowRelease.countDown();
        worker.join(5000);
        idle();
        assertFalse(cache.isCached(slow));
    }

    @Test
    public void setRingtoneServiceMakesTheTrackTheRingtone() throws Exception {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = url("song.mp3");
        builder.title = "Track Two";
        builder.type = AudioItem.Type.FILE;
        // Starts the ringtone service with a track, its folder and the ringtone type; runServices
        // hands it to a fresh SetRingtoneService instance.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, builder.build())
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Radio258008")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        runServices();
        assertEquals(Arrays.asList("RINGTONE_SET"), events);
        // The default ringtone must now open to a stream as long as the track, showing the whole
        // download was used.
        try (InputStream ringtone = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))) {
            assertEquals(SONG.length, ringtone.readAllBytes().length);
        }
    }
}
