/*
 * Handles SET_DOWNLOADED intents one at a time on the worker thread, in the foreground like
 * AudioCacheSaver. It uses the map AudioCacheService holds for the named file, or reads the file,
 * or starts an empty map when the file does not exist. It then records the key's path, downloaded
 * flag and DOWNLOADED state and writes the whole map back. A local broadcast ending in SAVED or
 * ERROR carries the key; on success it also carries the path and the autoplay extras.
 */
package com.mivorio.dev341420.app698346;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: marks the key
 * downloaded at its path in that file's map and saves the file.
 */
public class AudioCacheUpdater extends IntentService {
	static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev341420.app698346.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST = "com.mivorio.dev341420.app698346.AudioCacheUpdater.broadcast.";
	private static final String EXTRA = "com.mivorio.dev341420.app698346.extra.";
	private static final int NOTIFICATION_ID = 0x5a7f;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with any other action are dropped without a broadcast.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		Intent broadcast = new Intent();
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				try {
					// Only a missing file starts a new map; an unreadable one still fails as
					// IOException and yields ERROR.
					map = AudioCacheLoader.read(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setPath(key, path);
			map.setDownloaded(key, true);
			// setStatus also calls the map's status listener, if one is set, on this worker
			// thread.
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, fileName, map);
			broadcast.setAction(BROADCAST + "SAVED");
			broadcast.putExtra(EXTRA + "PATH", path);
			broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			// The cast selects the Parcelable overload of putExtra.
			broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		} catch (IOException e) {
			e.printStackTrace();
			broadcast.setAction(BROADCAST + "ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// KEY is added on both paths so listeners can match an ERROR to its download.
		broadcast.putExtra(EXTRA + "KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
