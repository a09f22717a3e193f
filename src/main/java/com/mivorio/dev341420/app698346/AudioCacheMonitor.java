package com.mivorio.dev341420.app698346;

/** Watches the download cache. */
interface AudioCacheMonitor {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
