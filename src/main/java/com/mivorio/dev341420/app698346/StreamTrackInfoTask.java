package com.mivorio.dev341420.app698346;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file that is not a live stream. */
class StreamTrackInfoTask extends TrackInfoTask.TagReader<String> {

	StreamTrackInfoTask(MetadataListener listener) {
		super(listener);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, String url) {
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
