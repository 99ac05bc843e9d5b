/*
 * Turns a Playlist into RecyclerView rows. getItemCount and getItem read the current playlist, and
 * onBindViewHolder fills each RowHolder and marks the playlist's current index as selected. Each
 * RowHolder forwards its taps and context-menu requests to the two listeners, with its adapter
 * position. setPlaylist swaps the list and rebinds every row.
 */
package com.mivorio.dev729177.app810913;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A playlist's rows, in a row layout with the TextViews title and description. The current
 * track's row is selected; a tap and a row's context menu go to the listeners with the position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * Not final, because setPlaylist replaces it; it may be null, and then the adapter shows no
	 * rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, since the new list may differ in length and in current index.
		notifyDataSetChanged();
	}

	/** The track at the position, null for none. */
	public AudioItem getItem(int position) {
		// A position the playlist does not accept, or having no playlist at all, gives null
		// without calling getItem.
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// A missing item still clears both views, so a recycled row never keeps an earlier track's
		// text.
		holder.title.setText(item != null ? item.title : "");
		String description = item != null ? item.description : null;
		holder.description.setText(description);
		// An empty or null description hides the view with GONE, so it takes no space under the
		// title.
		holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		// playlist is not null here: rows are bound only for positions below getItemCount, which
		// is 0 without a playlist.
		holder.itemView.setSelected(position == playlist.getCurrentIndex());
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) when the row has no current
			// position, and that value reaches the listener unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
