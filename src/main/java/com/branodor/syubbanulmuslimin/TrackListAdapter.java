/*
 * Builds rows from a Playlist that can be swapped at any time. A null playlist gives zero rows, so
 * binding never runs without one. Each RowHolder turns a tap or a long press into the row's
 * adapter position and passes it to the screen's callbacks. The screen looks the track up again
 * through getItem. Highlighting depends on playlist.isCurrentIndex and playlist.playerState at
 * bind time, so the screen must request a rebind when either changes.
 */
package com.branodor.syubbanulmuslimin;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist track. A row shows the track's title, in bold for the current track, and
 * a play or pause icon while the current track plays or is paused. A tap reports the row's
 * position to the ItemClickListener; a long press opens the context menu that the
 * ContextMenuCreator fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

	/**
	 * Receives the adapter position at the moment of the tap, so it may be -1 while the list is
	 * changing.
	 */
	public interface ItemClickListener {
		/** position is RecyclerView.NO_POSITION (-1) when the row has no track any more. */
		void onItemClick(int position);
	}

	/**
	 * Fills the row's menu for a long press. As with a tap, position may be
	 * RecyclerView.NO_POSITION.
	 */
	public interface ContextMenuCreator {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuCreator menuCreator;
	private final int rowLayout;
	/**
	 * May be null, which gives an empty list. It is replaced through setPlaylist.
	 */
	private Playlist playlist;

	/** rowLayout holds a TextView track_row_title and an ImageView track_row_state. */
	public TrackListAdapter(Context context, ItemClickListener clickListener,
			ContextMenuCreator menuCreator, Playlist playlist, @LayoutRes int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuCreator = menuCreator;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Rebinds every row, because the old and new playlists share no positions the adapter could
	 * compare.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at position, or null for a position outside the playlist. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself. The parent is still
		// passed so the row's layout params resolve.
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : null);
		// Needs no null check: getItemCount is 0 without a playlist, so RecyclerView binds no rows
		// then.
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		int icon = 0;
		if (current) {
			// Preparing shows the play icon as Playing does, so a tapped track is marked before
			// its audio starts.
			switch (playlist.playerState) {
				case Preparing:
				case Playing:
					icon = android.R.drawable.ic_media_play;
					break;
				case Paused:
					icon = android.R.drawable.ic_media_pause;
					break;
				// Any other state leaves icon at 0, so a current track that is neither playing,
				// preparing nor paused shows only the bold title.
				default:
					break;
			}
		}
		// Resource id 0 clears any icon left over from the row's previous binding.
		holder.state.setImageResource(icon);
		// INVISIBLE, not GONE, keeps the icon's space, so titles stay aligned in every row.
		holder.state.setVisibility(icon != 0 ? View.VISIBLE : View.INVISIBLE);
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final ImageView state;

		/**
		 * The row layout must contain both ids; a missing one leaves the field null, and binding
		 * then fails.
		 */
		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.track_row_title);
			state = (ImageView) row.findViewById(R.id.track_row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition gives the position at tap time, not the one at bind time, so it
			// stays right after rows above it move.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,
				ContextMenu.ContextMenuInfo menuInfo) {
			menuCreator.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
