/*
 * Backs a RecyclerView with the tracks of one Playlist. Each bind reads the track at its position
 * and bolds it when the playlist marks it current. When trackInfoLoader is set, the bind also
 * looks the track's uri up in the cache to pick a state label. Row taps and context-menu requests
 * go back through the two listeners with the row's adapter position, so the screen decides what to
 * play and which menu items to add. setPlaylist swaps the data and rebinds every row.
 */
package com.torvevio.soudan.sonlikaer;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist's tracks: title, description and download state, the current track in
 * bold. A tap plays a track; a long press opens its context menu, which the screen fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
    interface OnTrackClickListener
    {
        void onTrackClick(int position);
    }

    interface OnTrackMenuListener
    {
        void onTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private Playlist playlist;
    // The audio cache, once the screen is bound to it; rows show no download state until then.
    TrackInfoLoader trackInfoLoader;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null while no playlist is set, so callers can ask before one is loaded.
     */
    Object getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        // Zero rows while the playlist is null, so RecyclerView does not call onBindViewHolder
        // then.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        holder.name.setText(item.title);
        holder.name.setTypeface(null, playlist.isCurrentTrack(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);

        // 0 means no label. The cache state comes before the downloaded flag: a QUEUED or
        // DOWNLOADING item shows that state even when its downloaded flag is set. Any other state
        // shows Downloaded only when the flag is set.
        int stateText = 0;
        if (trackInfoLoader != null)
        {
            CacheItem cacheItem = trackInfoLoader.getItem(item.uri);
            if (cacheItem.state == CacheItem.CacheState.QUEUED)
            {
                stateText = R.string.cache_state_queued;
            }
            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
            {
                stateText = R.string.cache_state_downloading;
            }
            else if (cacheItem.downloaded)
            {
                stateText = R.string.cache_state_downloaded;
            }
        }
        // Rows are recycled, so the label is hidden explicitly when there is none; otherwise a
        // reused row would keep an earlier track's state.
        holder.state.setVisibility(stateText != 0 ? View.VISIBLE : View.GONE);
        if (stateText != 0)
        {
            holder.state.setText(stateText);
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView name;
        final TextView description;
        final TextView state;

        TrackHolder(View itemView)
        {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.track_name);
            description = (TextView) itemView.findViewById(R.id.track_description);
            state = (TextView) itemView.findViewById(R.id.track_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition gives the row's current place in the data, not the one it had
            // when it was bound.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            menuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
