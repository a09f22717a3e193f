/*
 * Drives AudioCacheService through AndroidHost, which binds the service, runs the services it
 * starts and serves remote.wav from the local server on port 8790. Each test first names a cache
 * file with useFile. It then starts downloads or deletes and waits on the recorded broadcasts, the
 * download notification, or the map files read back with AudioCacheLoader. Some tests shut the
 * host down partway through, to check work that finishes after the service is destroyed. tearDown
 * then shuts it down again, and this time it has no controllers left to destroy.
 */
package com.mivorio.dev341420.app698346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The download cache as the screens use it: bound, and by its DOWNLOAD and DELETE intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.mivorio.dev341420.app698346.";
	private static final String URL = "http://127.0.0.1:8790/remote.wav";
	/**
	 * JUnit builds a new instance per test, so each test gets fresh controllers and a cache
	 * registry reset to empty.
	 */
	private final AndroidHost host = new AndroidHost();
	private final AudioCacheService cache = host.cache;
	/**
	 * Collects all six cache broadcasts, so tests can check their order or look up the first one
	 * of an action.
	 */
	private final TestSupport.Recorder broadcasts = new TestSupport.Recorder(host.app, P + "AudioCache.broadcast.STATUS_CHANGE",
		P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.DELETED",
		P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED");

	@After
	public void tearDown() {
		host.shutdown();
	}

	/**
	 * setCurrentFile may start work of its own; running started services, pausing, and then a wait
	 * that holds at once gives that work a turn before the test goes on.
	 */
	private void useFile(String file) throws Exception {
		cache.setCurrentFile(file);
		host.runStartedServices();
		Thread.sleep(100);
		host.waitFor(() -> true);
	}

	private void startDownload() {
		host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
			.putExtra(P + "extra.FROM_URI", URL));
	}

	@Test
	public void aDownloadGoesFromQueuedToDownloadedWithProgressAndTheMapIsSaved() throws Exception {
		useFile("audio_cache.dat");
		startDownload();
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for the download notification first, then for the SAVED broadcast of the map.
		host.waitFor(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null);
		host.waitFor(() -> broadcasts.first(P + "AudioCache.broadcast.SAVED") != null);
		StringBuilder states = new StringBuilder();
		for (Intent intent : broadcasts.received) {
			if (intent.getAction().endsWith("STATUS_CHANGE")) {
				states.append(intent.getStringExtra(P + "extra.STATUS")).append(' ');
			}
		}
		// Exactly three status changes, in this order; the trailing space comes from the append.
		assertEquals("QUEUED DOWNLOADING DOWNLOADED ", states.toString());
		// The cached copy must be complete, at the expected byte count for remote.wav.
		assertEquals(16044, new File(cache.getCachePath(URL)).length());
		assertTrue(AudioCacheLoader.read(host.app, "audio_cache.dat").isCached(URL));

		// A second download of a cached url is answered with ALREADY_IN_CACHE carrying the cached
		// path, and leaves no notification.
		cache.download(URL);
		host.waitFor(() -> broadcasts.first(P + "AudioCache.broadcast.ALREADY_IN_CACHE") != null);
		assertEquals(cache.getCachePath(URL), broadcasts.first(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
	}

	/** Reads the saved map once; a file the saver is still writing means "not yet". */
	private boolean savedWith(boolean cached) {
		try {
			AudioCacheMap map = AudioCacheLoader.read(host.app, "audio_cache.dat");
			return map != null && map.isCached(URL) == cached;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	@Test
	public void aChangeMadeWhileTheMapIsBeingSavedIsSavedLater() throws Exception {
		useFile("audio_cache.dat");
		startDownload();
		// Waits for the download to be under way, so the save asked for when it ends is the one
		// being raced.
		host.waitFor(() -> cache.getCacheItem(URL).state == CacheItem.CacheState.DOWNLOADING);
		// The download ends and its save is asked for; the save runs, and before its reply the
		// file goes away.
		TestSupport.waitFor(() -> cache.isInCache(URL));
		host.runStartedServices();
		// Polls for up to ten seconds until the save has reached disk, and only then removes the
		// file.
		long end = System.currentTimeMillis() + 10000;
		do {
			Thread.sleep(20);
		} while (!savedWith(true) && System.currentTimeMillis() < end);
		new File(cache.getCachePath(URL)).delete();
		// The file is already gone, yet deleteCache must still report success.
		assertTrue(cache.deleteCache(URL));
		host.waitFor(() -> broadcasts.first(P + "AudioCache.broadcast.SAVED") != null);
		// Even after shutdown the later change must reach the file; savedWith(false) holds once
		// the url is no longer cached there.
		host.shutdown();
		host.waitFor(() -> savedWith(false));
	}

	@Test
	public void aPendingDownloadIsNotStartedTwiceAndNoneStartsWhenNotAllowed() throws Exception {
		useFile("audio_cache.dat");
		assertTrue(cache.download(URL));
		// Both calls report success, but the second finds the first still pending.
		assertTrue(cache.download(URL));
		int downloads = 0;
		// Drains the queue of started services without running them, counting FileDownloader
		// starts; exactly one is expected.
		for (Intent intent = shadowOf(host.app).getNextStartedService(); intent != null; intent = shadowOf(host.app).getNextStartedService()) {
			downloads += FileDownloader.class.getName().equals(intent.getComponent().getClassName()) ? 1 : 0;
		}
		assertEquals(1, downloads);

		// With connections not allowed, download returns false; finally restores the static flag
		// for the tests that follow.
		ConnectionPrefs.allowed = false;
		try {
			assertFalse(cache.download("http://127.0.0.1:8790/episode1.wav"));
		} finally {
			ConnectionPrefs.allowed = true;
		}
	}

	@Test
	public void deletingACachedFileByIntentMakesItNotDownloadedEvenIfTheServiceEnds() throws Exception {
		useFile("audio_cache.dat");
		startDownload();
		host.waitFor(() -> cache.isInCache(URL));
		File file = new File(cache.getCachePath(URL));
		host.app.startService(new Intent(P + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class)
			.putExtra(P + "extra.FROM_URI", URL));
		host.waitFor(() -> broadcasts.first(P + "AudioCache.broadcast.DELETED") != null);
		assertFalse(file.exists());
		// Deleting by intent also clears the entry's pinned flag.
		assertFalse(cache.getCacheItem(URL).pinned);

		// A delete that finishes after the service has ended is still reported.
		broadcasts.received.clear();
		cache.download(URL);
		host.waitFor(() -> file.exists() && cache.isInCache(URL));
		assertTrue(cache.deleteCache(URL));
		host.shutdown();
		host.waitFor(() -> broadcasts.first(P + "AudioCache.broadcast.DELETED") != null);
		assertFalse(file.exists());
	}

	@Test
	public void theMapOutlivesTheServiceAndAnOldScreenFileIsMergedOnce() throws Exception {
		// The old per-screen map says episode2.wav is downloaded; it is written under the name
		// that loadAndMerge reads.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setPath("http://127.0.0.1:8790/episode2.wav", "/old/episode2.wav");
		old.setDownloaded("http://127.0.0.1:8790/episode2.wav", true);
		AudioCacheSaver.write(host.app, "Audio219761_cache.dat", old);
		useFile("audio_cache.dat");
		startDownload();
		host.waitFor(() -> broadcasts.first(P + "AudioCache.broadcast.SAVED") != null);
		cache.loadAndMerge("Audio219761_cache.dat");
		host.waitFor(() -> broadcasts.first(P + "AudioCache.broadcast.LOADED") != null && cache.isInCache("http://127.0.0.1:8790/episode2.wav"));
		assertTrue(cache.isInCache(URL));
		// After merging, the old file is removed, so a second merge finds nothing and sends no
		// LOADED.
		host.waitFor(() -> !host.app.getFileStreamPath("Audio219761_cache.dat").exists());
		broadcasts.received.clear();
		cache.loadAndMerge("Audio219761_cache.dat");
		host.runStartedServices();
		assertEquals(null, broadcasts.first(P + "AudioCache.broadcast.LOADED"));

		// The service saves the merged map when it ends; a new process reads it back from its file.
		host.shutdown();
		host.waitFor(() -> {
			try {
				return AudioCacheLoader.read(host.app, "audio_cache.dat").isCached("http://127.0.0.1:8790/episode2.wav");
			} catch (java.io.IOException e) {
				return false;
			}
		});
		// A second host resets the registry, so its map can only come from audio_cache.dat on
		// disk.
		AndroidHost next = new AndroidHost();
		next.cache.setCurrentFile("audio_cache.dat");
		next.waitFor(() -> next.cache.isInCache(URL) && next.cache.isInCache("http://127.0.0.1:8790/episode2.wav"));
		next.shutdown();
	}

	@Test
	public void aDownloadFinishedForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
		// The download starts while first.dat is current and the current file then switches; the
		// finished download must still be recorded in first.dat, with its path.
		useFile("first.dat");
		cache.download(URL);
		host.runStartedServices();
		useFile("second.dat");
		host.waitFor(() -> broadcasts.first(P + "AudioCache.broadcast.DOWNLOADED") != null);
		host.waitFor(() -> {
			try {
				return AudioCacheLoader.read(host.app, "first.dat").isCached(URL);
			} catch (java.io.IOException e) {
				return false;
			}
		});
		assertNotNull(AudioCacheLoader.read(host.app, "first.dat").getPath(URL));
	}
}
