package com.mivorio.dev341420.app698346;

/** Hears the tags of a file; null when the file has none that could be read. */
interface MetadataListener {
	void onMetadata(TrackMetadata metadata);
}
