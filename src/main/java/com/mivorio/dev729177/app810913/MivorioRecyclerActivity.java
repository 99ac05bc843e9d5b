/*
 * One CursorAdapter per screen binds rows straight from the cursor held in its field: swapCursor
 * replaces that cursor and redraws every row, and binding moves the cursor to a row's position
 * before reading its title, pubdate and description columns. Each holder's click listener is set
 * once and looks up the row position at tap time, so a recycled row reports the row it shows now.
 */
package com.mivorio.dev729177.app810913;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen whose layout holds a RecyclerView with the id list, showing the rows of a cursor: each
 * row's title, description and pubdate (the date part of it) in the row layout's views of those ids.
 * A tap on a row hands onRowClick the cursor moved to that row.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
	private final CursorAdapter adapter = new CursorAdapter();

	private static final class RowHolder extends RecyclerView.ViewHolder {
		RowHolder(View row) {
			super(row);
		}
	}

	private final class CursorAdapter extends RecyclerView.Adapter<RowHolder> {
		private Cursor cursor;

		@Override
		public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final RowHolder holder = new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_row, parent, false));
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View row) {
					// While the data is changing getAdapterPosition is NO_POSITION (-1),
					// moveToPosition then fails, and the tap is ignored.
					if (cursor.moveToPosition(holder.getAdapterPosition())) {
						onRowClick(cursor);
					}
				}
			});
			return holder;
		}

		@Override
		public void onBindViewHolder(RowHolder holder, int position) {
			cursor.moveToPosition(position);
			// getColumnIndexOrThrow makes a missing column throw IllegalArgumentException at bind
			// time; the pubdate shows only its first ten characters, the date part of the
			// yyyy-MM-dd HH:mm:ss form, and shorter text shows whole.
			String date = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
			((TextView) holder.itemView.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
			((TextView) holder.itemView.findViewById(R.id.pubdate)).setText(date.length() > 10 ? date.substring(0, 10) : date);
			((TextView) holder.itemView.findViewById(R.id.description)).setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
		}

		@Override
		public int getItemCount() {
			// With no cursor there are no rows, so the list can be shown before the first
			// swapCursor.
			return (cursor == null) ? 0 : cursor.getCount();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView list = (RecyclerView) findViewById(R.id.list);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter);
	}

	protected abstract void onRowClick(Cursor row);

	/** Shows the rows of the cursor, or none for null; the loader closes the cursor it replaces. */
	public void swapCursor(Cursor cursor) {
		adapter.cursor = cursor;
		// Every row is redrawn, as the adapter has no way to tell which rows changed.
		adapter.notifyDataSetChanged();
	}
}
