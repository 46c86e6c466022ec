/*
 * Handles one request per intent on the IntentService worker thread. It reads the AudioItem, asset
 * folder and ringtone type extras, opens the track from the assets or its URL, creates a
 * media-store entry flagged for that type, copies the bytes into it and then sets it as the
 * default. Any IO or runtime failure along the way is caught. The broadcast starts as ERROR, so
 * only a completed copy switches it to RINGTONE_SET, and either way the item and type are sent
 * back with it.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to external storage, registers it with the media store and makes it the default
 * sound of the given RingtoneManager type; broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.sampledev.christianlyrics.donmoen.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without a type extra, the request counts as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(BROADCAST_ERROR);
        try {
            // Alarm and notification types go to their own public folders; any other type value
            // goes to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file name is the last segment of the track uri; for example, "songs/a.mp3" gives
            // "a.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Asset tracks are looked up under the folder extra when one is set; for example,
            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Only the flag that matches the requested type is true, so the entry is listed under
            // that one sound category.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From Android 10 the media store takes the file's place and content; before, the file's path.
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Creates the public folder if it does not exist yet.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                out = new FileOutputStream(file);
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Closing the output finishes the write before the uri is made the default.
                out.close();
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // String.valueOf keeps the extra a string even when the exception has no message.
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.putExtra(AUDIO_ITEM, item);
        result.putExtra(RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
