/*
 * Runs one set of checks against four playlist manager services.
 * ParameterizedRobolectricTestRunner builds the test once per row, passing the screen name plus
 * that manager's static playlist setter, getter and load-intent factory. The constructor derives
 * the action and broadcast prefix, the file name and the service class from the screen name, and
 * registers a recorder for the manager's five broadcasts. Tests set the manager's playlist
 * directly, send an action with send and read the first broadcast it produces. The LOAD checks
 * call save first so that the file exists.
 */
package com.mivorio.dev341420.app698346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** What each screen's playlist manager does, started with the intents the screens send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys use one prefix shared by all managers, while actions and broadcasts carry each
	 * screen's own prefix.
	 */
	private static final String EXTRA = "com.mivorio.dev341420.app698346.PlaylistManager.extra.";
	/**
	 * Every manager gets this same id, and request passes Audio219761's arrays, so a playlist
	 * loaded back is expected to have the folder Audio219761 in all four rows.
	 */
	private static final String ID = "Audio219761/playlist_698346_341420_219761";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Two managers name these methods differently (newLoadIntent, getCachedPlaylist), which is
		// why each row passes method references instead of the test calling them by name.
		return Arrays.asList(new Object[][]{
			{"Audio219761", (Consumer<Playlist>) Audio219761_PlaylistManager::setCurrentPlaylist,
				(Supplier<Playlist>) Audio219761_PlaylistManager::getCurrentPlaylist,
				(BiFunction<android.content.Context, String, Intent>) Audio219761_PlaylistManager::createLoadIntent},
			{"Audio219796", (Consumer<Playlist>) Audio219796_PlaylistManager::setCurrentPlaylist,
				(Supplier<Playlist>) Audio219796_PlaylistManager::getCurrentPlaylist,
				(BiFunction<android.content.Context, String, Intent>) Audio219796_PlaylistManager::newLoadIntent},
			{"Audio219818", (Consumer<Playlist>) Audio219818_PlaylistManager::setCurrentPlaylist,
				(Supplier<Playlist>) Audio219818_PlaylistManager::getCurrentPlaylist,
				(BiFunction<android.content.Context, String, Intent>) Audio219818_PlaylistManager::createLoadIntent},
			{"Audio219832", (Consumer<Playlist>) Audio219832_PlaylistManager::setCachedPlaylist,
				(Supplier<Playlist>) Audio219832_PlaylistManager::getCachedPlaylist,
				(BiFunction<android.content.Context, String, Intent>) Audio219832_PlaylistManager::createLoadIntent},
		});
	}

	private final String prefix;
	private final String file;
	private final Class<?> manager;
	private final Consumer<Playlist> setPlaylist;
	private final Supplier<Playlist> getPlaylist;
	private final BiFunction<android.content.Context, String, Intent> loadIntent;
	private final AndroidHost host = new AndroidHost();
	private final TestSupport.Recorder broadcasts;

	public PlaylistManagerTest(String screen, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist,
		BiFunction<android.content.Context, String, Intent> loadIntent) throws Exception {
		this.prefix = "com.mivorio.dev341420.app698346." + screen + ".PlaylistManager.";
		this.file = screen + "_playlist.json";
		this.manager = Class.forName("com.mivorio.dev341420.app698346." + screen + "_PlaylistManager");
		this.setPlaylist = setPlaylist;
		this.getPlaylist = getPlaylist;
		this.loadIntent = loadIntent;
		this.broadcasts = new TestSupport.Recorder(host.app, prefix + "broadcast.PLAYLIST_LOADED",
			prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
			prefix + "broadcast.ERROR");
	}

	@After
	public void tearDown() {
		host.shutdown();
	}

	private Playlist assetsOnly() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Morning");
		return expander.expand(new String[]{"track1.wav", "track2.wav"}, new String[]{"Bell", "Chime"},
			new String[]{"a bell", "a chime"}, new String[]{"asset", "asset"}).build();
	}

	private Intent request(String action) {
		// Every request carries all extras whether the action needs them or not: the file name, a
		// maximum age of 24*60*60*1000 = 86,400,000 ms (one day), Audio219761's arrays, and saving
		// after expanding.
		return new Intent(prefix + "action." + action, null, host.app, (Class<? extends android.app.Service>) manager)
			.putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L)
			.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio219761_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio219761_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio219761_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio219761_track_types)
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent send(String action) throws Exception {
		// received is cleared before the start so the returned broadcast belongs to this action;
		// only the first is returned, and any later ones stay in received.
		broadcasts.received.clear();
		host.app.startService(request(action));
		host.waitFor(() -> !broadcasts.received.isEmpty());
		return broadcasts.received.get(0);
	}

	private void save() throws Exception {
		setPlaylist.accept(assetsOnly());
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", send("SAVE").getAction());
	}

	@Test
	public void saveThenLoadGivesTheSamePlaylistBack() throws Exception {
		save();
		assertTrue(host.app.getFileStreamPath(file).exists());
		// Clearing the in-memory playlist means a successful LOAD can only have come from the
		// file.
		setPlaylist.accept(null);
		Intent loaded = send("LOAD");
		assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		Playlist playlist = getPlaylist.get();
		assertTrue(playlist.matches(assetsOnly()));
		assertEquals("Audio219761", playlist.folder);
	}

	@Test
	public void aPlaylistOlderThanTheMaxAgeIsStaleUnlessTheAgeIsNotChecked() throws Exception {
		save();
		File saved = host.app.getFileStreamPath(file);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		// The timestamp is moved two days back, beyond the one-day maximum age in request, so LOAD
		// reports STALE.
		json.put("timestamp", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		Intent stale = send("LOAD");
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

		broadcasts.received.clear();
		// The manager's own load intent carries none of request's extras, and it loads the same
		// two-day-old file, so this path does not apply the age limit.
		host.app.startService(loadIntent.apply(host.app, file));
		host.waitFor(() -> !broadcasts.received.isEmpty());
		assertEquals(prefix + "broadcast.PLAYLIST_LOADED", broadcasts.received.get(0).getAction());
	}

	@Test
	public void aMissingPlaylistIsNotFound() throws Exception {
		// No save runs first, so the file is absent and LOAD answers NOT_FOUND.
		Intent missing = send("LOAD");
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandingFetchesTheFeedIntoEpisodesAndSavesTheList() throws Exception {
		// A playlist with only a storage key; EXPAND has to fetch the feed, giving six rows, with
		// episode two at index 5 and a live stream at index 3.
		Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(host.app);
		empty.storageKey = ID;
		setPlaylist.accept(empty.build());
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", send("EXPAND").getAction());
		Playlist expanded = getPlaylist.get();
		assertEquals(6, expanded.size());
		assertEquals("Episode Two", expanded.getItem(5).title);
		assertEquals("The second episode", expanded.getItem(5).description);
		assertEquals("http://127.0.0.1:8790/episode2.wav", expanded.getItem(5).url);
		assertTrue(expanded.getItem(5).isCacheable());
		assertTrue(expanded.getItem(3).type.isLiveStream());
		// Because request sets SAVE_AFTER_EXPANDING, a PLAYLIST_SAVED broadcast follows the expand
		// broadcast and is waited for on its own.
		host.waitFor(() -> broadcasts.first(prefix + "broadcast.PLAYLIST_SAVED") != null);
	}

	@Test
	public void expandingWithoutACurrentPlaylistIsAnError() throws Exception {
		setPlaylist.accept(null);
		Intent error = send("EXPAND");
		assertEquals(prefix + "broadcast.ERROR", error.getAction());
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void aCancelledLoadOrExpandReportsCancelledOnce() throws Exception {
		save();
		broadcasts.received.clear();
		// CANCEL is sent before LOAD; the manager then reports the LOAD as CANCELLED_LOADING and
		// never as loaded.
		host.app.startService(new Intent(prefix + "action.CANCEL", null, host.app, manager));
		Intent cancelled = send("LOAD");
		assertEquals(prefix + "broadcast.ERROR", cancelled.getAction());
		assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
		assertNull(broadcasts.first(prefix + "broadcast.PLAYLIST_LOADED"));

		// The cancel is still set when an expand is handled: that is cancelled too, and said once.
		broadcasts.received.clear();
		// EXPAND is followed by SAVE: exactly two broadcasts, the cancelled expand first and the
		// save second, show that the cancel is reported once and does not stop the SAVE.
		host.app.startService(request("EXPAND"));
		host.app.startService(request("SAVE"));
		host.waitFor(() -> broadcasts.first(prefix + "broadcast.PLAYLIST_SAVED") != null);
		assertEquals(2, broadcasts.received.size());
		assertEquals("CANCELLED_EXPANDING", broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS"));
	}
}
