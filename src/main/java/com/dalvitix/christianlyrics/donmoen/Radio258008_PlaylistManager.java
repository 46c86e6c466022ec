/*
 * Runs playlist load, expand and save requests one at a time on the background thread of an
 * IntentService, reports each outcome as a local broadcast, and persists the current phase in
 * shared preferences so other components can poll it through getStatus and the is… helpers. A load
 * reads a stored playlist file, rejects it when it is older than the allowed age, and publishes it
 * as the process-wide current playlist. An expand takes that current playlist, fills in its tracks
 * from string-array resources and replaces it. A save writes the current playlist to private app
 * storage, so expand and save depend on an earlier load or setCurrentPlaylist. Cancel requests are
 * acted on in onStartCommand on the main thread, so they can flag work that is already running.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.dalvitix.christianlyrics.donmoen.Playlist.PlaylistExpander;
import com.dalvitix.christianlyrics.donmoen.Playlist.PlaylistFile;
import com.dalvitix.christianlyrics.donmoen.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio258008_PlaylistManager extends IntentService
{
    /**
     * Also names the shared preferences file that setStatus writes and getStatus reads, so both
     * sides must keep using the same value.
     */
    static final String TAG = "com.dalvitix.christianlyrics.donmoen.Radio258008.PlaylistManager";
    /**
     * Every action and broadcast name is built from this prefix, and getActionPrefix exposes it so
     * receivers can match them.
     */
    static final String ACTION_PREFIX = "com.sampledev.christianlyrics.donmoen.Radio258008.PlaylistManager.";

    /**
     * onHandleIntent dispatches on these actions, while ACTION_CANCEL does its work in
     * onStartCommand.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * LOADED and NOT_LOADED come only from a load, EXPANDED only from an expand, SAVED from a
     * save, and ERROR from any of the three.
     */
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * These keys are shared by incoming request intents and outgoing broadcasts.
     */
    static final String ARG_PLAYLIST_FILENAME = "com.sampledev.christianlyrics.donmoen.PlaylistManager.extra.FILENAME";
    static final String ARG_MAX_AGE_MILLISECS = "com.sampledev.christianlyrics.donmoen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String ARG_PLAYLIST_ID = "com.sampledev.christianlyrics.donmoen.PlaylistManager.extra.PLAYLIST_ID";
    static final String ARG_STATUS = "com.sampledev.christianlyrics.donmoen.PlaylistManager.extra.STATUS";
    static final String ARG_FILES_RESOURCE_ID = "com.sampledev.christianlyrics.donmoen.PlaylistManager.extra.FILES_RES_ID";
    static final String ARG_TITLES_RESOURCE_ID = "com.sampledev.christianlyrics.donmoen.PlaylistManager.extra.TITLES_RES_ID";
    static final String ARG_DESCRIPTIONS_RESOURCE_ID = "com.sampledev.christianlyrics.donmoen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String ARG_TRACK_TYPES_RESOURCE_ID = "com.sampledev.christianlyrics.donmoen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String ARG_SAVE_AFTER_EXPANDING = "com.sampledev.christianlyrics.donmoen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS_SHARED_PREFERENCE = "STATUS";
    /**
     * Applies only when a load intent has no max-age extra, and any value of zero or less turns
     * the age check in loadPlaylist off.
     */
    private static final long MAX_AGE_DEFAULT_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * This is the in-memory copy. Other components read the persisted copy, so every change goes
     * through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * onStartCommand writes these fields on the main thread while onHandleIntent reads them on the
     * worker thread, which is why they are volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;
    /**
     * A successful load or expand sets this, and expand and save read it, so without an earlier
     * load or setCurrentPlaylist they find null.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Radio258008_PlaylistManager()
    {
        super("Radio258008_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A file still loading or saving is marked cancelled, except while the service status is
        // SAVING, so a save in progress keeps its file state.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
           ((playlistFile.state == FileState.LOADING) || (playlistFile.state == FileState.SAVING)))
        {
            playlistFile.state = FileState.CANCELLED;
        }

        // An expander is cancelled only if it has not finished, that is while it is READY or
        // EXPANDING.
        if ((expander != null) &&
           ((expander.state == PlaylistExpander.State.READY) || (expander.state == PlaylistExpander.State.EXPANDING)))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID)
    {
        // The intent is inspected here before it is queued, so a cancel can reach the load or
        // expand already running in onHandleIntent instead of waiting behind it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            // Nothing resets this flag, so once a cancel arrives every later load and expand
            // handled by the same instance also reports cancellation.
            cancelled = true;

            if (playlistFile != null)
            {
                playlistFile.state = FileState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startID);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // The status is stored before any file access, so isLoadingOrExpanding is true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(ARG_PLAYLIST_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(ARG_MAX_AGE_MILLISECS,
                                                                 MAX_AGE_DEFAULT_MILLISECS);
                // A null or empty filename goes straight to ERROR_LOADING without touching
                // storage.
                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked after loadPlaylist returns, so a playlist loaded
                    // just before a cancel is dropped and never published. A cancelled expander
                    // left over from an earlier expand in this instance also makes the load report
                    // cancellation.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) &&
                                                                                               expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so a receiver
                            // calling getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(ARG_PLAYLIST_FILENAME, filename);
                            broadcastIntent.putExtra(ARG_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING, or still LOADING when the file ended FAILED or cancelled.
                        broadcastIntent.putExtra(ARG_STATUS, status.name());
                        broadcastIntent.putExtra(ARG_PLAYLIST_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion uses whatever playlist is current. If none is set, the result is
                // ERROR_EXPANDING with neither a filename nor an ID in the broadcast.
                Playlist unexpandedPlaylist = currentPlaylist;

                if (unexpandedPlaylist != null)
                {
                    String playlistID = unexpandedPlaylist.id;
                    // Missing extras become resource ID 0, which getStringArray below cannot
                    // resolve, so the caller must supply all four IDs.
                    final int filesResourceID = intent.getIntExtra(ARG_FILES_RESOURCE_ID, 0);
                    final int titlesResourceID = intent.getIntExtra(ARG_TITLES_RESOURCE_ID, 0);
                    final int descriptionsResourceID = intent.getIntExtra(ARG_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int trackTypesResourceID = intent.getIntExtra(ARG_TRACK_TYPES_RESOURCE_ID, 0);
                    final String outputFilename = intent.getStringExtra(ARG_PLAYLIST_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(outputFilename)) &&
                                                       intent.getBooleanExtra(ARG_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel seen before expansion starts skips the work entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, unexpandedPlaylist.id);
                    }
                    else if (unexpandedPlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // The expander is kept in a field so onStartCommand and onDestroy can
                            // cancel it while build runs.
                            expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (expander != null)
                            {
                                // The four arrays are passed to setTracks in this order: paths,
                                // titles, descriptions, then types.
                                String[] fileRelativePaths = resources.getStringArray(filesResourceID);
                                String[] trackTitles = resources.getStringArray(titlesResourceID);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResourceID);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceID);

                                expander.title = unexpandedPlaylist.title;
                                expander.description = unexpandedPlaylist.description;
                                expander.author = unexpandedPlaylist.author;
                                expander.category = unexpandedPlaylist.category;
                                expandedPlaylist = expander.setTracks(fileRelativePaths, trackTitles, trackDescriptions, trackTypes)
                                                           .build();
                            }
                        }
                    }

                    // A cancel that arrives during build is caught here and wins over any playlist
                    // that was built, which is then neither published nor saved.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistID);
                        return;
                    }

                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast and before currentPlaylist
                        // is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(ARG_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding)
                        {
                            // savePlaylist sends its own SAVED or ERROR broadcast, which arrives
                            // after EXPANDED.
                            savePlaylist(expandedPlaylist, outputFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistID);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is current, savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(ARG_PLAYLIST_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    } // end of onHandleIntent( Intent )

    /**
     * Returns a playlist only when the file loaded, was not cancelled or FAILED, and is fresh.
     * Otherwise it returns null, with the status showing the reason for the not-found, stale and
     * I/O cases.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        // The file is kept in a field so a cancel or onDestroy can mark it cancelled while load
        // runs.
        playlistFile = new PlaylistFile();

        if (playlistFile != null)
        {
            try
            {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward its age.
                long playlistNow = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (playlistFile.isCancelled() || (playlistFile.state == FileState.FAILED))
                {
                    playlist = null;
                }
                else
                {
                    long playlistAge = playlistNow - playlistFile.timestamp;
                    // With a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms before
                    // now has an age above the limit and is STALE. A timestamp in the future gives
                    // a negative age, which is also STALE, and a limit of 0 accepts any age.
                    if ((maxAgeMilliSecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMilliSecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else
                    {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation, so it can be told of a playlist that is then reported
                        // as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfException)
            {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException)
            {
                playlist = null;
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist to an app-private file, replacing any earlier file of that name. Every
     * path that does not reach the SAVED broadcast falls through to ERROR_SAVING with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
            setStatus(PlaylistStatus.SAVING);
            // The file is kept in a field so a cancel can mark its state while the write runs.
            playlistFile = new PlaylistFile(playlist);

            if (playlistFile == null)
            {
                return;
            }

            try
            {
                playlistFile.state = FileState.SAVING;
                DataOutputStream stream = null;

                try
                {
                    stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                    playlistFile.write(stream);
                    playlistFile.state = FileState.DONE;
                }
                catch (IOException ioException)
                {
                    playlistFile.state = FileState.FAILED;
                    // After marking the file FAILED, the exception is rethrown to the outer catch,
                    // so the success broadcast is skipped.
                    throw ioException;
                }
                finally
                {
                    if (stream != null)
                    {
                        // flush sits in its own try so close still runs if flush throws, and an
                        // exception from either also ends in the outer catch.
                        try
                        {
                            stream.flush();
                        }
                        finally
                        {
                            stream.close();
                        }
                    }
                }

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(ARG_PLAYLIST_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    /**
     * commit writes synchronously, so a getStatus call from another component right after this one
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences sharedPreferences = getSharedPreferences(TAG, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
            if (sharedPrefsEditor != null)
            {
                sharedPrefsEditor.putString(STATUS_SHARED_PREFERENCE, newStatus.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * The stored value must be a PlaylistStatus constant name, or valueOf throws. UNKNOWN is
     * returned if nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(TAG, MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains(STATUS_SHARED_PREFERENCE)))
        {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_SHARED_PREFERENCE,
                                                                        PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * A max age of 0 turns the staleness check off, so this load accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio258008_PlaylistManager.class);
        intent.putExtra(ARG_PLAYLIST_FILENAME, filename);
        intent.putExtra(ARG_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The ARG_STATUS extra is the status set just before this call, which tells receivers which
     * step failed.
     */
    private void sendErrorBroadcast(String filename, String playlistID)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(ARG_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(ARG_PLAYLIST_FILENAME, filename);
        }
        if (playlistID != null)
        {
            broadcastIntent.putExtra(ARG_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
