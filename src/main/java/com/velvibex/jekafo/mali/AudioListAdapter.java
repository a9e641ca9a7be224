/*
 * RecyclerView adapter that reads its rows straight from a Playlist: the row count, each row's
 * text and the current-track mark via Playlist.isCurrentIndex. The row layout is passed in and
 * must contain views with the ids title, description and current. Taps and context-menu requests
 * reach the two listeners with the row's position, so the listeners look up the track themselves.
 */
package com.velvibex.jekafo.mali;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description, and marks the current
 * track. A tap reports the row's index, a long press opens the row's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface AudioItemClickListener {
        void onItemClick(int index);
    }

    public interface AudioItemContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        RowHolder(final View itemView) {
            super(itemView);
        }
    }

    private final LayoutInflater inflater;
    private final AudioItemClickListener clickListener;
    private final AudioItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(final Context context, final AudioItemClickListener clickListener,
                            final AudioItemContextMenuListener contextMenuListener, final Playlist playlist,
                            final int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, so the current-track mark follows the new playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // There are zero rows without a playlist, so onBindViewHolder is never called then and can
        // use playlist directly.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final AudioItem item = getItem(position);
        ((TextView) holder.itemView.findViewById(R.id.title)).setText(item.title);
        ((TextView) holder.itemView.findViewById(R.id.description)).setText(item.description);
        final boolean current = playlist.isCurrentIndex(position);
        // INVISIBLE rather than GONE keeps the mark's space, so the text stays aligned whether or
        // not a row is current.
        holder.itemView.findViewById(R.id.current).setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The activated flag takes the same value, for row backgrounds that style the activated
        // state.
        holder.itemView.setActivated(current);
        // Each bind replaces the row's listeners, so a recycled row reports its new position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                clickListener.onItemClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onCreateContextMenu(menu, position);
            }
        });
    }
}
