package com.mivorio.dev341420.app698346;

/** The app's download rules; they need no Context, the app holds them itself. */
final class ConnectionPrefs {
	/** Downloads and deletions may run now. */
	static volatile boolean allowed = true;
	/** Downloaded files are kept in the cache. */
	static volatile boolean cacheEnabled = true;
	/** Queued tracks start downloading by themselves. */
	static volatile boolean autoDownloadEnabled = true;

	private ConnectionPrefs() {
	}

	static boolean isAllowed() {
		return allowed;
	}

	static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	static boolean isAutoDownloadEnabled() {
		return cacheEnabled && autoDownloadEnabled;
	}
}
