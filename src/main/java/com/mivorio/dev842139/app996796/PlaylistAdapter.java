/*
 * Supplies RecyclerView with one row per Playlist item, inflating each row from the layout
 * resource given at construction and filling in a title, a description and a play marker. Each
 * row's holder forwards taps and context-menu creation, with the row's adapter position, to the
 * listeners passed in. A null playlist gives an empty list, and setPlaylist swaps the playlist and
 * redraws every row.
 */
package com.mivorio.dev842139.app996796;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

// playlist adapter for use with RecyclerView
public final class PlaylistAdapter extends RecyclerView.Adapter {

    public interface ItemClickListener {
        public void onItemClick(int position);
    }

    public interface ContextMenuListener {
        public void onItemContextMenu(ContextMenu menu, int position);
    }

    // fields
    private LayoutInflater inflater;
    private Playlist playlist;
    private ItemClickListener clickListener;
    private ContextMenuListener contextMenuListener;
    private final int layoutResId;
    private String trackNameFormat;
    private boolean htmlDescriptions;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener cmListener, Playlist playlist, int layoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.layoutResId = layoutResId;
        // The track number format is read once from resources here, and binding falls back to a
        // built-in pattern if it is null.
        this.trackNameFormat = context.getResources().getString(R.string.track_n);
        this.clickListener = clickListener;
        this.contextMenuListener = cmListener;
    }

    /**
     * Returns null when no playlist is set, and otherwise treats id as the playlist index.
     */
    public Object getItem(int id) {
        if(playlist != null) {
            return playlist.getItem(id);
        } else {
            return null;
        }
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
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow positions rather than items.
        return position;
    }

    /**
     * The cast below assumes the holder came from onCreateViewHolder, which always builds a
     * TrackViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // cast holder
        TrackViewHolder trackHolder = (TrackViewHolder)holder;

        // check for uninitialized playlist
        if(playlist == null || trackHolder == null) {
            return;
        }

        // get item
        AudioItem item = playlist.getItem(position);

        // handle errors
        if (item == null) {
            // notify issue
            if(trackHolder.titleView != null) {
                trackHolder.titleView.setText("Error: item " + position + " is null");
            }
            if(trackHolder.descriptionView != null) {
                trackHolder.descriptionView.setText("");
            }
            return;
        }

        // set title
        if(trackHolder.titleView != null)
        {
            String title = item.title;
            // A missing or empty title falls back to a numbered name, so position 2 becomes "Track
            // 3" with the fallback pattern. When the list holds only one item, a fixed resource
            // title is used instead.
            if(title != null && title.length() > 0) {
                trackHolder.titleView.setText(title);
            }
            else {
                if(getItemCount() > 1) {
                    trackHolder.titleView.setText(String.format(trackNameFormat != null ? trackNameFormat : "Track %d", position + 1));
                }
                else {
                    trackHolder.titleView.setText(R.string.single_track_default_title);
                }
            }
        }

        // set description
        if(trackHolder.descriptionView != null)
        {
            // set description
            if(htmlDescriptions)
            {
                // Every branch sets both text and visibility because recycled rows keep whatever
                // the previous item left there. In HTML mode the markup is parsed and only its
                // plain text is kept.
                if(item.description != null && item.description.length() > 0) {
                    trackHolder.descriptionView.setText(Html.fromHtml(item.description).toString());
                    trackHolder.descriptionView.setVisibility(View.VISIBLE);
                } else {
                    trackHolder.descriptionView.setText("");
                    trackHolder.descriptionView.setVisibility(View.GONE);
                }
            }
            else
            {
                if (item.description != null && item.description.length() > 0) {
                    trackHolder.descriptionView.setText(item.description);
                    trackHolder.descriptionView.setVisibility(View.VISIBLE);
                } else {
                    trackHolder.descriptionView.setText("");
                    trackHolder.descriptionView.setVisibility(View.GONE);
                }
            }
        }

        // set play marker
        if(trackHolder.playMarker != null)
        {
            // hide the marker if not the current item
            if(!playlist.isCurrentIndex(position)) {
                // INVISIBLE rather than GONE keeps the marker's space, so rows that are not
                // current stay aligned with the current one.
                trackHolder.playMarker.setVisibility(View.INVISIBLE);
            } else {
                // set play marker drawable based on play state
                if(playlist.playerState == AudioService.PlaybackState.Stopped) {
                    // Stopped and Paused get their own icons, and any other player state shows the
                    // play icon.
                    trackHolder.playMarker.setImageResource(R.drawable.ic_stop_black_24dp);
                }
                else if(playlist.playerState == AudioService.PlaybackState.Paused) {
                    trackHolder.playMarker.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                }
                else {
                    trackHolder.playMarker.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                }

                trackHolder.playMarker.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The parent supplies layout params, and attachToRoot is false because RecyclerView adds the
     * row itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate and create view
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);

        // create and return new holder for view
        return new TrackViewHolder(view);
    }

    // view holder for a single track
    public final class TrackViewHolder extends RecyclerView.ViewHolder
            implements
            View.OnClickListener,
            View.OnCreateContextMenuListener {

        // fields
        TextView titleView = null;
        TextView descriptionView = null;
        ImageView playMarker = null;

        public TrackViewHolder(View view) {
            super(view);

            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
            // Each lookup may return null if the layout lacks that id, which is why binding checks
            // every view before use.
            titleView = view.findViewById(R.id.title);
            descriptionView = view.findViewById(R.id.description);
            playMarker = view.findViewById(R.id.play_marker);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being removed or
            // an update awaits layout, and it is passed on as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            contextMenuListener.onItemContextMenu(contextMenu, getAdapterPosition());
        }
    }
}
