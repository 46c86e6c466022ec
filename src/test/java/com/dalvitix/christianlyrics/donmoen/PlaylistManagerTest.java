/*
 * Tests the radio screen's playlist manager service by calling its handler directly, then idling
 * the main looper so its local broadcasts are recorded as "ACTION STATUS" strings. The manager
 * works on a static current playlist: expandIntent places a partial playlist there and asks for it
 * to be expanded from four parallel resource arrays and saved to a private file, LOAD reads that
 * file back subject to a maximum age, and CANCEL sent earlier stops the next expansion. A real
 * AudioService instance shows that the manager hands each new playlist to the player. The saved
 * file is deleted after each test so tests do not see each other's playlists.
 */
package com.dalvitix.christianlyrics.donmoen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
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

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix includes the Radio258008 segment, while the extra keys below do not.
     */
    private static final String PM = "com.sampledev.christianlyrics.donmoen.Radio258008.PlaylistManager.";
    private static final String EXTRA = "com.sampledev.christianlyrics.donmoen.PlaylistManager.extra.";
    private static final String FILE = "Radio258008_playlist.json";
    private static final String OWNER = "com.dalvitix.christianlyrics.donmoen.Radio258008";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Context app = RuntimeEnvironment.getApplication();
    private final Radio258008_PlaylistManager manager = Robolectric.buildService(Radio258008_PlaylistManager.class).create().get();
    /**
     * Kept as a controller so tearDown can destroy the player service.
     */
    private final ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
    private final List<String> events = new ArrayList<>();

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Records the last action segment plus the status extra when present, for example
            // "PLAYLIST_NOT_LOADED STALE".
            events.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        player.destroy();
        // Removes the saved playlist so the next test starts with NOT_FOUND.
        app.deleteFile(FILE);
    }

    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
        // The handler runs synchronously; idling then delivers the broadcasts it queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As the radio screen does: the manager gets a playlist with only path, order, repeat and owner. */
    private Intent expandIntent() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Radio258008/radio_playlist_477604_214224_258008";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.order = Playlist.Order.SHUFFLE;
        expander.repeat = Playlist.Repeat.OFF;
        expander.ownerClass = OWNER;
        // The manager expands the static current playlist, so the partial one must be set before
        // the EXPAND intent is handled.
        Radio258008_PlaylistManager.setCurrentPlaylist(expander.build());
        return new Intent(PM + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio258008_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio258008_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio258008_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio258008_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(long maxAge) {
        return new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandBuildsTheTracksHandsThemToThePlayerAndSaves() {
        Intent expand = expandIntent();
        // The player holds the partial playlist; after expansion it must hold the expanded object
        // itself, as the later assertSame shows.
        player.get().setPlaylist(Radio258008_PlaylistManager.getCurrentPlaylist());
        handle(expand);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(PlaylistStatus.SAVED, Radio258008_PlaylistManager.getStatus(manager));
        Playlist expanded = Radio258008_PlaylistManager.getCurrentPlaylist();
        // Three tracks come from the resource arrays: a file, a downloadable track and a live
        // stream.
        assertEquals(3, expanded.size());
        assertEquals(AudioItem.Type.FILE, expanded.getItem(0).type);
        assertTrue(expanded.getItem(1).isDownloadable());
        assertTrue(expanded.getItem(2).type.isLiveStream());
        assertEquals("Track Two", expanded.getItem(1).title);
        // The folder equals the part of path before the slash.
        assertEquals("Radio258008", expanded.folder);
        assertEquals(OWNER, expanded.ownerClass);
        assertEquals(Playlist.Order.SHUFFLE, expanded.order);
        assertSame(expanded, player.get().getPlaylist());
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void loadGivesBackTheSavedPlaylistToTheScreenAndThePlayer() {
        handle(expandIntent());
        Playlist expanded = Radio258008_PlaylistManager.getCurrentPlaylist();
        player.get().setPlaylist(expanded);
        // The file was saved before this selection, so the index 2 seen after loading can only
        // come from the playlist the player already holds, not from the file.
        expanded.setSelectedIndex(2);
        events.clear();

        handle(loadIntent(DAY));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), events);
        // A file saved moments ago is within the one-day limit, so it loads as FRESH.
        assertEquals(PlaylistStatus.FRESH, Radio258008_PlaylistManager.getStatus(manager));
        Playlist loaded = Radio258008_PlaylistManager.getCurrentPlaylist();
        // Loading builds a new object whose tracks, path, folder, owner and update time equal the
        // saved ones.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals("The live radio", loaded.getItem(2).description);
        assertEquals(expanded.path, loaded.path);
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(OWNER, loaded.ownerClass);
        assertEquals(expanded.updated, loaded.updated);
        assertSame(loaded, player.get().getPlaylist());
        assertEquals(2, loaded.getSelectedIndex());
    }

    @Test
    public void loadRefusesMissingStaleAndBrokenFiles() throws Exception {
        // No file has been saved yet, so the load reports NOT_FOUND.
        handle(loadIntent(DAY));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), events);
        assertEquals(PlaylistStatus.NOT_FOUND, Radio258008_PlaylistManager.getStatus(manager));

        handle(expandIntent());
        // Moving the update time back two days and saving makes the file older than the one-day
        // limit used next, so it loads as STALE.
        Radio258008_PlaylistManager.getCurrentPlaylist().updated -= 2 * DAY;
        handle(new Intent(PM + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        events.clear();
        handle(loadIntent(DAY));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), events);
        assertEquals(PlaylistStatus.STALE, Radio258008_PlaylistManager.getStatus(manager));

        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // Overwrites the saved file with truncated JSON; the failed parse is reported as
            // PLAYLIST_NOT_LOADED with status LOADING.
            out.write("{\"id\": ".getBytes("UTF-8"));
        }
        events.clear();
        handle(loadIntent(0));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED LOADING"), events);
    }

    @Test
    public void cancelledOrBadExpansionLeavesNoPlaylist() {
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name").setTracks(
                new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {"FILE"});
        // Cancelling an expander before build makes build return null instead of a playlist.
        cancelled.cancel();
        assertNull(cancelled.build());

        // Points the titles at an unrelated array; the manager rejects this with ERROR_EXPANDING
        // and leaves an empty current playlist.
        handle(expandIntent().putExtra(EXTRA + "TITLES_RES_ID", R.array.activity_000_classes));
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), events);
        assertEquals(0, Radio258008_PlaylistManager.getCurrentPlaylist().size());

        events.clear();
        Intent expand = expandIntent();
        // The cancel comes before the expand is handled and still stops it, so there is no
        // EXPANDED broadcast, no save and no file.
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        handle(expand);
        assertTrue(events.contains("ERROR CANCELLED_EXPANDING"));
        assertFalse(events.contains("PLAYLIST_EXPANDED"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio258008_PlaylistManager.getStatus(manager));
        assertEquals(0, Radio258008_PlaylistManager.getCurrentPlaylist().size());
        assertFalse(app.getFileStreamPath(FILE).exists());
    }
}
