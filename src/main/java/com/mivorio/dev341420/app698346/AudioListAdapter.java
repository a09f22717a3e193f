/*
 * Binds a Playlist to RecyclerView rows and turns taps and long presses into calls on the screen's
 * listeners. Each bind reads the row's track, the playlist's current index and its playbackState,
 * which AudioService keeps up to date, and the track's entry in the current download cache map. On
 * a long press the screen's ContextMenuListener adds its own items first, then addActions appends
 * the actions that fit. Each of those uses its action constant as group id and the row position as
 * item id. setPlaylist replaces the data and redraws every row.
 */
package com.mivorio.dev341420.app698346;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and what the track is doing (playing, paused, its download state).
 * A tap plays the row; a long press opens its context menu, which the screen fills and to which
 * the cache and playback actions that fit the row are added.
 */
class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.VH> {

	interface ItemClickListener {
		void onItemClick(int position);
	}

	interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	/** Context menu groups the screens handle in onContextItemSelected. */
	static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, PLAY = 14, STREAM = 15,
		PAUSE = 16, STOP = 17, RESTART = 18, DELETE = 19;

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * May be null; getItemCount then reports 0 and getItem returns null, so the adapter can exist
	 * before its playlist is loaded.
	 */
	private Playlist playlist;

	AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public VH onCreateViewHolder(ViewGroup parent, int viewType) {
		return new VH(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(VH holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// The current track shows its playback state unless stopped; any other row shows its cache
		// state. For example, a paused current row reads Paused and a non-current row being
		// fetched reads DOWNLOADING.
		String status = current && playlist.playbackState != AudioService.PlaybackState.Stopped
			? playlist.playbackState.name() : cacheItem(item).state.name();
		// NONE, the state of a track the cache does not know, shows as a blank status.
		holder.status.setText(CacheItem.CacheState.NONE.name().equals(status) ? "" : status);
	}

	private static CacheItem cacheItem(AudioItem item) {
		AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheMap.CURRENT_FILE);
		// Without a cache map every track counts as uncached, with state NONE and not pinned.
		return cache != null ? cache.getItem(item.url) : CacheItem.empty();
	}

	/** The cache and playback actions that fit the row's track. */
	private void addActions(ContextMenu menu, int position) {
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item == null) {
			return;
		}
		CacheItem cached = cacheItem(item);
		boolean current = playlist.isCurrentIndex(position);
		// Rows other than the current one count as stopped, so they never get Stop or Restart.
		AudioService.PlaybackState state = current ? playlist.playbackState : AudioService.PlaybackState.Stopped;
		if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
			menu.add(PAUSE, position, 0, R.string.audio_context_menu_pause);
		} else if (!item.isCacheable() || cached.pinned) {
			menu.add(PLAY, position, 0, R.string.audio_context_menu_play);
		} else {
			menu.add(STREAM, position, 0, R.string.audio_context_menu_stream);
		}
		if (state != AudioService.PlaybackState.Stopped) {
			menu.add(STOP, position, 0, R.string.audio_context_menu_stop);
			menu.add(RESTART, position, 0, R.string.audio_context_menu_restart);
		}
		// Download actions only suit cacheable tracks that are not live streams: cancel while
		// queued or downloading, delete once pinned, otherwise download with or without playing.
		if (item.isCacheable() && !item.type.isLiveStream()) {
			if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
			} else if (cached.pinned) {
				menu.add(DELETE, position, 0, R.string.audio_context_menu_delete);
			} else {
				menu.add(DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(DOWNLOAD, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	class VH extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView status;

		VH(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			status = (TextView) row.findViewById(R.id.status);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			int position = getAdapterPosition();
			// getAdapterPosition is negative while the row is being removed or the data reloaded,
			// and no menu is built then.
			if (position >= 0) {
				// The screen's items go in before the track actions, so they come first in the
				// menu.
				menuListener.onCreateTrackContextMenu(menu, position);
				addActions(menu, position);
			}
		}
	}
}
