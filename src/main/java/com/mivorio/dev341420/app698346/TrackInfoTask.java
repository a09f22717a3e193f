package com.mivorio.dev341420.app698346;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** A lookup of a track's details off the main thread; the screens cancel it with the wait dialog. */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

	/** Reads the artist, album and year tags of a source; the listener hears null when it has none. */
	abstract static class TagReader<P> extends TrackInfoTask<P> {
		private final MetadataListener listener;

		TagReader(MetadataListener listener) {
			this.listener = listener;
		}

		abstract void setSource(MediaMetadataRetriever retriever, P source);

		@Override
		protected Object doInBackground(P... sources) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				setSource(retriever, sources[0]);
				TrackMetadata metadata = new TrackMetadata();
				metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				return metadata.artist == null && metadata.album == null && metadata.year == null ? null : metadata;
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
}
