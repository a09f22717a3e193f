package com.mivorio.dev341420.app698346;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file that is not a live stream. */
class StreamTrackInfoTask extends TrackInfoTask<String> {
	private final MetadataListener listener;

	StreamTrackInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing left to free
			}
		}
	}

	@Override
	protected void onPostExecute(Object metadata) {
		listener.onMetadata((TrackMetadata) metadata);
	}
}
