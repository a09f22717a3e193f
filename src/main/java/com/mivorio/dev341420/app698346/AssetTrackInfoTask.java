/*
 * Feeds a bundled asset's descriptor to a MediaMetadataRetriever so the inherited tag reader can
 * read it.
 */
package com.mivorio.dev341420.app698346;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset. */
class AssetTrackInfoTask extends TrackInfoTask.TagReader<AssetFileDescriptor> {

	AssetTrackInfoTask(MetadataListener listener) {
		super(listener);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
		try (AssetFileDescriptor fd = file) {
			// An asset may be a region of a larger file, so the offset and length pick out just
			// its bytes.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} catch (IOException e) {
			// An IOException, including one thrown on close, becomes unchecked.
			throw new IllegalStateException(e);
		}
	}
}
