/*
 * Keeps per-url download state in memory. item() creates an entry on the first write, while
 * getItem() and the other readers never add one. Setters and createPath hold the map's lock;
 * setStatus and merge release it before they call listeners or start deletes, and those report
 * back through the volatile listener fields. load builds a fresh map from a private file and save
 * writes the same record layout back, so the two must change together.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per url. The saver, loader and updater use it on their worker
 * threads, so every access holds the map's lock. load and save give every cache file one format.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String url, String path, boolean fileDeleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Listener fields are copied to a local before the null check, so a concurrent clear cannot
     * land between the check and the call.
     */
    volatile AudioCacheStatusListener statusListener;
    volatile DeleteListener deleteListener;
    /**
     * Guarded by this; item() and hasPath() assume the caller already holds the lock.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /**
     * A url with no entry gives an empty item.
     */
    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // The empty item is not stored, so asking about an unknown url leaves the map unchanged.
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    synchronized boolean isCached(String url) {
        return getItem(url).cached;
    }

    synchronized void setCached(String url, boolean cached) {
        item(url).cached = cached;
    }

    void setStatus(String url, CacheItem.Status status) {
        synchronized (this) {
            item(url).status = status;
        }
        // The listener runs after the lock is released, so its work does not hold up other threads
        // using the map.
        AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    synchronized void setContentLength(String url, int contentLength) {
        item(url).contentLength = contentLength;
    }

    synchronized String getPath(String url) {
        return getItem(url).fileName;
    }

    synchronized void setPath(String url, String path) {
        item(url).fileName = path;
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A path under getDirectory(), named after the url's file, that no file and no entry has yet.
     */
    synchronized String createPath(String url) {
        String name = URLUtil.guessFileName(url, null, null);
        File file = new File(getDirectory(), name);
        // Entries count as well as files, since an entry's path may be reserved before its file
        // exists.
        for (int i = 1; file.exists() || hasPath(file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    private boolean hasPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Folds the other map's entries in. Its entries win, except that an uncached one does not
     * replace a cached one; a cached file that loses to another file for the same url is deleted.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            // The other map is copied under its own lock, and that lock is released before this
            // map's lock is taken, so no thread holds both; the CacheItem objects are shared, not
            // copied.
            theirs = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
            CacheItem mine;
            CacheItem item = entry.getValue();
            synchronized (this) {
                mine = items.get(entry.getKey());
                // e.g. if mine is cached at /x and theirs is not cached, mine stays; if mine is
                // not cached, theirs replaces it.
                if (mine == null || !mine.cached || item.cached) {
                    items.put(entry.getKey(), item);
                }
            }
            // The file check and the delete run outside the lock; only the replaced cached file is
            // removed, never the incoming one.
            if (mine != null && mine.cached && item.cached && !mine.fileName.equals(item.fileName)
                    && new File(mine.fileName).exists()) {
                deleteFile(entry.getKey(), mine.fileName);
            }
        }
    }

    private void deleteFile(final String url, final String path) {
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onComplete(boolean deleted) {
                // The listener is read when the delete completes, so one set in the meantime is
                // the one told.
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(url, path, deleted);
                }
            }
        }).execute(path);
    }

    /**
     * Reads a cache file from the app's private files; a missing one is a FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The map is not yet shared, so item() is used without taking its lock.
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // Record layout: an int count, then for each entry the url, path, cached flag, status
            // name and content length. A count of zero or less gives an empty map; a short file
            // gives an EOFException.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.item(in.readUTF());
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                // An unknown status name throws IllegalArgumentException, which the IOException
                // signature does not cover.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.contentLength = in.readInt();
            }
        } finally {
            in.close();
        }
        return map;
    }

    synchronized void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // The lock is held across the whole write, so the count always matches the entries
            // written; MODE_PRIVATE replaces any earlier file.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.contentLength);
            }
        } finally {
            out.close();
        }
    }
}
