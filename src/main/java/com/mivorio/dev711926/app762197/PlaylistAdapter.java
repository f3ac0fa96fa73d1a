/*
 * RecyclerView adapter that shows the tracks of a Playlist as rows, each with a title, an optional
 * description and a marker for the current track. Rows are built by onCreateViewHolder from the
 * given item layout and filled by onBindViewHolder from the item at the row's position. Taps and
 * context-menu requests on a row go through TrackViewHolder to the two listener interfaces with
 * the row's adapter position. After setPlaylist replaces the list, every row is rebound.
 */
package com.mivorio.dev711926.app762197;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class PlaylistAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private ItemClickListener itemClickListener;
    private ContextMenuListener contextMenuListener;
    private Playlist playlist;
    /**
     * Layout resource inflated for each row. It should contain views with ids title, description
     * and play_marker, and any of these that are missing are skipped during binding.
     */
    private final int itemLayoutId;
    /**
     * Format string from R.string.track_n, given the 1-based track number as its only argument.
     */
    private String trackLabel;
    /**
     * Chooses whether descriptions are converted from HTML to plain text before display.
     */
    private boolean showHtml;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist pl, int itemLayout) {
        inflater = LayoutInflater.from(context);
        playlist = pl;
        itemLayoutId = itemLayout;
        trackLabel =  context.getResources().getString(R.string.track_n);
        itemClickListener = clickListener;
        contextMenuListener = menuListener;
    }

    public final Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public final void setPlaylist(Playlist pl) {
        playlist = pl;
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * The position serves as the id, so ids shift when items are inserted or removed.
     */
    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TrackViewHolder tviewHolder = (TrackViewHolder) holder;

        // With no playlist set the row is left as it is, and getItemCount already reports 0 in
        // that case.
        if (playlist == null || tviewHolder == null) return;

        AudioItem aItem = playlist.getItem(position);

        // A null item shows an error text with its index instead of failing, and its marker view
        // is left unchanged.
        if (null == aItem) {
            if (null != tviewHolder.titleView) {
                tviewHolder.titleView.setText("Error: item " + position + " is null");
            }
            if (null != tviewHolder.descriptionView) {
                tviewHolder.descriptionView.setText("");
            }
            return;
        }

        // Set track title
        if (null != tviewHolder.titleView) {
            String text = aItem.title;
            if (text != null && 0 < text.length()) {
                tviewHolder.titleView.setText(text);
            }
            else if(1 < getItemCount()) {
                tviewHolder.titleView.setText(String.format(trackLabel != null ? trackLabel : "Track %d", (position + 1)));
            }
            else {
                tviewHolder.titleView.setText(R.string.single_track_default_title);
            }
        }

        // Set track description
        if (null != tviewHolder.descriptionView) {
            if(showHtml) {
                String text = aItem.description;
                if (null != text && 0 < text.length()) {
                    // strip html tags
                    tviewHolder.descriptionView.setText(Html.fromHtml(text).toString());
                    tviewHolder.descriptionView.setVisibility(View.VISIBLE);
                }
                else {
                    tviewHolder.descriptionView.setText("");
                    // GONE removes the empty description row from the layout so the title is not
                    // followed by a blank line.
                    tviewHolder.descriptionView.setVisibility(View.GONE);
                }
            }
            else {
                String text = aItem.description;
                if (null != text && 0 < text.length()) {
                    tviewHolder.descriptionView.setText(text);
                    tviewHolder.descriptionView.setVisibility(View.VISIBLE);
                }
                else {
                    tviewHolder.descriptionView.setText("");
                    tviewHolder.descriptionView.setVisibility(View.GONE);
                }
            }
        }

        // Set currently playing icon
        if(null != tviewHolder.playMarkerView) {
            if(playlist.isCurrentTrack(position)) {
                // The icon follows the playlist's playbackState. Stopped and Paused have their own
                // icons, and every other state shows the play icon.
                if(playlist.playbackState == AudioService.PlaybackState.Stopped) {
                    tviewHolder.playMarkerView.setImageResource(R.drawable.ic_stop_black_24dp);
                } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                    tviewHolder.playMarkerView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                } else {
                    tviewHolder.playMarkerView.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                }
                tviewHolder.playMarkerView.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE keeps the marker's space, so the text of rows without a marker lines
                // up with the current row.
                tviewHolder.playMarkerView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attach set to false gives the row the parent's layout params,
        // while RecyclerView adds the view itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        return new TrackViewHolder(view);
    }

    public final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnCreateContextMenuListener {
        TextView titleView = null;
        TextView descriptionView = null;
        ImageView playMarkerView = null;

        public TrackViewHolder(View view) {
            super(view);
            // The holder itself handles clicks and context-menu creation for the whole row, so
            // both listeners passed to the adapter must be set before rows are clicked.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);

            titleView = (TextView) view.findViewById(R.id.title);
            descriptionView = (TextView) view.findViewById(R.id.description);
            playMarkerView = (ImageView) view.findViewById(R.id.play_marker);
        }

        @Override
        public final void onClick(View view) {
            // getAdapterPosition gives the row's current position, which may differ from the one
            // it was bound with if the data changed since then.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }

    public interface ItemClickListener {
        void onItemClick(int itemPosition);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int itemPosition);
    }
}
