/*
 * Shows a Playlist in a RecyclerView. Each row shows an item's title, or its URL when the title is
 * empty, and its description only when there is one; the row at the playlist's current index is
 * bold and activated. Clicks and long-press context menus are passed to the two listener
 * interfaces with the row's adapter position. setPlaylist swaps the data and redraws every row,
 * and a null playlist shows an empty list.
 */
package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per playlist item. The current track has a bold title and an activated row.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClicked(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.track_title_text);
            descriptionView = (TextView) itemView.findViewById(R.id.track_description_text);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null: every read checks it, which gives zero rows and null items.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, since both the row count and the current index may have changed.
        notifyDataSetChanged();
    }

    /** The playlist's item at position, or null when there is none. */
    public AudioItem getItem(int position) {
        // isValidIndex keeps positions outside the playlist from reaching getItem, so they give
        // null instead.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.track_list_item, parent, false));
        // The listeners read the holder's position when they fire, so a rebound row reports its
        // new position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION means the row was removed or the data was reset and not laid out
                // again; such clicks are dropped.
                if (clickListener != null && position != RecyclerView.NO_POSITION)
                    clickListener.onTrackClicked(position);
            }
        });
        // Setting this listener also makes the row long-clickable: a long press opens the menu.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                // The same check as for clicks, so a menu is never built for a row without a
                // position.
                if (contextMenuListener != null && position != RecyclerView.NO_POSITION)
                    contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Both branches below set the typeface and activation, so a recycled row that was current
        // is reset when it shows another item. For example, with current index 2, only row 2 is
        // bold and activated.
        boolean current = playlist != null && position == playlist.getCurrentIndex();

        if (holder.titleView != null) {
            String title = item != null ? item.title : null;
            // With no item at all the title is set to null.
            if ((title == null || title.length() == 0) && item != null) title = item.url;
            holder.titleView.setText(title);
            holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }

        if (holder.descriptionView != null) {
            String description = item != null ? item.description : null;
            // An empty description is cleared and hidden with GONE, so the row shrinks to its
            // title line and a reused row shows none of its old text.
            if (description == null || description.length() == 0) {
                holder.descriptionView.setText("");
                holder.descriptionView.setVisibility(View.GONE);
            } else {
                holder.descriptionView.setText(description);
                holder.descriptionView.setVisibility(View.VISIBLE);
            }
        }

        holder.itemView.setActivated(current);
    }
}
