/*
 * Binds a Playlist to a RecyclerView: getItemCount and onBindViewHolder read the playlist held in
 * the adapter, and setPlaylist swaps it and redraws every row. Each row's ViewHolder reports taps
 * and context-menu creation to the two listeners with its adapter position. The row whose position
 * equals the playlist's current index is drawn bold on the highlight colour. A null playlist shows
 * no rows.
 */
package com.evretec.bigcat.sounds;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the items of a playlist, one row each (title, and description when there is one). The
 * playlist's current row is marked. A tap and a long press are passed on to the listeners with
 * the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	/**
	 * Told when a row is tapped.
	 */
	public interface ItemClickListener {
		void onPlaylistItemClick(int position);
	}

	/**
	 * Told when a row's context menu is being built (long press); items it adds take the position
	 * as their id.
	 */
	public interface ContextMenuListener {
		void onPlaylistItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * Resolved once in the constructor, so a theme change needs a new adapter to take effect.
	 */
	private final int currentColor;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.currentColor = ContextCompat.getColor(context, R.color.playlist_item_current);
		this.playlist = playlist;
	}

	/**
	 * Shows another playlist in the same adapter.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is redrawn because the count and the current row can both differ between
		// playlists.
		notifyDataSetChanged();
	}

	/**
	 * The AudioItem at position, or null when the position is not in the playlist.
	 */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// playlist is non-null here, since getItemCount returns 0 for null and no row is bound
		// then.
		AudioItem item = playlist.getItem(position);
		// The current index is read only at bind time, so after moving it the caller must notify
		// the adapter for the highlight to move.
		boolean current = position == playlist.getCurrentIndex();
		holder.title.setText(item != null ? item.title : "");
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		String description = item != null ? item.description : null;
		holder.description.setText(description);
		// GONE removes the row's space for a null or empty description, unlike INVISIBLE.
		holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		// Marks the row activated as well as coloured, so both the view state and the background
		// show which row is current.
		holder.itemView.setActivated(current);
		holder.itemView.setBackgroundColor(current ? currentColor : Color.TRANSPARENT);
	}

	/**
	 * One row: its tap and its context menu report the row's current position.
	 */
	class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;

		ViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.playlist_item_title);
			description = view.findViewById(R.id.playlist_item_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
			// removed or an update is pending; the listener receives that value as it is.
			if (clickListener != null) clickListener.onPlaylistItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// Either listener may be null, in which case the event is dropped.
			if (contextMenuListener != null) contextMenuListener.onPlaylistItemContextMenu(menu, getAdapterPosition());
		}
	}
}
