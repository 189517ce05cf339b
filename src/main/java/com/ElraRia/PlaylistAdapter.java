/*
 * Lists a playlist's tracks in a RecyclerView, one row per track from a given layout. Each row
 * shows the track's title, its description when there is one, and an indicator on the current
 * track. A row's tap and context-menu events go to the two listeners with the row's adapter
 * position, and setPlaylist swaps the list and redraws every row.
 */
package com.ElraRia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in an Audio screen's RecyclerView, one row of the screen's row layout
 * each: its title, its description, and an indicator on the playlist's current track. Taps and
 * context menus of a row go to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu contextMenu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null, which shows an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since nothing is known about which tracks changed.
        notifyDataSetChanged();
    }

    /**
     * Returns the AudioItem at a position, or null outside the playlist.
     */
    public Object getItem(int position) {
        // The playlist's own getItem also range-checks; this check adds the null-playlist case.
        if (playlist == null || position < 0 || position >= playlist.size()) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions outside the playlist leave the row as it was bound before.
        AudioItem item = (AudioItem) getItem(position);
        if (item == null) {
            return;
        }

        holder.titleView.setText(item.title);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        // The text is cleared, not left as it was, because a recycled row may still hold an
        // earlier track's description.
        holder.descriptionView.setText(hasDescription ? item.description : "");
        holder.descriptionView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the indicator's space, so rows with and without it line
        // up.
        holder.indicatorView.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final View indicatorView;

        ViewHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.row_title);
            descriptionView = (TextView) row.findViewById(R.id.row_description);
            indicatorView = row.findViewById(R.id.row_indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // The position may be RecyclerView.NO_POSITION (-1) while the list is being laid
                // out, and the listener gets that value as given.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                // Gets the same adapter position as a tap, so the context menu can be built for
                // that row's track.
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
