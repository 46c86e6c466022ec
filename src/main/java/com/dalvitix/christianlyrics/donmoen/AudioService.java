/*
 * Requests arrive in onStartCommand as actions built from PREFIX and drive one MediaPlayer.
 * startTrack releases the old player, selects the index on the playlist, broadcasts the change,
 * enters the foreground and prepares asynchronously; onPrepared then starts playback, onCompletion
 * advances or stops, and onError reports and stops. setState keeps state and playlist.state in
 * step and broadcasts every change. The playlist manager hands newer copies of the playlist
 * through the static hooks, and those swaps are posted to the main thread, where start requests
 * also run.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: an ASSET track from the assets under the playlist's
 * folder, a track that the audio cache holds from its cached file, any other track from its url.
 * Requests come by startService; state, track, now-playing text, position and errors go out as
 * local broadcasts. While a track is on, the service is in the foreground with a notification
 * that reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, extra and broadcast name starts with this, so senders and receivers must use
     * the same prefix.
     */
    static final String PREFIX = "com.sampledev.christianlyrics.donmoen.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL = "audio_playback";

    /**
     * The created service, for the playlist manager's hooks.
     */
    private static volatile AudioService running;

    /**
     * Kept across starts: a request without the extra leaves the previous value, which every
     * STATE_CHANGED carries.
     */
    int playerType;
    private Playlist playlist;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean autoStart;
    /**
     * Set only for non-asset tracks, so isStreaming also checks the item's type.
     */
    private boolean streaming;
    /**
     * At most one playlist load is pending; a newer one replaces it.
     */
    private BroadcastReceiver loadReceiver;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_playback_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        running = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a swap posted from onPlaylistExpanded after this finds no service and
        // does nothing.
        running = null;
        // Unregistering the pending load keeps its onReceive from starting a track on a destroyed
        // service.
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // -1 when absent, which play() treats as no track asked for.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (getPlayAction().equals(action)) {
                if (!loadPlaylistFirst(intent, index)) {
                    play(index);
                }
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getPreviousAction().equals(action) && playlist != null) {
                playlist.previous();
                startTrack(playlist.getSelectedIndex());
            } else if (getNextAction().equals(action) && playlist != null && playlist.next(Playlist.Advance.MANUAL)) {
                startTrack(playlist.getSelectedIndex());
            }
        }
        // The system does not restart a killed service; playback comes back only with a new
        // request.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY sent when a download has finished names its playlist. When the service holds another
     * one, the manager loads it first and the track plays once it has.
     */
    private boolean loadPlaylistFirst(Intent intent, final int index) {
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // All three extras are needed; a playlist already held under the same id plays at once.
        if (id == null || prefix == null || load == null || (playlist != null && id.equals(playlist.id))) {
            return false;
        }
        // Only the latest PLAY's index is kept waiting.
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent loaded) {
                // One-shot: the receiver removes itself before taking the manager's current
                // playlist.
                broadcastManager.unregisterReceiver(this);
                loadReceiver = null;
                playlist = Radio258008_PlaylistManager.getCurrentPlaylist();
                // startTrack, not play, so the waiting index starts fresh instead of resuming a
                // paused track.
                startTrack(index);
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is sent, so a quick reply is not missed; e.g. a prefix of X.
        // listens for X.broadcast.PLAYLIST_LOADED.
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        // Returns true even when send failed, so the caller never falls back to play() for this
        // request.
        return true;
    }

    /**
     * A paused track resumes when no other track is asked for; an index out of range plays the
     * first track.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // e.g. paused on track 2: index -1 or 2 resumes at the paused position, while index 3
        // starts track 3 from the beginning.
        if (state == State.Paused && (index < 0 || index == playlist.getSelectedIndex())) {
            player.start();
            setState(State.Playing);
        } else {
            startTrack(playlist.isValidIndex(index) ? index : 0);
        }
    }

    private void startTrack(int index) {
        Playlist list = playlist;
        AudioItem item = list != null ? list.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player is released before a new one is made, so at most one exists.
        release();
        list.setSelectedIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // State goes to Preparing before prepareAsync, so the check in onPrepared can pass.
        setState(State.Preparing);
        // Broadcast after currentItem is set, so receivers that query the service see the new
        // track.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        startForeground(R.id.audio_playback_notification, notification(list));
        try {
            if (item.isAsset()) {
                // e.g. folder songs and uri a.mp3 open songs/a.mp3 in the assets.
                AssetFileDescriptor asset = getAssets().openFd(list.folder + "/" + item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // setDataSource has read the descriptor by the time it returns, so closing it here
                // does not affect playback.
                asset.close();
            } else {
                String cached = cachedFile(item);
                // With no cached copy, the url is played directly.
                streaming = cached == null;
                player.setDataSource(streaming ? item.uri : cached);
            }
            player.prepareAsync();
        } catch (IOException e) {
            // A failed open goes the same way as a player error: an ERROR broadcast, then a stop.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * The file that the radio screen's audio cache holds for the track, or null when it holds none.
     */
    private static String cachedFile(AudioItem item) {
        // The radio screen registers its map under this name; a map that is not registered, an
        // uncached url or a missing file all give null.
        AudioCacheMap cache = AudioCacheService.findMap("audio_cache.dat");
        String path = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
        return path != null && new File(path).exists() ? path : null;
    }

    private Notification notification(Playlist list) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        // Without an owner class, the notification has no tap action.
        if (list.ownerClass != null) {
            Intent screen = new Intent().setClassName(this, list.ownerClass).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
        }
        return builder.build();
    }

    private void pause() {
        // Pausing is ignored unless the track is playing, so a PAUSE during preparation has no
        // effect.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition()));
        }
    }

    /**
     * Stops at once, so the track's file can be deleted when this returns.
     */
    void stopPlayback() {
        release();
        currentItem = null;
        setState(State.Stopped);
        // Removes the notification; stopSelf then ends the service unless a client is still bound.
        stopForeground(true);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A callback from a released player, or one that comes after the state has moved on, is
        // ignored, so a track stopped while preparing never starts.
        if (mediaPlayer == player && state == State.Preparing) {
            mediaPlayer.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Advance.AUTOMATIC tells the playlist that the track ended on its own; when it reports no
        // advance, the service stops.
        if (playlist != null && playlist.next(Playlist.Advance.AUTOMATIC)) {
            startTrack(playlist.getSelectedIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_unable_to_play, getNowPlayingText())));
        stopPlayback();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored on the playlist, so a newer copy swapped in later can take it over.
            playlist.state = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Playing from a url rather than from the app's assets or the audio cache.
     */
    boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset() && streaming;
    }

    /**
     * Milliseconds into the track, -1 when unknown.
     */
    int getCurrentPosition() {
        // Only Playing and Paused ask the player; Preparing and Stopped give -1.
        return player != null && (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With auto-start on, a playlist handed to a stopped service starts playing.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // e.g. with auto-start on, handing a stopped service a playlist whose selection is 3
        // starts track 3.
        if (autoStart && playlist != null && state == State.Stopped) {
            play(playlist.getSelectedIndex());
        }
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    void setRepeat(Playlist.Repeat repeat) {
        if (playlist != null) {
            playlist.repeat = repeat;
        }
    }

    Playlist.Order getOrder() {
        // With no playlist, the order is SEQUENTIAL.
        return playlist != null ? playlist.order : Playlist.Order.SEQUENTIAL;
    }

    boolean hasCurrentTrack() {
        return currentItem != null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, or its uri when it has none; empty with no track.
     */
    String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return "";
        }
        // An empty title also falls back to the uri.
        return item.title != null && !item.title.isEmpty() ? item.title : item.uri;
    }

    /**
     * onStartCommand matches these with equals; an action that matches none of them does nothing.
     */
    String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    /**
     * A loaded playlist is handled exactly like an expanded one.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        onPlaylistExpanded(playlist);
    }

    /**
     * The manager calls this on its worker thread. The swap runs on the main thread, where the
     * service does all its work, ahead of the manager's broadcast: a newer copy of the playlist
     * the service holds replaces it and keeps its selection.
     */
    static void onPlaylistExpanded(final Playlist newer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && newer != null && newer.isSamePlaylist(service.playlist)) {
                    // e.g. the service is on track 4 and the newer copy selects 0: the copy is set
                    // to 4 and takes the current state before it replaces the held one.
                    newer.setSelectedIndex(service.playlist.getSelectedIndex());
                    newer.state = service.state;
                    service.playlist = newer;
                }
            }
        });
    }
}
