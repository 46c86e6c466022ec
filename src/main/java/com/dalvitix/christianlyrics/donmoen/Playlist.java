/*
 * Keeps an ordered list of AudioItems with its descriptive fields, its selected index and its
 * playback state, and moves the selection for previous and next by its order and repeat modes.
 * PlaylistExpander builds a Playlist from four parallel string arrays, or from items set on it
 * directly, and derives id, name and folder from the asset path. PlaylistFile parses a saved JSON
 * file into its own object with load, copies that object into a Playlist with read, and serializes
 * a Playlist with write. read uses only what load parsed, so it must follow a successful load.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * The tracks of a screen, with its selection, order and repeat mode. An expander builds it from
 * the track arrays; a PlaylistFile keeps it as UTF-8 JSON in an app-private file.
 */
public class Playlist {
    public enum Source { AUTOMATIC }

    public enum Order { SEQUENTIAL, SHUFFLE }

    public enum Repeat { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is a press of next; AUTOMATIC is the step at the end of a track.
     */
    public enum Advance { MANUAL, AUTOMATIC }

    private static final Random RANDOM = new Random();

    String id, name, title, description, author, category, path, folder, ownerClass;
    Source source;
    Order order;
    Repeat repeat;
    long created, updated;
    ArrayList<AudioItem> items;
    /**
     * The adapter reads this to bold the playing row and to pick menu actions; it starts as
     * Stopped.
     */
    volatile AudioService.State state = AudioService.State.Stopped;
    /**
     * Volatile, so a change made on one thread is seen by readers on another; -1 means that no
     * track is selected.
     */
    private volatile int selectedIndex = -1;

    Playlist() {
    }

    Playlist(PlaylistFile file, Context context) {
        file.read(this);
    }

    /**
     * This app's playlist comes from its track arrays through the playlist manager, which saves it.
     */
    static boolean isExpandable(Context context) {
        return true;
    }

    static void prepare() {
    }

    int size() {
        return items == null ? 0 : items.size();
    }

    /**
     * Another copy of the same playlist (an update or the same instance) has the same id.
     */
    boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    void setSelectedIndex(int index) {
        // Not range-checked: an out-of-range index is kept, and getSelectedItem then returns null.
        selectedIndex = index;
    }

    int getSelectedIndex() {
        return selectedIndex;
    }

    AudioItem getSelectedItem() {
        return getItem(selectedIndex);
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    boolean isSelected(int index) {
        // An invalid index is never selected, even one equal to a stored -1.
        return isValidIndex(index) && index == selectedIndex;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Shuffle jumps to another random track. Otherwise the selection steps back one after first
     * being clamped to the list; for example, selection 7 of 5 tracks becomes 4. From the first
     * track, or from no selection, it goes to the last track with ALL_TRACKS and to track 0
     * otherwise.
     */
    void previous() {
        int size = size();
        if (order == Order.SHUFFLE && size > 1) {
            selectedIndex = randomOtherIndex(size);
        } else if (selectedIndex > 0) {
            selectedIndex = Math.min(selectedIndex, size) - 1;
        } else if (size > 0) {
            selectedIndex = repeat == Repeat.ALL_TRACKS ? size - 1 : 0;
        }
    }

    /**
     * Moves the selection on and says whether there is a track to play: ONE_TRACK keeps the track
     * at the end of it, SHUFFLE picks another at random, and past the last track only ALL_TRACKS
     * wraps round.
     */
    boolean next(Advance advance) {
        int size = size();
        // At a track's end, ONE_TRACK keeps the selection so the same track plays again; a manual
        // next still moves on.
        if (advance == Advance.AUTOMATIC && repeat == Repeat.ONE_TRACK && isValidIndex(selectedIndex)) {
            return true;
        }
        // Shuffle needs two tracks to pick a different one, so a single track falls through to the
        // sequential steps.
        if (order == Order.SHUFFLE && size > 1) {
            selectedIndex = randomOtherIndex(size);
        } else if (selectedIndex + 1 < size) {
            selectedIndex++;
        } else if (repeat == Repeat.ALL_TRACKS && size > 0) {
            selectedIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Draws evenly among the other tracks by picking from size-1 slots and stepping over the
     * current index. For example, with 5 tracks and selection 2, a draw of 2 becomes 3, so the
     * result is one of 0, 1, 3 or 4. Without a valid selection any track can come up.
     */
    private int randomOtherIndex(int size) {
        if (!isValidIndex(selectedIndex)) {
            return RANDOM.nextInt(size);
        }
        int index = RANDOM.nextInt(size - 1);
        return index >= selectedIndex ? index + 1 : index;
    }

    /**
     * Builds a playlist: from the four track arrays (setTracks), or with the items a caller has set
     * itself. Without an id and name they come from the path, whose parent is the asset folder.
     */
    public static class PlaylistExpander {
        public enum State { READY, EXPANDING, EXPANDED, CANCELLED }

        String path, ownerClass, title, description, author, category;
        /**
         * Volatile, so a cancel from another thread reaches the build loop.
         */
        volatile State state = State.READY;
        ArrayList<AudioItem> items;
        long timestamp;
        Source source;
        Order order;
        Repeat repeat;
        private String id, name;
        private String[] files, titles, descriptions, types;
        /**
         * Set by setTracks; without it, build uses items as given and skips the array checks.
         */
        private boolean tracksSet;

        PlaylistExpander(Context context) {
        }

        /**
         * The manager expands the playlist it holds as current and names only its id and name, so
         * the path, source, order, repeat and owner come from that playlist.
         */
        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            Playlist current = Radio258008_PlaylistManager.getCurrentPlaylist();
            // Settings are copied only when the id matches the manager's current playlist; for any
            // other id they stay null unless the caller sets them.
            if (id != null && current != null && id.equals(current.id)) {
                path = current.path;
                source = current.source;
                order = current.order;
                repeat = current.repeat;
                ownerClass = current.ownerClass;
            }
        }

        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            tracksSet = true;
            return this;
        }

        /**
         * Gives null when the track arrays are missing or of different lengths, or on a cancel,
         * which leaves no partial list.
         */
        Playlist build() {
            if (tracksSet) {
                // All four arrays must exist and match files in length, since index i of each
                // array describes the same track.
                if (files == null || titles == null || descriptions == null || types == null
                        || titles.length != files.length || descriptions.length != files.length
                        || types.length != files.length) {
                    return null;
                }
                ArrayList<AudioItem> built = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    // Checked before each track, so a cancel stops a long list early.
                    if (isCancelled()) {
                        return null;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // The type text must name an AudioItem.Type constant exactly, or valueOf
                    // throws IllegalArgumentException.
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    built.add(builder.build());
                }
                // items, timestamp and state change only once the whole list is built.
                items = built;
                timestamp = System.currentTimeMillis();
                state = State.EXPANDED;
            }
            Playlist playlist = new Playlist();
            // With path "music/praise/list.json" and no id or name, id becomes the whole path,
            // name becomes "list.json" and folder becomes "music/praise". A path without a slash
            // gives folder "" and the whole path as the name. A null path leaves the name as
            // given.
            int slash = path != null ? path.lastIndexOf('/') : -1;
            playlist.id = id != null ? id : path;
            playlist.name = name != null || path == null ? name : path.substring(slash + 1);
            playlist.folder = slash >= 0 ? path.substring(0, slash) : "";
            playlist.path = path;
            playlist.ownerClass = ownerClass;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.source = source;
            playlist.order = order;
            playlist.repeat = repeat;
            playlist.items = items;
            // created and updated share the expansion time, which stays 0 unless setTracks ran or
            // a caller set timestamp.
            playlist.created = timestamp;
            playlist.updated = timestamp;
            return playlist;
        }

        void cancel() {
            // Only changes the state; a running build notices it before its next track.
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * A playlist as UTF-8 JSON text. Its timestamp is the playlist's expansion time (updated), so
     * a playlist that is loaded and saved again still ages from its expansion.
     */
    public static class PlaylistFile {
        public enum FileState { READY, LOADING, SAVING, DONE, FAILED, CANCELLED }

        volatile FileState state = FileState.READY;
        long timestamp;
        private Playlist playlist;
        /**
         * Starts empty, so read before a successful load leaves the playlist's strings and enums
         * null and its times 0.
         */
        private JSONObject json = new JSONObject();

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            timestamp = playlist.updated;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; text that is no JSON object leaves FAILED.
         */
        void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                // The cancel is checked before each chunk of up to 8192 bytes.
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancelled load keeps the earlier json and timestamp and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                // Bytes are gathered first and decoded once, so a UTF-8 character split across two
                // reads stays whole.
                json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.optLong("timestamp");
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
            }
        }

        void write(DataOutputStream stream) throws IOException {
            Playlist p = playlist;
            try {
                // Enums are written by name, and JSONObject.put drops a key whose value is null,
                // so read gets those fields back as null. Renaming an enum constant makes read
                // throw on older files.
                JSONObject out = new JSONObject().put("id", p.id).put("name", p.name).put("title", p.title)
                        .put("description", p.description).put("author", p.author).put("category", p.category)
                        .put("path", p.path).put("folder", p.folder).put("ownerClass", p.ownerClass)
                        .put("source", name(p.source)).put("order", name(p.order)).put("repeat", name(p.repeat))
                        .put("created", p.created).put("updated", p.updated).put("timestamp", timestamp);
                if (p.items != null) {
                    JSONArray items = new JSONArray();
                    for (AudioItem item : p.items) {
                        items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                                .put("description", item.description).put("type", name(item.type))
                                .put("album", item.album).put("artist", item.artist).put("year", item.year));
                    }
                    out.put("items", items);
                }
                stream.write(out.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException so callers handle one failure type.
                throw new IOException(e);
            }
        }

        void read(Playlist p) {
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.category = json.optString("category", null);
            p.path = json.optString("path", null);
            p.folder = json.optString("folder", null);
            p.ownerClass = json.optString("ownerClass", null);
            p.source = valueOf(Source.class, json.optString("source", null));
            p.order = valueOf(Order.class, json.optString("order", null));
            p.repeat = valueOf(Repeat.class, json.optString("repeat", null));
            p.created = json.optLong("created");
            p.updated = json.optLong("updated");
            // Without an items key, the playlist keeps the item list it already had.
            JSONArray array = json.optJSONArray("items");
            if (array != null) {
                p.items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.optJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = entry.optString("uri", null);
                    item.title = entry.optString("title", null);
                    item.description = entry.optString("description", null);
                    item.type = valueOf(AudioItem.Type.class, entry.optString("type", null));
                    item.album = entry.optString("album", null);
                    item.artist = entry.optString("artist", null);
                    item.year = entry.optString("year", null);
                    p.items.add(item);
                }
            }
        }

        private static String name(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        private static <E extends Enum<E>> E valueOf(Class<E> type, String name) {
            return name != null ? Enum.valueOf(type, name) : null;
        }
    }
}
