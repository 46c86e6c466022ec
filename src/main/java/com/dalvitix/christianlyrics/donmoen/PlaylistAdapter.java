/*
 * Binds each playlist position to a row, reading the title and description from the playlist and
 * styling the row from its selection and the playback state. Clicks and context-menu requests are
 * forwarded with the holder's adapter position at the moment of the event. The context menu first
 * gets the listener's entries. It then gets play, resume, pause and stop actions chosen from
 * whether the row is the selected track and what state the playlist is in. Downloadable tracks
 * that are not live streams also get download and cache actions. setPlaylist swaps the data and
 * redraws every row.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the radio screen's playlist: each track's title and description, the selected track
 * highlighted and the playing one in bold. A click selects the track; a row's context menu holds the
 * listener's items followed by the row actions (group id = action, item id = position).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface TrackListener {
        void onTrackSelected(int position);
    }

    public interface MenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Used as menu group ids, so a menu handler reads the action from getGroupId and the track
     * from getItemId.
     */
    static final int ACTION_DOWNLOAD_AND_PLAY = 11, ACTION_DOWNLOAD = 12, ACTION_CANCEL_DOWNLOAD = 13,
            ACTION_PLAY = 14, ACTION_RESUME = 15, ACTION_PAUSE = 16, ACTION_STOP = 17,
            ACTION_CLEAR_CACHE = 18, ACTION_DELETE_CACHED_FILE = 19;

    private final LayoutInflater inflater;
    private final TrackListener trackListener;
    private final MenuListener menuListener;
    /**
     * Read by both the binder and the holders; while it is null, no rows are shown.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackListener trackListener, MenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.trackListener = trackListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, since the old and new playlists can differ at every position.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // A position outside the playlist gives a null item, which is shown as blank text.
        AudioItem item = playlist.getItem(position);
        boolean selected = playlist.isSelected(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // Bold marks the selected row only while it is playing; a paused or stopped selection
        // keeps normal weight but keeps its highlight.
        holder.title.setTypeface(null, selected && playlist.state == AudioService.State.Playing ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setBackgroundColor(selected ? 0xFFBBDEFB : Color.TRANSPARENT);
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title, description;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            trackListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            menuListener.populateContextMenu(menu, position);
            // Listener entries are added even when the position has no item, but the row actions
            // need one.
            AudioItem item = playlist != null ? playlist.getItem(position) : null;
            if (item == null) {
                return;
            }
            boolean current = playlist.isSelected(position);
            AudioService.State state = playlist.state;
            // Another row gets only Play. The selected row gets Pause and Stop while Playing,
            // Resume and Stop while Paused, and only Play while Stopped.
            if (current && state == AudioService.State.Paused) {
                menu.add(ACTION_RESUME, position, 0, R.string.audio_context_menu_resume);
            } else if (! current || state != AudioService.State.Playing) {
                menu.add(ACTION_PLAY, position, 0, R.string.audio_context_menu_play);
            }
            if (current && state == AudioService.State.Playing) {
                menu.add(ACTION_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            if (current && state != AudioService.State.Stopped) {
                menu.add(ACTION_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            // Live streams get no download or cache entries, even when they are downloadable.
            if (item.isDownloadable() && ! item.type.isLiveStream()) {
                menu.add(ACTION_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(ACTION_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(ACTION_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(ACTION_CLEAR_CACHE, position, 0, R.string.audio_context_menu_clear_cache);
                menu.add(ACTION_DELETE_CACHED_FILE, position, 0, R.string.audio_context_menu_delete_cached_file);
            }
        }
    }
}
