package com.mivorio.dev341420.app698346;

/** Tags of an audio file; any may be null. */
class TrackMetadata {
	String artist, album, year;
}
