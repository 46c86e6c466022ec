/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService tracks downloaded copies of the tracks. onCreate builds the playlist
 * from four parallel string arrays in resources, or, when the playlist is expandable, asks
 * Radio258008_PlaylistManager to load or expand it and later takes the result from that manager's
 * local broadcasts. onStart binds both services and registers three local receivers, and onStop
 * releases them again. The service fields stay null until the first connection, so the methods
 * test them before use. Playback requests go out as Intents through startService, and the
 * service's state, position and now-playing broadcasts feed back into the controls. Context menu
 * actions lead to a track-info dialog, sharing, a two-step permission flow for ringtones, and
 * cache download or delete requests.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The activity listens to its own control buttons through onClick. It also serves as the adapter's
 * TrackListener and MenuListener, so PlaylistAdapter reports row taps through onTrackSelected and
 * asks populateContextMenu to fill a row's context menu.
 */
public class Radio258008 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackListener, PlaylistAdapter.MenuListener {
    private static boolean initialized = true;

    /**
     * Static and shared by every instance of this activity; isFeatureEnabled asks it with the key
     * "none".
     */
    private static AndromoActivity.FeatureGate helper = new AndromoActivity.FeatureGate();
    private int controlsColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBinding turns true as soon as bindService is called, which lets onStart skip a second
     * bind before onServiceConnected has set serviceBound. onStop clears both flags together.
     */
    private boolean serviceBound, serviceBinding;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * No shown code reassigns these flags. With these starting values the ringtone, notification
     * sound and alarm entries are left out of the context menu, and the share entries and share
     * action are included.
     */
    private boolean ringtoneEnabled = false, notificationSoundEnabled = false, alarmSoundEnabled = false,
            shareEnabled = true, shareActionEnabled = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private CacheRefreshTask cacheTask;
    private View trackInfoView;
    /**
     * selectedIndex keeps its -1 start value here and is handed to TrackNames.getTrackName when
     * the share text would otherwise be empty. trackInfoScrollY is the track-info dialog's scroll
     * offset, saved and restored across recreation.
     */
    int selectedIndex = -1, trackInfoScrollY;
    /**
     * Filled by fetchTrackInfo, saved in onSaveInstanceState and read by onPrepareDialog for
     * dialog 2. A null or empty value hides that section's heading, divider and text.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * trackInfoItem is the item whose metadata dialog 3 is loading. If it survives in the saved
     * state, onCreate treats a track-info query as still pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata loader. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    LoaderTask trackInfoTask;
    /**
     * isNewTrack treats an item whose uri equals this value as not new. It is carried across
     * recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoStartPending; // true when playback should start from the first track once the service is ready
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in every onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Lets startRefreshing work before the options menu exists: the flag is kept here and used in
     * onCreateOptionsMenu once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady; // true when progress should start the next time the refresh menu item is shown
    private boolean needRefreshAction; // true if refresh action is shown at the action bar
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * These two values carry a ringtone request through the permission dialogs, the system
     * settings screen and onRequestPermissionsResult. A value of -1 means no request is pending.
     * The type values 1, 2 and 3 also serve as permission request codes.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackPreference playbackPreference = PlaybackPreference.STREAM;
    /**
     * A single Toast is reused so that quick repeated showToast calls replace the text rather than
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Starting ARGB values, kept until applyColors resolves them from the toolbar theme or a
     * passed color.
     */
    private int titleColor = 0xdfffffff;
    private int blendedColor = 0xdfffffff;

    /**
     * Receives the AudioService binding. It reconciles this activity's playlist with the service's
     * playlist and starts any playback requested at launch.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is reached through the binder's serviceRef; the checks that
            // follow allow for it being null.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateControls();

            // If the service is already paused on this playlist, the time display starts flashing,
            // just as the Paused broadcast would do. The pause may have happened while this
            // activity was not bound.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinker != null && ! blinker.running) {
                        blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                        blinker.running = true;
                    }
                }
            }

            // When the service holds a non-empty playlist that matches this one, the activity
            // adopts the service's instance so both share the selection and state. When the
            // service has no playlist or an empty one, it is given this one. A different non-empty
            // playlist in the service is left as it is.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) { // same playlist (could be updated version or same instance)
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A specific track from the AutoPlayTrack extra takes priority over starting from
                // track 0. Both requests are cleared after use so that a later reconnection does
                // not restart playback. For example, AutoPlayTrack=2 leads to playTrack(2).
                if (autoPlayTrack >= 0) { // request to start playing a specific track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) { // nothing in progress, should start from the beginning
                    playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {serviceBound = false;}
    };
    /**
     * Receives the AudioCacheService binding. It points the service at the shared cache file, asks
     * for the old per-activity cache to be merged in, and then starts the cache refresh task.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // switch the service to the shared cache file, saving the previously open one
            String cacheFileName = "audio_cache.dat";
            if (cacheFileName.length() > 0) {
                // A null cacheMap is taken to mean no cache is open, so the shared file is opened
                // directly with false and nothing is saved first.
                if (cacheService.cacheMap != null) {
                    if (! cacheFileName.equals(cacheService.currentFilename)) {
                        // An open cache without a name is opened with the second argument true. A
                        // named one is saved first, then opened with false.
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.setCurrent(cacheFileName, true);
                        } else {
                            cacheService.save(cacheService.currentFilename);
                            cacheService.setCurrent(cacheFileName, false);
                        }
                    }
                } else {
                    cacheService.setCurrent(cacheFileName, false);
                }
            }

            // merge the old cache file of this activity into the shared cache, unless it is known to be missing
            String oldCacheFileName = "Radio258008_cache.dat";
            // A "notfound_<name>" flag in the service's preferences skips the merge once the old
            // file is recorded as missing. The merge request goes to AudioCacheLoader with the
            // merge-and-delete extra set, and it is also skipped when the old name is already the
            // current file.
            if (oldCacheFileName.length() > 0) {
                boolean notFound = false;
                SharedPreferences prefs = cacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + oldCacheFileName, false);
                }
                if (! notFound && ! oldCacheFileName.equals(cacheService.currentFilename)) {
                    Intent mergeIntent = new Intent(cacheService, AudioCacheLoader.class);
                    mergeIntent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.FILENAME", oldCacheFileName);
                    mergeIntent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(mergeIntent);
                }
            }

            // The task starts only after the connection is made because doInBackground reads
            // activity.cacheService. onStop cancels it.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Radio258008.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {cacheServiceBound = false; playlistLoader = null;}
    };

    /**
     * Flashes the time controls
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text. It reposts itself one second
     * later only while the service reports isPlaying, so it stops by itself on pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int currentPosInMsec;
            if (audioService != null) {
                if (seekBar != null) {
                    currentPosInMsec = audioService.getCurrentPosition();
                    if (currentPosInMsec != -1) {
                        seekBar.setProgress(currentPosInMsec);
                        setTimeText(TimeFormat.format(currentPosInMsec));
                    } else {
                        seekBar.setProgress(currentPosInMsec);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    currentPosInMsec = audioService.getCurrentPosition();
                    if (currentPosInMsec != -1) {
                        setTimeText(TimeFormat.format(currentPosInMsec));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isFeatureEnabled() {return helper.isEnabled(this, "none");}

    @Override
    public final String[] getActivityClasses() {return getResources().getStringArray(R.array.activity_000_classes);}

    @Override
    protected final String getActivityTitle() {return getString(R.string.Radio258008_activity_title);}

    @Override
    protected final void setContentLayout() {setContentView(R.layout.audio_main);}

    /**
     * Called when the activity is first created. This is where you should do all of your normal static
     * set up: create views, bind data to lists, and so on. This method is passed a Bundle object containing
     * the activity's previous state, if that state was captured. Always followed by onStart().
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down
     * then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first, so the content layout is in place before the findViewById
        // calls below.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Radio258008_activity_title);

        // setup the music player controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated from a stub into radio_controls. If inflation returns
        // null the stub is hidden, and every button lookup after this point allows for a missing
        // view.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE); // inflation failed, hide it
            }
        }

        // The buttons are looked up only if the fields are still null, and each one that is found
        // gets this activity as its click listener.
        if (playButton == null) {playButton = (ImageButton) findViewById(R.id.play);}
        if (playButton != null) {playButton.setOnClickListener(this);}
        if (pauseButton == null) {pauseButton = (ImageButton) findViewById(R.id.pause);}
        if (pauseButton != null) {pauseButton.setOnClickListener(this);}
        if (stopButton == null) {stopButton = (ImageButton) findViewById(R.id.stop);}
        if (stopButton != null) {stopButton.setOnClickListener(this);}

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the saved state shows the track-info dialog open or a metadata query
        // in progress. It then sets a playlist max age of 0 further down.
        boolean gettingTrackInfo = false;

        // Each key read here must match the key written in onSaveInstanceState. A saved status
        // text is shown again right away through setTrackTitle.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {gettingTrackInfo = true;}
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {setTrackTitle(statusText);}
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Look for an initial track to play, and whether the activity was opened from the notification
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Automatic playback from track 0 is wanted only on a fresh launch that did not come from
        // the notification. Recreation from saved state, or opening from the notification, leaves
        // the current playback alone.
        autoStartPending = savedInstanceState == null && ! fromNotification;

        // If the manager is already expanding this playlist, no new load or build is started here;
        // the result arrives later as a broadcast.
        if (! Radio258008_PlaylistManager.isExpanding(this)) { // not currently expanding the playlist
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // The load asks for a maximum age of 0 while track info is showing or loading, and
                // one day otherwise.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // Build the playlist from the track arrays in resources
                Playlist.PlaylistExpander expander =  new Playlist.PlaylistExpander(this);

                expander.path = "Radio258008/radio_playlist_477604_214224_258008";
                expander.state = Playlist.PlaylistExpander.State.EXPANDING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Radio258008_track_files);
                String[] titles = resources.getStringArray(R.array.Radio258008_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Radio258008_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Radio258008_track_types);

                expander.items = null;
                expander.state = Playlist.PlaylistExpander.State.EXPANDING;
                expand: {
                    if (files != null && titles != null && descriptions != null && trackTypes != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == trackTypes.length) {
                        expander.items = new ArrayList<>(files.length);
                        for (int i = 0, n = files.length; i < n; ++ i) {
                            if (expander.state == Playlist.PlaylistExpander.State.CANCELLED) {break expand;}
                            String file = files[i];
                            // AudioItem.Type.valueOf throws IllegalArgumentException if a track
                            // type string is not an enum constant name.
                            AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = file;
                            builder.title = titles[i];
                            builder.description = descriptions[i];
                            builder.type = type;
                            expander.items.add(builder.build());
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.State.EXPANDED;
                }
                expander.source = Playlist.Source.AUTOMATIC;
                // The order comes from getShuffleMode, so a saved shuffle preference applies to
                // the rebuilt playlist. Repeat always starts OFF.
                expander.order = getShuffleMode();
                expander.repeat = Playlist.Repeat.OFF;
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // When the activity is restored from saved state, the restored flags are kept. Only a
            // fresh start recomputes them here. The refresh progress is shown while the manager is
            // still loading or expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Radio258008_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshing();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout, AdPlacement.BannerPlacement.CONTENT);

        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {rotation = d.getRotation();}

        // A value of -1 asks applyColors to take the title color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Uses -1 as a marker for "use the toolbar theme's text color". Because -1 is also 0xffffffff,
     * an opaque white passed in is treated the same as no color. The play, pause and stop icons
     * and both text views are then tinted with titleColor.
     */
    private void applyColors(int colorPrimary) {
        if (colorPrimary == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {titleColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));}
        } else {
            titleColor = colorPrimary;
        }
        // Until the theme supplies a value, blendedColor equals titleColor. The controls below
        // are tinted with titleColor.
        blendedColor = titleColor;

        // blendedColor becomes the toolbar theme's text color, or titleColor when the theme
        // supplies none; the controls here are tinted with titleColor only.
        int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            blendedColor = ThemeUtils.getTextColorOrDefault(ThemeUtils.obtainTheme(this, toolbarTheme), titleColor);
        }

        // Update controls
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(titleColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(titleColor);
        }

        button = (ImageView)findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The primary color fills the music controls background. The dark color goes to applyColors,
     * where -1 falls back to the theme.
     */
    @Override
    protected final void applyThemeColors(int primaryColor, int primaryColorDark) {
        if (primaryColor != -1) {
            controlsColor = primaryColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(controlsColor);
            }
        }

        applyColors(primaryColorDark);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent() {return "Radio".toLowerCase() + "_event";}
    @Override
    protected final String getScreenName() {return "Radio";}

    /**
     * Called when the activity becomes visible to the user. Followed by either onResume() if the activity
     * comes to foreground, or onStop() if it becomes hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start so that a change made on another screen takes effect when the user
        // returns.
        playbackPreference = PodcastPreferences.getPlaybackPreference(this);

        // start and bind the audio service
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.sampledev.christianlyrics.donmoen.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sampledev.christianlyrics.donmoen.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (! cacheServiceBound) {bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);}

        // Each receiver is registered only when its field is null, so a second onStart without an
        // onStop in between does not register it twice. onStop unregisters them and nulls the
        // fields.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.christianlyrics.donmoen.broadcast.STATE_CHANGED");
            filter.addAction("com.sampledev.christianlyrics.donmoen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sampledev.christianlyrics.donmoen.broadcast.POSITION_CHANGED");
            filter.addAction("com.sampledev.christianlyrics.donmoen.broadcast.TRACK_CHANGED");
            filter.addAction("com.sampledev.christianlyrics.donmoen.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {localBroadcastManager.registerReceiver(audioReceiver, filter);}
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.christianlyrics.donmoen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sampledev.christianlyrics.donmoen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {localBroadcastManager.registerReceiver(ringtoneReceiver, filter);}
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.christianlyrics.donmoen.Radio258008.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sampledev.christianlyrics.donmoen.Radio258008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sampledev.christianlyrics.donmoen.Radio258008.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sampledev.christianlyrics.donmoen.Radio258008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sampledev.christianlyrics.donmoen.Radio258008.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {localBroadcastManager.registerReceiver(playlistReceiver, filter);}
        }

        // If the service is already bound, this refreshes the controls now; otherwise
        // onServiceConnected does it.
        updateControls();
    }

    /**
     * Called after {@link #onStop} when the current activity is being re-displayed to the user
     * (the user has navigated back to it). It will be followed by onStart().
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // After the activity comes back from the stopped state, an expandable playlist is rebuilt
        // from the manager's recorded status: EXPANDED runs the expansion again, and SAVED reloads
        // the saved file with a one-day maximum age.
        if (playlistExpandable) { // consider refreshing playlist
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio258008_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) { // need to recreate the same playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) { // need to load the same playlist
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // savePreferences runs on every pause, so the scroll position and selected track survive
        // even if the process is killed afterwards.
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout, AdPlacement.BannerPlacement.CONTENT);
    }

    /**
     * Called when the activity is no longer visible to the user, because another activity has been resumed
     * and is covering this one. Followed by onRestart() if the activity comes back to foreground, or onDestroy() if this
     * activity is completely terminated.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is handed to the manager for saving unless the manager is already saving or
        // expanding, which avoids starting a second save.
        if (playlistExpandable && ! Radio258008_PlaylistManager.isSavingOrExpanding(this)) {savePlaylist();}

        // The cache task reads activity fields in the background, so it is cancelled before the
        // services it uses are unbound.
        if (cacheTask != null) {cacheTask.cancel(true); cacheTask = null;}

        // A binding still waiting for its connection is released too; serviceBinding is reset
        // with serviceBound, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {unbindService(cacheServiceConnection); cacheServiceBound = false;}

        // Each receiver is unregistered and its field nulled, which lets onStart register a fresh
        // one.
        if (audioReceiver != null) {localBroadcastManager.unregisterReceiver(audioReceiver); audioReceiver = null;}
        if (ringtoneReceiver != null) {localBroadcastManager.unregisterReceiver(ringtoneReceiver); ringtoneReceiver = null;}
        if (playlistReceiver != null) {localBroadcastManager.unregisterReceiver(playlistReceiver); playlistReceiver = null;}

        // The cached views are dropped so the next setTrackTitle and stopped-state update look
        // them up again. updateControls also rewrites the title only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * Called just before the activity is destroyed. This is the last call on the activity,
     * so clean up any resources such as threads. It is possible that this method won't be
     * called if the system needs to reclaim resources in an emergency.
     */
    @Override
    protected void onDestroy() {
        // Cancels any metadata loader still running, so its callbacks have no task left to report
        // on.
        if (trackInfoTask != null) {trackInfoTask.cancel(true); trackInfoTask = null;}
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Return any non-configuration instance data.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only marks that a configuration-change retain is happening; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the status text and the playlist flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only when non-null; onCreate reads the presence of this key as a query still in
        // progress.
        if (trackInfoItem != null) { // item in progress for metadata query
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the track-info scroll value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * This method is called after {@link #onStart} when the activity is being re-initialized from a
     * previously saved state, given here in savedInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Gives the manager a playlist built without items as its current playlist, then starts EXPAND
     * with the resource ids of the four track arrays and asks for the result to be saved to the
     * playlist file. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and the
     * refresh progress runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sampledev.christianlyrics.donmoen.Radio258008.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio258008_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio258008/radio_playlist_477604_214224_258008";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeat = Playlist.Repeat.OFF;
        expander.ownerClass = this.getClass().getName();
        Radio258008_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.sampledev.christianlyrics.donmoen.PlaylistManager.extra.FILES_RES_ID", R.array.Radio258008_track_files);
        intent.putExtra("com.sampledev.christianlyrics.donmoen.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio258008_track_titles);
        intent.putExtra("com.sampledev.christianlyrics.donmoen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio258008_track_descriptions);
        intent.putExtra("com.sampledev.christianlyrics.donmoen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio258008_track_types);

        intent.putExtra("com.sampledev.christianlyrics.donmoen.PlaylistManager.extra.FILENAME", "Radio258008_playlist.json");
        intent.putExtra("com.sampledev.christianlyrics.donmoen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps in the current playlist. It
     * then restores the scroll position that savePreferences stored under "listIndex".
     */
    private void refreshAdapter() {
        if (recyclerView == null) {return;}
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }

        // A pending launch request starts playback only when the service is stopped, or paused on
        // a different playlist, so a track already playing or paused here is not interrupted. If
        // the service is not bound yet, autoStartPending stays set and onServiceConnected handles
        // the request.
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) { // request to start playing a specific track
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) { // nothing in progress, should start from the beginning
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so there is nothing to clear.
                return;
            }
            autoStartPending = false;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // only respond if position is valid
        if (position < 0) {return;}
        this.playTrack(position);

        Analytics.trackEvent(getScreenName(), "Play", "Radio258008");
    }

    /**
     * Marks index as selected, then gets the item through the adapter's playlist. If no item
     * exists there, nothing is sent. The play request carries TRACK_INDEX and goes through
     * startService, so the service keeps playing after this activity unbinds.
     */
    private void playTrack(int index) {
        if (playlist != null) {playlist.setSelectedIndex(index);}
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.sampledev.christianlyrics.donmoen.extra.TRACK_INDEX", index);
                this.startService(audioIntent);
                // Nulling the title view lets updateControls write the new now-playing text.
                trackTitleView = null;

                // The service may be disconnected while the audioService reference is still set.
                // In that case it is bound again with the same intent, and onServiceConnected will
                // refresh the controls.
                if (! serviceBound) { // wait for service to bind
                    serviceBinding = true;
                    bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
                } else { // audio service is already running
                    updateControls();
                }
            }
        }
    }

    // Returns the Shared Preferences for this activity
    private SharedPreferences getPrefs() {
        // A named preferences file, separate from getPreferences used by savePreferences and
        // refreshAdapter. It holds REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.sampledev.christianlyrics.donmoen.AudioActivity", MODE_PRIVATE);
    }

    // Sets the repeat mode and saves it as "REPEAT_MODE"
    // If msg is not empty, it is displayed as a toast
    private void setRepeatMode(Playlist.Repeat mode, String msg) {
        // The mode is applied to the service and to the local playlist, then written with commit,
        // which writes synchronously.
        if (audioService != null) {audioService.setRepeat(mode);}
        if (playlist != null) {playlist.repeat = mode;}

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (msg != null && msg.length() > 0) {showToast(msg);}
    }

    // Sets the playlist mode and saves it as "PLAYLIST_MODE"
    // If msg is not empty, it is displayed as a toast
    private void setShuffleMode(Playlist.Order mode, String msg) {
        // The order is set on both the local playlist and the service's playlist, because they can
        // be different instances.
        if (playlist != null) {playlist.order = mode;}
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {servicePlaylist.order = mode;}

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (msg != null && msg.length() > 0) {showToast(msg);}
    }

    /**
     * The saved preference wins. Without one, the playlist's order is used, then the service's
     * order, and finally SEQUENTIAL. For example, with no preference, no playlist and no service
     * the result is SEQUENTIAL. An unrecognized stored name makes valueOf throw.
     */
    private Playlist.Order getShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.Order mode = savedMode != null ? Playlist.Order.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            } else if (audioService != null) {
                mode = audioService.getOrder();
            } else {
                mode = Playlist.Order.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Save application prefs (called when activity is paused)
    private void savePreferences() {
        // The first fully visible row is saved, or 0 when none is fully visible (NO_POSITION).
        // When a playlist exists, its state name and selected index are saved as well. Nothing is
        // saved if the layout manager is missing.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {listIndex = 0;}
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    // playlistMode is saved as soon as it changes, so not saved here

                    if (playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getSelectedIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With the share action on, the item is forced into the action bar with the share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist is expandable. A progress request made
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {startRefreshing();}
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /*
     * On Prepare Options Menu
     *
     * Called when shown
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Handle when a menu item is selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The shuffle cases leave handled false, so the base class also receives those items.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off: // Turn off repeat mode
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.OFF, null); handled = true;
                }
                break;
            case R.id.repeat_mode_single: // Repeat the current track
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.ONE_TRACK, null); handled = true;
                }
                break;
            case R.id.repeat_mode_all: // Repeat all tracks
                if (playlist != null) {setRepeatMode(Playlist.Repeat.ALL_TRACKS, null); handled = true;
                }
                break;
            case R.id.shuffle_mode_on: // Turn on shuffle mode
                setShuffleMode(Playlist.Order.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off: // Turn off shuffle mode
                setShuffleMode(Playlist.Order.SEQUENTIAL, null);
                break;
            case R.id.share:
                // The share text is built from the first source that applies: the service's
                // now-playing text plus a shareable URL, then the selected playlist item, and
                // finally a fallback track name for selectedIndex.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) { // Share currently playing track
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlShareable()) {
                        if (shareText.length() > 0) {shareText += " ";}
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getSelectedIndex() != -1) { // Share selected track if nothing is currently playing
                    shareText = getShareText(playlist.getSelectedItem());
                }

                if (shareText.length() == 0) {shareText = getString(R.string.listening_to, TrackNames.getTrackName(this, selectedIndex));}

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so refreshAdapter
                // can restore it when the PLAYLIST_EXPANDED broadcast arrives.
                savePreferences();
                expandPlaylist();
                Analytics.trackEvent(getScreenName(), "Refresh", "Radio258008");
                Analytics.sendEvent(getScreenName(), "Refresh", null);
                handled = true;
                break;
            case R.id.stop: // Stop button
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and the playlist exist and isSamePlaylist matches them; the
     * receivers and controls use this to ignore other playlists.
     */
    private boolean isPlayingThisPlaylist() {return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());}

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) { // AudioItem at this position, context menu is valid
            AudioItem selectedItem = playlist.getItem(position);

            // Put track title at the top of the context menu
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with telephony; isPhoneCapable treats a
            // missing TelephonyManager as capable.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Responds when a context menu item is selected
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position set by populateContextMenu or the adapter, and
        // an id of -1 is passed to the base class.
        int index = item.getItemId();
        if (index == -1) {return super.onContextItemSelected(item);}
        switch (item.getGroupId()) {
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1: // ringtone
                if (ringtoneEnabled) {
                    // Ringtone-type requests need the system-settings write permission first and
                    // storage permission second. Without the settings permission the flow detours
                    // through ensureSettingsPermission and continues in onActivityResult.
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, index);
                    } else {
                        ensureSettingsPermission(1, index);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, index);
                    } else {
                        ensureSettingsPermission(2, index);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, index);
                    } else {
                        ensureSettingsPermission(3, index);
                    }
                }
                break;
            case 4: // share
                Intent shareIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = getShareText(audioItem);
                            if (shareText.length() == 0) {shareText = getString(R.string.listening_to, TrackNames.getTrackName(this, selectedIndex));}
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {startActivity(shareIntent);}
                }
                break;
            case PlaylistAdapter.ACTION_DOWNLOAD_AND_PLAY: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        // Builds a PLAY intent with the track, player type, playlist id and
                        // manager prefix, and adds a PendingIntent that loads the saved playlist
                        // file. The download is queued with the play PendingIntent attached. Each
                        // PendingIntent gets its own RequestCodes.next value so the system does
                        // not merge them.
                        int id = RequestCodes.next();
                        Playlist owner = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.sampledev.christianlyrics.donmoen.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.sampledev.christianlyrics.donmoen.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.sampledev.christianlyrics.donmoen.extra.PLAYER_TYPE", 3);
                        if (owner != null) {
                            playIntent.putExtra("com.sampledev.christianlyrics.donmoen.extra.PLAYLIST_ID", owner.id);
                        }
                        playIntent.putExtra("com.sampledev.christianlyrics.donmoen.extra.PLAYLIST_MANAGER_PREFIX", Radio258008_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("com.sampledev.christianlyrics.donmoen.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio258008_PlaylistManager.createLoadIntent(this, "Radio258008_playlist.json");
                        playIntent.putExtra("com.sampledev.christianlyrics.donmoen.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, id, playIntent, 0);
                        if (playPendingIntent != null) {
                            // Use cacheService if it is bound, otherwise start the service for this task
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.examplesoft.christianlyrics.donmoen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            Analytics.trackEvent(getScreenName(), "Play", "Radio258008");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case PlaylistAdapter.ACTION_DOWNLOAD: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        if (cacheService != null) {cacheService.download(audioItem.uri);}
                        else {
                            Intent downloadIntent = new Intent("com.examplesoft.christianlyrics.donmoen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case PlaylistAdapter.ACTION_CANCEL_DOWNLOAD: // cancel a queued or running download
                // Needs a bound cache service. A cancel is sent to FileDownloader only for a URI
                // whose cache status is QUEUED or DOWNLOADING.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        AudioCacheService service = cacheService;
                        String uri = audioItem.uri;
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = service.getItem(uri).status;
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.examplesoft.christianlyrics.donmoen.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case PlaylistAdapter.ACTION_PLAY: // play
                playTrack(index);
                Analytics.trackEvent(getScreenName(), "Play", "Radio258008");
                break;
            case PlaylistAdapter.ACTION_RESUME: // play
                playTrack(index);
                Analytics.trackEvent(getScreenName(), "Play", "Radio258008");
                break;
            case PlaylistAdapter.ACTION_PAUSE: // pause
                // Pause and stop are forwarded only when the service is on this playlist and the
                // targeted row is the selected one.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelected(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case PlaylistAdapter.ACTION_STOP: // stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelected(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case PlaylistAdapter.ACTION_CLEAR_CACHE: // clear cache
                if (audioService != null && playlist != null) {
                    boolean cleared = false;
                    // If the targeted row is the current track, playback is stopped before its
                    // cached file is deleted. Rows are redrawn only when a delete was issued.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelected(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.delete(playlist.getItemUri(index));
                        }
                        cleared = true;
                    } else if (cacheService != null) {
                        cacheService.delete(playlist.getItemUri(index));
                        cleared = true;
                    }

                    if (cleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case PlaylistAdapter.ACTION_DELETE_CACHED_FILE: // delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.examplesoft.christianlyrics.donmoen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.examplesoft.christianlyrics.donmoen.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The ringtone type doubles as the permission request code (1 to 3), which lets
     * onRequestPermissionsResult map the answer back. If the permission is already granted, the
     * ringtone is set at once and the pending values are cleared.
     */
    private void ensureStoragePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        int permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request waits for a positive answer in the dialog; a
            // negative answer or cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // need to show rationale
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio258008.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else { // no need to show rationale
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else { // permission is granted, direct to ringtone manager
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need and, on OK, opens the system write-settings page for this package. The
     * answer comes back to onActivityResult under MY_REQUEST_WRITE_SETTINGS.
     */
    private void ensureSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);i.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(i, MY_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {pendingRingtoneType = -1;pendingTrackIndex = -1;}
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Kept apart from the permission request codes 1 to 3.
     */
    private static final int MY_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Below API 23 the system-settings write permission is granted at install, so only newer
     * versions need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Posts its work to handler, which was created on the main thread together with the activity,
     * so the dialog calls run there. It then replaces the progress dialog with the track-info
     * dialog.
     */
    private void fetchTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    boolean foundTrackInfo = false;
                    // StreamInfo.empty() is compared by reference, so only that exact instance
                    // counts as "no stream info".
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        foundTrackInfo = true;
                    }
                    String sp = System.getProperty("line.separator");
                    if (foundTrackInfo) {
                        // A song title from the stream is added after a blank line. For example,
                        // item "A" with song "B" becomes "A", two line separators, then "B".
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + sp + sp + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Builds five lines from the stream status and listener counts and the
                        // bitrate; a status of 0 selects the offline text.
                        trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sp
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + sp
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + sp
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + sp
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (isNewTrack(audioItem.uri)) {
                        Analytics.sendEvent(getScreenName(), "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.sendEvent(getScreenName(), "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewTrack(String fileName) {return fileName != null && ! fileName.equals(lastBadHtml);}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing or cancelling the dialog clears showingTrackInfo, so it is
                            // not shown again after recreation.
                            @Override
                            public void onClick(DialogInterface dialog, int id) {showingTrackInfo = false;}})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {showingTrackInfo = false;}})
                        .create();
                break;
            case 3: // Getting track info progress dialog
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(this.getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the track-info view from the trackInfo fields. A section with no text has its
        // heading, divider and text hidden.
        if (id == 2) { // Track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {artistHeading.setVisibility(View.VISIBLE);}
                    if (artistLine != null) {artistLine.setVisibility(View.VISIBLE);}
                    if (artistTextView != null) {artistTextView.setText(trackInfoArtist); artistTextView.setVisibility(View.VISIBLE);}
                } else {
                    if (artistHeading != null) {artistHeading.setVisibility(View.GONE);}
                    if (artistLine != null) {artistLine.setVisibility(View.GONE);}
                    if (artistTextView != null) {artistTextView.setVisibility(View.GONE);}
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {albumHeading.setVisibility(View.VISIBLE);}
                    if (albumLine != null) {albumLine.setVisibility(View.VISIBLE);}
                    if (albumTextView != null) {albumTextView.setText(trackInfoAlbum); albumTextView.setVisibility(View.VISIBLE);}
                } else {
                    if (albumHeading != null) {albumHeading.setVisibility(View.GONE);}
                    if (albumLine != null) {albumLine.setVisibility(View.GONE);}
                    if (albumTextView != null) {albumTextView.setVisibility(View.GONE);}
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {yearHeading.setVisibility(View.VISIBLE);}
                    if (yearLine != null) {yearLine.setVisibility(View.VISIBLE);}
                    if (yearTextView != null) {yearTextView.setText(trackInfoYear); yearTextView.setVisibility(View.VISIBLE);}
                } else {
                    if (yearHeading != null) {yearHeading.setVisibility(View.GONE);}
                    if (yearLine != null) {yearLine.setVisibility(View.GONE);}
                    if (yearTextView != null) {yearTextView.setVisibility(View.GONE);}
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {shoutcastHeading.setVisibility(View.VISIBLE);}
                    if (shoutcastLine != null) {shoutcastLine.setVisibility(View.VISIBLE);}
                    if (shoutcastTextView != null) {shoutcastTextView.setText(trackInfoShoutcast); shoutcastTextView.setVisibility(View.VISIBLE);}
                } else {
                    if (shoutcastHeading != null) {shoutcastHeading.setVisibility(View.GONE);}
                    if (shoutcastLine != null) {shoutcastLine.setVisibility(View.GONE);}
                    if (shoutcastTextView != null) {shoutcastTextView.setVisibility(View.GONE);}
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {descriptionHeading.setVisibility(View.VISIBLE);}
                    if (descriptionLine != null) {descriptionLine.setVisibility(View.VISIBLE);}
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription); descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the view has been laid out
                            // with the new text.
                            scrollView.post(new Runnable() {@Override public void run() {scrollView.scrollTo(0, trackInfoScrollY);}});
                        }
                    }
                } else {
                    if (descriptionHeading != null) {descriptionHeading.setVisibility(View.GONE);}
                    if (descriptionLine != null) {descriptionLine.setVisibility(View.GONE);}
                    if (descriptionTextView != null) {descriptionTextView.setVisibility(View.GONE);}
                }
            }
        } else if (id == 3) {
            // Opening dialog 3 starts the metadata load for trackInfoItem. Live streams use
            // StreamMetadataLoader, unless the uri matches lastBadHtml, in which case empty info
            // is shown at once. Assets use AssetMetadataLoader and anything else uses
            // UrlMetadataLoader.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrack(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        LoaderListener callback = new LoaderListener() {
                            @Override
                            public final void onTrackInfoLoaded(AudioItem loadedItem, InputStream audio, StreamInfo streamInfo) {
                                trackInfoTask = null;
                                fetchTrackInfo(audioItem, streamInfo);
                            }
                            @Override
                            public final void onError(AudioItem loadedItem) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {@Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio258008.this, R.string.could_not_get_track_info, Toast.LENGTH_LONG).show();
                                            if (isNewTrack(audioItem.uri)) {
                                                Analytics.sendEvent(getScreenName(), "Show Track Info", "Valid 7.html (no response)");
                                            } else {
                                                Analytics.sendEvent(getScreenName(), "Show Track Info", "Invalid 7.html (no response)");
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        StreamMetadataLoader loader = new StreamMetadataLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[] {audioItem.uri});
                    } else {
                        fetchTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    LoaderListener callback = new LoaderListener() {
                        @Override
                        public final void onTrackInfoLoaded(AudioItem loadedItem, InputStream audio, StreamInfo streamInfo) {
                            trackInfoTask = null;
                            try {
                                // Only the metadata is needed, so the stream the loader opened is
                                // closed here and any close failure is ignored.
                                if (audio != null) {audio.close();}
                            } catch (IOException ex) {
                                // ignore
                            }
                            fetchTrackInfo(audioItem, streamInfo);
                        }

                        @Override
                        public final void onError(AudioItem audioItem) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            Analytics.sendEvent(getScreenName(), "Show Track Info", "Error (loading exception)");
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetMetadataLoader loader = new AssetMetadataLoader(callback);
                        trackInfoTask = loader;
                        try {
                            String path = audioItem.uri;
                            String folder = playlist.folder;
                            // An asset path is prefixed with the playlist folder when one is set,
                            // so folder "x" and uri "a.mp3" open "x/a.mp3".
                            if (folder != null && ! "".equals(folder)) {path = folder + "/" + path;}
                            loader.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {@Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio258008.this, R.string.could_not_get_track_info, Toast.LENGTH_LONG).show();
                                        Analytics.sendEvent(getScreenName(), "Show Track Info", "Error (IOException)");
                                    }
                                });
                            }
                        }
                    } else {
                        UrlMetadataLoader loader = new UrlMetadataLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[] {audioItem.uri});
                    }
                }
            } else {
                // With no item to query, the progress dialog is removed and an error toast is
                // shown.
                if (handler != null) {
                    handler.post(new Runnable() {@Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Radio258008.this, R.string.could_not_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.sendEvent(getScreenName(), "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else { // permission was declined
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null TelephonyManager counts as capable; only PHONE_TYPE_NONE marks the device as having
     * no phone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage and a valid item. Live streams are refused, and so is the
     * ringtone type on a device with no phone. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        boolean writeEnabled = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (writeEnabled) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (! isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.sampledev.christianlyrics.donmoen.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.sampledev.christianlyrics.donmoen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.sampledev.christianlyrics.donmoen.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            default: throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
        }
    }

    /**
     * Formats the title with any of album, year and artist in parentheses, then appends the uri
     * when it is shareable. For example, "Song" with album "Live", no year and artist "X" gives
     * "Song (Live, X)". An item without a title is shared by its uri alone.
     */
    private String getShareText(AudioItem audioItem) {
        String text = "";
        String title, artist, album, year;

        if (audioItem != null) {
            if (audioItem != null) {
                title = audioItem.title;
                if (title == null || title.length() <= 0) {
                    if (audioItem.uri != null && audioItem.uri.length() > 0) {
                        text = audioItem.uri;
                    }
                } else {
                    album = audioItem.album;
                    year = audioItem.year;
                    artist = audioItem.artist;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasYear = year != null && year.length() > 0;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    if (hasAlbum || hasYear || hasArtist) {
                        title += " (";
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                            if (hasArtist) {
                                title += ", " + artist;
                            }
                        } else if (hasYear) {
                            title += year;
                            if (hasArtist) {
                                title += ", " + artist;
                            }
                        } else if (hasArtist) {
                            title += artist;
                        }
                        title += ")";
                    }
                    text = title;

                    if (audioItem.isUrlShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, Radio258008.this, audioService.getClass());
                    audioIntent.putExtra("com.sampledev.christianlyrics.donmoen.extra.TRACK_INDEX", playlist != null ? playlist.getSelectedIndex() : 0);
                    audioIntent.putExtra("com.sampledev.christianlyrics.donmoen.extra.PLAYER_TYPE", 3);
                    startService(audioIntent);

                    Analytics.trackEvent(getScreenName(), "Play", "Radio258008");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {startService(new Intent(audioService.getPauseAction(), null, Radio258008.this, audioService.getClass()));}
            } else if (id == R.id.stop) {
                if (audioService != null) {startService(new Intent(audioService.getStopAction(), null, Radio258008.this, audioService.getClass()));}
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next are forwarded to it.
                // Otherwise only the local selection moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {startService(new Intent(audioService.getPreviousAction(), null, Radio258008.this, audioService.getClass()));}
                else if (playlist != null) {playlist.previous(); RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {adapter.notifyDataSetChanged();}}
                else {Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();}
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {startService(new Intent(audioService.getNextAction(), null, Radio258008.this, audioService.getClass()));}
                else if (playlist != null) {playlist.next(Playlist.Advance.MANUAL); RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {adapter.notifyDataSetChanged();}}
                else {Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();}
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE from the current getShuffleMode result
                // and shows a toast.
                if (getShuffleMode() == Playlist.Order.SEQUENTIAL) {
                    setShuffleMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with no playlist
                // counting as OFF.
                Playlist.Repeat currentMode = playlist != null ? playlist.repeat : Playlist.Repeat.OFF;
                switch (currentMode) {
                    case OFF: setRepeatMode(Playlist.Repeat.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK: setRepeatMode(Playlist.Repeat.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS: setRepeatMode(Playlist.Repeat.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // AudioService notifies when started or stopped
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (isPlayingThisPlaylist()) {

                // Player state has changed
                if ("com.sampledev.christianlyrics.donmoen.broadcast.STATE_CHANGED".equals(event)) {
                    String stateEnum = intent.getStringExtra("com.sampledev.christianlyrics.donmoen.extra.STATE");
                    // The state name from the extra is turned into the enum with valueOf.
                    AudioService.State state = AudioService.State.valueOf(stateEnum);
                    switch (state) {
                        // On Preparing the title is updated, the time is reset to zero, the pause
                        // button is shown and any flashing stops with the time left visible.
                        case Preparing: // Started
                            if (audioService != null) {setTrackTitle(audioService.getNowPlayingText());}
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.handler.removeCallbacks(blinker.runnable);
                                blinker.running = false;
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing: // Playing (play button was pressed or possibly recovering from pause)
                            updateControls(); // display song name and time
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.handler.removeCallbacks(blinker.runnable);
                                blinker.running = false;
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // A pause starts the time flashing; the running flag stops a second post.
                        case Paused: // Paused
                            updatePlayPauseButtons(false);
                            if (blinker != null && ! blinker.running) {
                                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                                blinker.running = true;
                            }
                            break;
                        // A stop resets the seek bar and time, stops the flashing and blanks the
                        // title unless it already shows the no-track text.
                        case Stopped: // Stopped
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {seekBar.setProgress(0);}
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.handler.removeCallbacks(blinker.runnable);
                                blinker.running = false;
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so their play state indicators
                    // follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {adapter.notifyDataSetChanged();}

                } else if ("com.sampledev.christianlyrics.donmoen.broadcast.POSITION_CHANGED".equals(event)) {
                    if (seekBar != null) {
                        int currentTimeInMsecs = intent.getIntExtra("com.sampledev.christianlyrics.donmoen.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentTimeInMsecs);
                        setTimeText(TimeFormat.format(currentTimeInMsecs));
                    } else {
                        int currentTimeInMsecs = intent.getIntExtra("com.sampledev.christianlyrics.donmoen.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(currentTimeInMsecs));
                    }
                } else if ("com.sampledev.christianlyrics.donmoen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                    // An empty now-playing text becomes the no-track string. A non-empty text that
                    // arrives while the service is stopped is blanked, unless the title already
                    // shows no-track.
                    String nowPlaying = intent.getStringExtra("com.sampledev.christianlyrics.donmoen.extra.NOW_PLAYING_TEXT");

                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        // the service has stopped, so suppress the text
                        if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.sampledev.christianlyrics.donmoen.broadcast.TRACK_CHANGED".equals(event)) {
                } else if ("com.sampledev.christianlyrics.donmoen.broadcast.ERROR".equals(event)) {
                    String msg = intent.getStringExtra("com.sampledev.christianlyrics.donmoen.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if ("com.sampledev.christianlyrics.donmoen.SetRingtoneService.RINGTONE_SET".equals(event)) {
            } else if ("com.sampledev.christianlyrics.donmoen.SetRingtoneService.ERROR".equals(event)) {
            }
        }
    }

    /**
     * Applies playlist results from the manager. defaultPlaylist is worked out before the playlist
     * field is replaced, which decides whether the service should receive the new playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if ("com.sampledev.christianlyrics.donmoen.Radio258008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event)) {
                boolean defaultPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    defaultPlaylist = true;
                }

                // A loaded playlist always starts with repeat OFF and takes the saved shuffle
                // mode.
                Playlist.Repeat repeatMode = Playlist.Repeat.OFF;
                Playlist.Order shuffleMode = getShuffleMode();
                Playlist result = Radio258008_PlaylistManager.getCurrentPlaylist();

                if (result != null) {
                    playlist = result;
                    playlist.repeat = repeatMode;
                    playlist.order = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded playlist is queued for saving again after the repeat and order
                    // changes.
                    savePlaylist();
                    if (defaultPlaylist) { // now that playlist has reloaded, it can be sent to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinker != null && ! blinker.running) {
                                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                                blinker.running = true;
                            }
                        }
                    }
                }
            } else if ("com.sampledev.christianlyrics.donmoen.Radio258008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
                // If no saved playlist could be loaded, it is built by expansion instead.
                expandPlaylist();
            } else if ("com.sampledev.christianlyrics.donmoen.Radio258008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event)) {
                boolean defaultPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    defaultPlaylist = true;
                }

                Playlist.Repeat repeatMode = Playlist.Repeat.OFF;
                Playlist.Order shuffleMode = getShuffleMode();
                Playlist result = Radio258008_PlaylistManager.getCurrentPlaylist();

                if (result != null) {
                    playlist = result;
                    playlist.repeat = repeatMode;
                    playlist.order = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    // Unlike a load, an expansion is not saved again here, because expandPlaylist
                    // asked the manager to save after expanding.
                    if (defaultPlaylist) { // now that playlist has reloaded, it can be sent to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshing();
            } else if ("com.sampledev.christianlyrics.donmoen.Radio258008.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(event)) {
            } else if ("com.sampledev.christianlyrics.donmoen.Radio258008.PlaylistManager.broadcast.ERROR".equals(event)) {
                String message = intent.getStringExtra("com.sampledev.christianlyrics.donmoen.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // Among the error statuses, only ERROR_EXPANDING ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint () {}


    /**
     * Expanding the refresh action view shows its progress. Before the menu exists, the request is
     * kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem); startProgressWhenReady = false;}
        else {startProgressWhenReady = true;}
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);}
        startProgressWhenReady = false;
    }

    // Updates the track title, the time and the play/pause buttons from the audio service
    private void updateControls() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTimeInMsec = audioService.getCurrentPosition();
                if (currentTimeInMsec != -1) {
                    setTimeText(TimeFormat.format(currentTimeInMsec));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {if (currentTimeView != null) {currentTimeView.postDelayed(progressUpdater, 1000);}}
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // task (returns immediately)
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.sampledev.christianlyrics.donmoen.Radio258008.PlaylistManager.action.LOAD", null, this, Radio258008_PlaylistManager.class);
        intent.putExtra("com.sampledev.christianlyrics.donmoen.PlaylistManager.extra.FILENAME", "Radio258008_playlist.json");
        intent.putExtra("com.sampledev.christianlyrics.donmoen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    // task (returns immediately)
    private void savePlaylist() {
        Intent intent = new Intent("com.sampledev.christianlyrics.donmoen.Radio258008.PlaylistManager.action.SAVE", null, this, Radio258008_PlaylistManager.class);
        intent.putExtra("com.sampledev.christianlyrics.donmoen.PlaylistManager.extra.FILENAME", "Radio258008_playlist.json");
        Radio258008_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Track index from the launch intent; -1 means no specific track was requested.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;

    // Update buttons on play, pause or stop
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only when the service is playing and playing this playlist.
        // Otherwise the play button is shown.
        if (isPlaying && isPlayingThisPlaylist()) {isPlaying = true;} else {isPlaying = false;}
        if (playButton == null) {playButton = (ImageButton) findViewById(R.id.play);}
        if (playButton != null) {playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);}
        if (pauseButton == null) {pauseButton = (ImageButton) findViewById(R.id.pause);}
        if (pauseButton != null) {pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);}
    }

    /**
     * Empty or null messages are skipped. The toast is created with empty text once and reused
     * afterwards.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Looks up the time view on first use or after onStop, and silently does nothing if the layout
     * lacks it.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so onSaveInstanceState still keeps
     * the latest text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Returns true if the cached file with this name exists
    private boolean isCacheFileAvailable(String fileName) {
        // False when no cache service is bound or the name is null or empty. Otherwise the name
        // is the cached file's own path.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    // Hands the playlist to the audio service, keeping the selected track of the service's version of this playlist
    private void syncWithServicePlaylist(Playlist playlist) {
        // The compare uses this.playlist, not the argument. If it is the service's instance or
        // matches it on every listed field, the selection is kept. Otherwise, when the service
        // playlist counts as the same playlist, the selection is rebuilt from the service's
        // current item.
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                Playlist current = this.playlist;
                boolean same = true;
                if (current != audioServicePlaylist) {
                    if (current instanceof Playlist) {
                        if (! ObjectUtils.equal(audioServicePlaylist.path, current.path)
                                || ! ObjectUtils.equal(audioServicePlaylist.id, current.id)
                                || ! ObjectUtils.equal(audioServicePlaylist.source, current.source)
                                || ! ObjectUtils.equal(audioServicePlaylist.folder, current.folder)
                                || ! ObjectUtils.equal(audioServicePlaylist.order, current.order)
                                || ! ObjectUtils.equal(audioServicePlaylist.created, current.created)
                                || ! ObjectUtils.equal(audioServicePlaylist.repeat, current.repeat)
                                || ! ObjectUtils.equal(audioServicePlaylist.updated, current.updated)
                                || ! ObjectUtils.equal(audioServicePlaylist.items, current.items)
                                || ! ObjectUtils.equal(audioServicePlaylist.name, current.name)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (! same) {
                    if (! audioServicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int selectedIndex = audioServicePlaylist.getSelectedIndex();
                    // The service's own selection is used if it points at the item now playing.
                    // Otherwise the item is searched for by equals, then by a case-insensitive uri
                    // match; for example, a playing "A.MP3" matches "a.mp3" at index 4, giving 4.
                    // An index left at -1 changes nothing.
                    if (selectedIndex == -1 || ! AudioItem.isSameItem(audioServicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        selectedIndex = -1;
                        if (nowPlaying != null) {
                            if (playlist.items != null) {
                                for (int i = 0, n = playlist.items.size(); i < n; i++) {
                                    if (nowPlaying.equals(playlist.items.get(i))) {
                                        selectedIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (selectedIndex == -1) {
                                String uri = nowPlaying.uri;
                                if (playlist.items != null && uri != null) {
                                    for (int i = 0, n = playlist.items.size(); i < n; i++) {
                                        if (uri.equalsIgnoreCase(playlist.items.get(i).uri)) {
                                            selectedIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (playlist.isValidIndex(selectedIndex)) {playlist.setSelectedIndex(selectedIndex);}
                }
                // Copies the service's playback state into the playlist so the rows show it.
                playlist.state = audioService.getState();
            }
            // Reached unless the early return above fired; the service then holds this playlist
            // with player type 3.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Runs in the background after the cache service connects. It compares each track's cache
     * record with the files on storage and with the service's playback, then redraws the rows if
     * anything changed. The activity field must be set before execute.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio258008 activity;

        @Override
        protected final Object doInBackground(Object[] paramArray) {
            Playlist playlist = activity.playlist;
            boolean redraw = false;

            if (playlist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Storage counts as readable when it is mounted, including read-only, and a cached
                // file is trusted only while storage is readable.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on a different playlist, an empty item stands in for
                    // now-playing, so no track here is marked as playing.
                    AudioItem nowPlaying = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String mediaUrl = audioItem.uri;

                            boolean isNowPlaying = false;
                            if (nowPlaying != null && audioItem.uri != null && nowPlaying.uri != null) {
                                isNowPlaying = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(nowPlaying.uri));
                            }

                            // Check the cache status and refresh appropriately
                            if (activity.cacheService.hasItem(mediaUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(mediaUrl);
                                if (cacheItem.cached) {
                                    if (! (storageReadable && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setCached(mediaUrl, false);
                                        redraw = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReadable && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(mediaUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(mediaUrl, CacheItem.Status.NONE);
                                    }
                                    redraw = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // When auto-download is on, queued items are downloaded, except
                                // for items that cannot be downloaded and live streams. A PLAYING
                                // or STREAMING mark on a track that is not now playing here is
                                // replaced with STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {activity.cacheService.download(audioItem.uri);}
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (! samePlaylist || ! isNowPlaying)) {
                                    activity.cacheService.setStatus(mediaUrl, CacheItem.Status.STOPPED);
                                    redraw = true;
                                }
                            }

                            // Check the playing status and refresh appropriately
                            if (samePlaylist && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(mediaUrl, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(mediaUrl, CacheItem.Status.PLAYING);
                                    }
                                    redraw = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(mediaUrl, CacheItem.Status.PAUSED);
                                    redraw = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run; no play states are
                    // changed.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String mediaUrl = audioItem.uri;
                            if (activity.cacheService.hasItem(mediaUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(mediaUrl);
                                if (cacheItem.cached) {
                                    if (! (storageReadable && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setCached(mediaUrl, false);
                                        redraw = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReadable && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(mediaUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(mediaUrl, CacheItem.Status.NONE);
                                    }
                                    redraw = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The flag goes back to onPostExecute on the main thread, which decides whether to
            // redraw.
            return new Boolean(redraw);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object param) {
            Boolean redraw = (Boolean)param;
            // A cancelled task never redraws, which covers a task cancelled in onStop that still
            // finishes.
            if (! isCancelled() && redraw && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
