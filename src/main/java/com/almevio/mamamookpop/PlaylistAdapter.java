/*
 * Binds each Playlist row to a RecyclerView holder. The title comes from AudioService.getItemText,
 * an empty description is hidden, and the current row shows a play or pause icon according to the
 * list's state. RowHolder passes clicks to ItemClickListener. It builds each context menu by
 * calling the screen's ContextMenuCreator first and addCommonContextItems second. A null playlist
 * shows no rows; setPlaylist swaps the list and redraws everything.
 */
package com.almevio.mamamookpop;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist, one row per item, and marks the current row with the play state. Clicks and
 * long presses go back to the screen. After the screen's own context-menu entries, the adapter
 * adds the cache and player entries (groups 11 to 19, item id = row position) that every screen
 * handles in onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuCreator {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clicks;
	private final ContextMenuCreator menus;
	private final int rowLayoutResId;
	/**
	 * Not final, because setPlaylist replaces it; a null value shows zero rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clicks, ContextMenuCreator menus, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clicks = clicks;
		this.menus = menus;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist p) {
		playlist = p;
		// Redraws every row, since the old and new lists may differ anywhere.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// A position outside the list leaves the recycled row showing whatever it was last bound
		// to.
		if (item == null) {
			return;
		}
		holder.title.setText(AudioService.getItemText(item));
		holder.description.setText(item.description);
		// description must be non-null; an empty one collapses the view with GONE.
		holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
		int icon = 0;
		// Only the current row gets an icon. Preparing shows the play icon as Playing does, and
		// any other state shows none.
		if (playlist.isCurrentIndex(position)) {
			switch (playlist.state) {
				case Playing:
				case Preparing:
					icon = R.drawable.ic_play;
					break;
				case Paused:
					icon = R.drawable.ic_pause;
					break;
				default:
					break;
			}
		}
		if (icon != 0) {
			holder.stateIcon.setImageResource(icon);
			holder.stateIcon.setVisibility(View.VISIBLE);
		}
		else {
			// The image is cleared and made INVISIBLE rather than GONE, so recycled rows drop old
			// icons but keep their width.
			holder.stateIcon.setImageDrawable(null);
			holder.stateIcon.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Groups 11 to 13 for a remote, non-live item not yet in the cache, 19 for a cached one, 14
	 * for every item and 16 to 18 for the current one.
	 */
	void addCommonContextItems(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		// Cache entries appear only for downloadable items that are not live streams.
		if (item.isDownloadable() && !item.type.isLiveStream()) {
			if (isCached(item)) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete);
			}
			else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
		}
		menu.add(14, position, 0, R.string.audio_context_menu_play_now);
		// Player entries appear only on the current row; in every entry the item id is the row
		// position, for onContextItemSelected.
		if (playlist.isCurrentIndex(position)) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
		}
	}

	/** A remote track whose download is in the cache: its menu offers delete. */
	private static boolean isCached(AudioItem item) {
		// Both checks must hold: an item that is not downloadable never counts as cached, whatever
		// getCachedPath returns.
		return item.isDownloadable() && AudioService.getCachedPath(item.uri) != null;
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView stateIcon;

		RowHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
			stateIcon = (ImageView) itemView.findViewById(R.id.row_state_icon);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition() can be RecyclerView.NO_POSITION (-1) during a layout change;
			// the listener receives that value as it is.
			clicks.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// The screen's entries are added first, so they come before the common ones in the
			// menu.
			menus.onCreateItemContextMenu(menu, position);
			addCommonContextItems(menu, position);
		}
	}
}
