/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read the current playlist.
 * onCreateViewHolder inflates the row layout given at construction and attaches the tap and
 * long-press handlers once per holder. onBindViewHolder fills one row's texts for a position. The
 * playlist is the only state that changes, and setPlaylist swaps it and redraws every row. Either
 * listener may be null, and then its events are ignored.
 */
package com.mivorio.dev547329.app554478;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description; the current track's title
 * is bold. A tap on a row goes to the ItemClickListener; a long press opens the row's context
 * menu, which the ContextMenuListener fills and whose chosen item reaches the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the row's adapter position when the tap happens, which is RecyclerView.NO_POSITION if
     * the row is being removed at that moment.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Adds the entries for the row at position to menu; the position is read the same way as for a
     * tap.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout inflated for every row; it may lack row_title or row_description, and binding then
     * skips that view.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * notifyDataSetChanged rebinds every row because no per-item changes are computed; a null
     * playlist empties the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    // null without a playlist or for a position outside it
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row's layout params are made for it.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        // the position is read when the row is used, so it stays right after changes to the list
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (menuListener != null) {
                    menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // A null item leaves the row with empty texts instead of failing.
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;
        if (holder.title != null) {
            holder.title.setText(title);
            // Both typefaces are set because holders are reused: if track 3 was current and now
            // track 5 is, rebinding row 3 must turn its bold off again.
            holder.title.setTypeface(null, playlist != null && playlist.isCurrentTrack(position) ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            holder.description.setText(description);
            // A null or empty description hides the view so no blank line stays under the title; a
            // reused row is shown again once it gets text.
            holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Finds the two text views once per inflated row; a field is null when the layout has no view
     * with that id.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }
}
