/*
 * Shows each track as one text row of the platform's simple list layout, with the current track
 * prefixed by a play sign and set in bold. Row taps and context menu requests are passed to the
 * two listeners with the row's adapter position. setPlaylist swaps in a playlist and redraws every
 * row; the adapter does not watch the playlist, so other changes, such as a new current index,
 * show only after the caller notifies it.
 */
package com.garvevik.doorknocking;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track. A tap plays the track, a long press opens its context menu, and the current
 * track is marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    public interface TrackClickListener {
        void onTrackClick(int index);
    }

    public interface TrackContextListener {
        void onTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    /**
     * May be null, which gives zero rows.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackContextListener contextListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // getItem gives null for an index out of range, which leaves the row blank.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // Both the text and the typeface are set on every bind because holders are reused;
        // otherwise a recycled row would stay bold.
        holder.text.setText((current ? "\u25B6 " : "") + (item != null ? item.title : ""));
        holder.text.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView text;

        /**
         * Each holder is its own click and context menu listener, and the position is read when
         * the event happens, not at binding.
         */
        TrackViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) for a row removed before the
            // next layout, and the listener receives that -1.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener adds the menu items for the track at this position.
            contextListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
