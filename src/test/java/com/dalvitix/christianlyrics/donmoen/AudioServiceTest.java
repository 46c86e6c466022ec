/*
 * Plays a four-track playlist through AudioService with Robolectric's MediaPlayer shadow and
 * checks the state, text, position and error broadcasts, the foreground notification and the
 * selected index. Each track lasts 1000 ms after a 100 ms preparation, and time moves only when
 * the test idles the main looper, so positions and track ends fall at exact virtual times. The
 * last test also runs the playlist manager, to show that a play request for a playlist that isn't
 * loaded waits until the playlist is loaded.
 */
package com.dalvitix.christianlyrics.donmoen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the actions and extras the service uses here.
     */
    private static final String SD = "com.sampledev.christianlyrics.donmoen.";
    /**
     * The class that the notification's content intent must open.
     */
    private static final String OWNER = "com.dalvitix.christianlyrics.donmoen.Radio258008";
    /**
     * Each URL is answered from the media info registered in setUp, so no server is contacted.
     */
    private static final String[] URLS = {"http://127.0.0.1:8000/one.mp3", "http://127.0.0.1:8000/two.mp3",
            "http://127.0.0.1:8000/three.mp3", "http://127.0.0.1:8000/bad.mp3"};

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    /**
     * State changes record the state name alone; text, error and position events record their
     * extra, and other actions record their last segment, so TRACK_CHANGED appears as it is.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String event = action.substring(action.lastIndexOf('.') + 1);
            if (event.equals("STATE_CHANGED")) {
                event = intent.getStringExtra(SD + "extra.STATE");
            } else if (event.equals("NOW_PLAYING_TEXT_CHANGED")) {
                event = "text " + intent.getStringExtra(SD + "extra.NOW_PLAYING_TEXT");
            } else if (event.equals("ERROR")) {
                event = "error " + intent.getStringExtra(SD + "extra.ERROR_MESSAGE");
            } else if (event.equals("POSITION_CHANGED")) {
                event = "position " + intent.getIntExtra(SD + "extra.SEEK_POSITION", -1);
            }
            events.add(event);
        }
    };

    @Before
    public void setUp() {
        for (String url : URLS) {
            // 1000 ms of playback after a 100 ms preparation delay.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 100);
            if (url.endsWith("bad.mp3")) {
                // bad.mp3 fails 300 ms into playback with an unknown media error.
                info.scheduleErrorAtOffset(300, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        }
        // Titles One, Two, Three and Bad; the third track is typed LIVE_STREAM and the rest FILE.
        playlist = new Playlist.PlaylistExpander("radio", "Radio").setTracks(URLS,
                new String[] {"One", "Two", "Three", "Bad"}, new String[4], new String[] {"FILE", "FILE", "LIVE_STREAM", "FILE"}).build();
        // Sets which activity the notification leads back to.
        playlist.ownerClass = OWNER;
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(SD + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
    }

    private void command(String action, int index) {
        // The tests pass -1 when the action should act on whatever is current.
        service.onStartCommand(new Intent(action).putExtra(SD + "extra.TRACK_INDEX", index), 0, 1);
        // 200 ms covers the 100 ms preparation, so a play command is already playing when this
        // returns.
        idle(200);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Plays a track and returns the index playing after the action. */
    private int playThen(int index, String action) {
        command(service.getPlayAction(), index);
        command(action, -1);
        return playlist.getSelectedIndex();
    }

    @Test
    public void playPreparesThenPlaysTheTrackInTheForeground() {
        command(service.getPlayAction(), 1);

        // Preparing comes before the track change and the text, and Playing comes only after
        // preparation finishes.
        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "text Two", "Playing"), events);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertTrue(service.getCurrentPosition() >= 0);
        assertEquals("Two", service.getNowPlayingText());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, screen.getComponent().getClassName());
        // The content intent opens OWNER and marks that it came from the notification.
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseResumesAndStopEnds() {
        command(service.getPlayAction(), 0);
        idle(300);
        events.clear();
        command(service.getPauseAction(), -1);
        // Playback starts after the 100 ms preparation, so 200 ms and then 300 ms of idling leave
        // it 400 ms in when paused.
        assertEquals(Arrays.asList("Paused", "position 400"), events);

        events.clear();
        command(service.getPlayAction(), -1);
        // Resuming from pause gives Playing with no new Preparing.
        assertEquals(Arrays.asList("Playing"), events);

        events.clear();
        command(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), events);
        assertFalse(service.hasCurrentTrack());
        // After stop there is no track, and the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        assertEquals(1, playThen(0, service.getNextAction()));
        assertEquals(0, playThen(1, service.getPreviousAction()));
        // With repeat off, previous at the first track and next at the last track stay where they
        // are.
        assertEquals(0, playThen(0, service.getPreviousAction()));
        assertEquals(3, playThen(3, service.getNextAction()));
        service.setRepeat(Playlist.Repeat.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: previous from 0 goes to 3, and next from 3 goes to 0.
        assertEquals(3, playThen(0, service.getPreviousAction()));
        assertEquals(0, playThen(3, service.getNextAction()));
        assertEquals("One", service.getNowPlayingText());

        playlist.order = Playlist.Order.SHUFFLE;
        // Under shuffle, next moves to a different track each time here.
        for (int i = 0; i < 4; i++) {
            assertNotEquals(i, playThen(i, service.getNextAction()));
        }
    }

    @Test
    public void endOfTrackAdvancesAsRepeatSays() {
        command(service.getPlayAction(), 1);
        // The 200 ms idle plus 1100 ms passes the end of the 1000 ms track, so the playlist moves
        // on to index 2, the live stream.
        idle(1100);
        assertEquals(2, playlist.getSelectedIndex());
        assertTrue(service.isPlaying());

        service.setRepeat(Playlist.Repeat.ONE_TRACK);
        // ONE_TRACK replays the same track instead of advancing.
        idle(1100);
        assertEquals(2, playlist.getSelectedIndex());
        assertTrue(service.isPlaying());

        service.setRepeat(Playlist.Repeat.OFF);
        command(service.getPlayAction(), 3);
        events.clear();
        // The error comes 300 ms into Bad, well within this second; with repeat off, Stopped
        // follows and no next track starts.
        idle(1000);
        assertEquals(Arrays.asList("error Unable to play Bad", "Stopped"), events);
    }

    @Test
    public void playOfAnotherPlaylistHasTheManagerLoadItFirst() {
        Radio258008_PlaylistManager manager = Robolectric.buildService(Radio258008_PlaylistManager.class).create().get();
        // The manager saves its current playlist, so that playlist is set before the save and
        // cleared afterwards along with the service's.
        Radio258008_PlaylistManager.setCurrentPlaylist(playlist);
        manager.onHandleIntent(new Intent(Radio258008_PlaylistManager.ACTION_SAVE)
                .putExtra(Radio258008_PlaylistManager.ARG_PLAYLIST_FILENAME, "Radio258008_playlist.json"));
        Radio258008_PlaylistManager.setCurrentPlaylist(null);
        service.setPlaylist(null);

        Intent load = Radio258008_PlaylistManager.createLoadIntent(app, "Radio258008_playlist.json");
        // The play intent names the playlist by id and carries a pending intent that loads it,
        // because neither side holds the playlist now.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(SD + "extra.TRACK_INDEX", 1)
                .putExtra(SD + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(SD + "extra.PLAYLIST_MANAGER_PREFIX", Radio258008_PlaylistManager.getActionPrefix())
                .putExtra(SD + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0, 1);
        // Nothing is broadcast until the playlist has been loaded.
        assertTrue(events.isEmpty());
        // Runs the load request that the pending intent started, on the test thread.
        manager.onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        idle(200);

        // The service plays the very object the manager loaded, and it matches the saved playlist.
        assertSame(Radio258008_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertTrue(service.getPlaylist().isSamePlaylist(playlist));
        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "text Two", "Playing"), events);
        // Removes the saved playlist so the file does not carry into other tests.
        app.deleteFile("Radio258008_playlist.json");
    }
}
