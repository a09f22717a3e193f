package com.mivorio.dev341420.app698346;

/** What the download cache knows of one track. */
class CacheItem {
	enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	CacheState state = CacheState.NONE;
	/** The file is downloaded and kept. */
	boolean pinned;
	/** Name of the cached file in the cache directory. */
	String fileName = "";
	int progress;

	static CacheItem empty() {
		return new CacheItem();
	}
}
