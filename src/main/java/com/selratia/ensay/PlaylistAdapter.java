package com.selratia.ensay;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist with one row per track, in the screen's row layout. The current row is
 * highlighted and shows whether it plays or pauses; a row of a remote file shows its cache state.
 * A tap goes to the ItemClickListener. A long press opens the row's context menu: the
 * ContextMenuListener adds the screen's entries, then the adapter adds the cache entries
 * (groups 11 to 19, item id = position) that apply to the track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** The shared cache file whose map holds the cache state of every remote file. */
    private static final String CACHE_FILE = "audio_cache.dat";

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private final int highlightColor;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        // Resolved once, so a theme change needs a new adapter.
        this.highlightColor = ThemeUtils.resolveColor(context, R.attr.colorControlHighlight);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, the only way rows pick up a new current index, playback state or
        // cache state.
        this.notifyDataSetChanged();
    }

    /**
     * The track at position, or null.
     */
    public AudioItem getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(this.rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = this.getItem(position);
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        holder.description.setText(item.description);

        boolean current = this.playlist.isCurrentIndex(position);
        // Rows are recycled, so a row that is not current must get back its layout background
        // explicitly.
        holder.itemView.setBackground(current ? new ColorDrawable(this.highlightColor) : holder.background);
        AudioService.PlaybackState state = this.playlist.playbackState;
        // Preparing shows the playing icon too, so a tapped track shows as playing while it loads.
        if (current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)) {
            holder.state.setImageResource(R.drawable.row_playing);
            holder.state.setVisibility(View.VISIBLE);
        } else if (current && state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.row_paused);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Hidden explicitly, since a recycled row may still show an icon from its previous
            // position.
            holder.state.setVisibility(View.GONE);
        }

        int cacheText = this.getCacheStateText(item);
        if (cacheText != 0) {
            holder.cacheState.setText(cacheText);
            holder.cacheState.setVisibility(View.VISIBLE);
        } else {
            holder.cacheState.setVisibility(View.GONE);
        }
    }

    /**
     * The cache entry of a remote file, or null when the track has none.
     */
    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        // Only cacheable items are looked up, and a missing cache map counts as no entry.
        return cacheMap != null && item.isCacheable() ? cacheMap.getItem(item.uri) : null;
    }

    private int getCacheStateText(AudioItem item) {
        CacheItem cacheItem = getCacheItem(item);
        if (cacheItem == null) {
            return 0;
        }
        // downloaded is checked before state, so a downloaded file shows as cached whatever its
        // state.
        if (cacheItem.downloaded) {
            return R.string.cache_state_cached;
        }
        if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            return R.string.cache_state_downloading;
        }
        if (cacheItem.state == CacheItem.CacheState.QUEUED) {
            return R.string.cache_state_queued;
        }
        // Any other state shows no cache text, and 0 tells onBindViewHolder to hide the view.
        return 0;
    }

    /**
     * Adds the cache entries that apply to the track at position: download (and play), cancel
     * or stream for a file not downloaded; play, pause and stop of the current track, restart
     * and delete for a downloaded one.
     */
    void addCacheEntries(ContextMenu menu, int position) {
        AudioItem item = this.getItem(position);
        if (item == null || !item.isCacheable()) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        // For a downloaded file: current and Playing gives pause, stop, restart, delete; current
        // and Paused gives play, stop, restart, delete; a track that is not current gives play,
        // restart, delete.
        if (cacheItem != null && cacheItem.downloaded) {
            boolean current = this.playlist.isCurrentIndex(position);
            AudioService.PlaybackState state = this.playlist.playbackState;
            if (!current || state != AudioService.PlaybackState.Playing) {
                menu.add(14, position, 0, R.string.cache_play);
            }
            if (current && state == AudioService.PlaybackState.Playing) {
                menu.add(16, position, 0, R.string.cache_pause);
            }
            if (current && state != AudioService.PlaybackState.Stopped) {
                menu.add(17, position, 0, R.string.cache_stop);
            }
            menu.add(18, position, 0, R.string.cache_reset_position);
            menu.add(19, position, 0, R.string.cache_delete);
            return;
        }
        // A file with no cache entry has a null state and so gets the two download entries.
        CacheItem.CacheState state = cacheItem != null ? cacheItem.state : null;
        if (state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.QUEUED) {
            menu.add(13, position, 0, R.string.cache_cancel_download);
        } else {
            menu.add(11, position, 0, R.string.cache_download_and_play);
            menu.add(12, position, 0, R.string.cache_download);
        }
        // Streaming is offered for every file that is not downloaded, whatever its download state.
        menu.add(15, position, 0, R.string.cache_stream);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;
        final TextView cacheState;
        /** The row layout's own background, shown when the row is not the current one. */
        final Drawable background;

        RowHolder(View row) {
            super(row);
            // Taken before any bind replaces the background.
            this.background = row.getBackground();
            this.title = (TextView) row.findViewById(R.id.row_title);
            this.description = (TextView) row.findViewById(R.id.row_description);
            this.state = (ImageView) row.findViewById(R.id.row_state);
            this.cacheState = (TextView) row.findViewById(R.id.row_cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // During layout changes getAdapterPosition can be RecyclerView.NO_POSITION (-1), which
            // is passed on as is.
            PlaylistAdapter.this.itemClickListener.onItemClick(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = this.getAdapterPosition();
            // The screen's entries go into the menu before the cache entries.
            PlaylistAdapter.this.contextMenuListener.onCreateItemContextMenu(menu, position);
            PlaylistAdapter.this.addCacheEntries(menu, position);
        }
    }
}
