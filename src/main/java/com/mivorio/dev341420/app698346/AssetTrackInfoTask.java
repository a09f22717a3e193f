package com.mivorio.dev341420.app698346;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset. */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private final MetadataListener listener;

	AssetTrackInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				files[0].close();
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
