package com.mivorio.dev341420.app698346;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** A lookup of a track's details off the main thread; the screens cancel it with the wait dialog. */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

	/** The artist, album and year tags of the retriever's source; null when it has none. */
	static TrackMetadata readTags(MediaMetadataRetriever retriever) {
		TrackMetadata metadata = new TrackMetadata();
		metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return metadata.artist == null && metadata.album == null && metadata.year == null ? null : metadata;
	}
}
