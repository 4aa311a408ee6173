/*
 * Rows are drawn from a Playlist that can be swapped at any time, plus an optional cache source.
 * Each row reads the list's current index and playback state only when it is bound, so it shows a
 * change of playing state only after the adapter is notified and the row is rebound.
 */
package philosophy.quotes.dubapps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist: its title (R.id.title_text) and, in R.id.status_text, whether
 * it plays or is paused, or else its state and saved position in the download cache. A tap opens
 * the track, a long press builds its context menu; both get the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * The position comes from getAdapterPosition and may be RecyclerView.NO_POSITION, which is -1,
     * so the listener has to check it.
     */
    public interface AdapterClickListener {
        void onEpisodeOpen(int position);
    }

    public interface AdapterContextListener {
        void onEpisodeContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        /**
         * Both views are looked up once, when the row is inflated, and reused on every bind of
         * this holder.
         */
        RowHolder(View row) {
            super(row);
            this.title = (TextView) row.findViewById(R.id.title_text);
            this.status = (TextView) row.findViewById(R.id.status_text);
        }
    }

    private final Context context;
    private final AdapterClickListener clickListener;
    private final AdapterContextListener contextListener;
    /**
     * This layout must contain the R.id.title_text and R.id.status_text views, since RowHolder
     * casts them to TextView.
     */
    private final int rowLayoutRes;
    private Playlist playlist;
    /**
     * When this is null, rows show only the playing or paused state, never a download state.
     */
    private AudioCacheApi cacheApi;

    public PlaylistAdapter(Context context, AdapterClickListener clickListener, AdapterContextListener contextListener, Playlist playlist) {
        // With no cache source and the default playlist_row layout.
        this(context, clickListener, contextListener, playlist, null, R.layout.playlist_row);
    }

    public PlaylistAdapter(Context context, AdapterClickListener clickListener, AdapterContextListener contextListener, Playlist playlist,
            AudioCacheApi cacheApi, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.cacheApi = cacheApi;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new list may differ entirely in size and content, so every row is rebound.
        notifyDataSetChanged();
    }

    public void setCacheApi(AudioCacheApi cacheApi) {
        this.cacheApi = cacheApi;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null.
     */
    public Object getItem(int position) {
        // The value is typed as Object, but it is an AudioItem.
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist there are zero rows, so onBindViewHolder never runs and can use the
        // playlist without a null check.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are attached once per holder and read the position when the event fires,
        // because a recycled holder shows other rows.
        final RowHolder holder = new RowHolder(LayoutInflater.from(this.context).inflate(this.rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onEpisodeOpen(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onEpisodeContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item.title);
        String status = "";
        // The playing state applies only to the current row while it is not Stopped. A stopped
        // current row falls through to the cache branch.
        if (this.playlist.isCurrentIndex(position) && this.playlist.state != AudioService.PlaybackState.Stopped) {
            CacheItem.CacheStatus playing = this.playlist.state == AudioService.PlaybackState.Paused
                    ? CacheItem.CacheStatus.PAUSED : CacheItem.CacheStatus.PLAYING;
            status = playing.getText(this.context);
        } else if (this.cacheApi != null) {
            CacheItem.CacheStatus state = this.cacheApi.getState(item.uri);
            int progress = this.cacheApi.getProgress(item.uri);
            // For example, with state NONE and progress 90 the text is " " followed by
            // formatTime(90), and trim removes that leading space. With no state and no progress
            // the text is empty.
            status = (state != CacheItem.CacheStatus.NONE ? state.getText(this.context) : "")
                    + (progress > 0 ? " " + TimeFormat.formatTime(progress) : "");
        }
        holder.status.setText(status.trim());
    }
}
