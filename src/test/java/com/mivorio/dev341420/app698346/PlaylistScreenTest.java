/*
 * Shared tests for playlist screens: a concrete subclass supplies the activity class and the
 * complete row count, and every test here runs against that screen. open builds the activity with
 * Robolectric, waits on the host until the adapter holds rowCount rows, and lays the RecyclerView
 * out so that row views exist. Tests drive the screen through clicks, options items and
 * context-menu items, then wait on the host's audio service and cache or on recorded broadcasts.
 * tearDown destroys the activity, shuts the host down and calls Playlist.refresh so static
 * playlist state does not carry into the next test.
 */
package com.mivorio.dev341420.app698346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.time.Duration;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What a playlist screen does, run through each screen's own code as Robolectric starts it;
 * a subclass names the screen and what its arrays hold.
 */
public abstract class PlaylistScreenTest<A extends MivorioActivity> {
	/**
	 * The host owns the audio service and the cache that the tests inspect.
	 */
	final AndroidHost host = new AndroidHost();
	/**
	 * Stays null until open runs, which is why tearDown checks it.
	 */
	ActivityController<A> controller;
	A screen;

	abstract Class<A> screenClass();

	/** Rows once the list is complete: feeds are expanded into their episodes. */
	abstract int rowCount();

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		host.shutdown();
		Playlist.refresh();
	}

	RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	A open() throws Exception {
		return open(null);
	}

	A open(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(screenClass(), intent).setup();
		screen = controller.get();
		// Waiting for the exact row count means a screen whose list holds a feed has finished
		// expanding it before any test goes on.
		host.waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == rowCount());
		// Without a measure and layout pass the RecyclerView has no child views, so getChildAt in
		// play and in the status checks would return null; the 3000-pixel height leaves room for
		// all the rows.
		list().measure(0, 0);
		list().layout(0, 0, 1000, 3000);
		return screen;
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	void click(int id) {
		screen.findViewById(id).performClick();
	}

	boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void menu(int id) {
		// A bare RoboMenuItem carrying only the id goes straight to the handler, without the menu
		// being inflated or shown.
		screen.onOptionsItemSelected(new RoboMenuItem(id));
	}

	/** A row's context menu action: the group picks the action, the item id is the row. */
	void rowAction(int group, int row) {
		// For example rowAction(12, 2) builds an item with id 2 in group 12, which the screen
		// reads as "group 12 action on row 2".
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	AudioItem row(int position) {
		return (AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(position);
	}

	/** Taps a row and waits until the service plays it. */
	void play(int position) throws Exception {
		// Child index equals adapter position here because the layout in open starts at the top
		// and keeps every row attached.
		list().getChildAt(position).performClick();
		// Both conditions are needed: the service may report playing before the title view shows
		// the tapped row.
		host.waitFor(() -> host.audio.isPlaying() && row(position).title.equals(text(R.id.track_title)));
	}

	@Test
	public void tappingARowPlaysItWithTitleTimesAndSeekBar() throws Exception {
		open();
		play(1);
		assertEquals(row(1).title, host.audio.getNowPlayingText());
		// The row's track lasts 3 seconds: the total reads "0:03" in m:ss form, and the seek bar's
		// maximum is 3000 ms.
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		// Tapping the foreground notification must open this same screen class.
		android.app.PendingIntent tap = shadowOf(host.audio).getLastForegroundNotification().contentIntent;
		assertEquals(screenClass().getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pauseAndPlayButtonsPauseAndResume() throws Exception {
		open();
		play(0);
		click(R.id.pause);
		host.waitFor(() -> host.audio.isPaused() && shown(R.id.play));
		click(R.id.play);
		host.waitFor(() -> host.audio.isPlaying() && shown(R.id.pause));
		assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
	}

	@Test
	public void nextAndPreviousMoveThroughTheList() throws Exception {
		open();
		play(0);
		click(R.id.next);
		host.waitFor(() -> host.audio.isPlaying() && row(1).title.equals(text(R.id.track_title)));
		click(R.id.prev);
		host.waitFor(() -> host.audio.isPlaying() && row(0).title.equals(text(R.id.track_title)));
	}

	@Test
	public void stopFromTheMenuStopsPlayback() throws Exception {
		open();
		play(0);
		menu(R.id.stop);
		host.waitFor(() -> host.audio.isStopped() && shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void seekingMovesThePlayer() throws Exception {
		open();
		play(0);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		assertEquals("0:02", text(R.id.time_current));
		host.waitFor(() -> host.audio.getCurrentPosition() >= 2000);
	}

	String name() {
		return screenClass().getSimpleName();
	}

	/** The list has a feed entry, so the screen loads and expands it through its manager. */
	boolean expandable() {
		// Six rows identify a screen whose list holds a feed, which decides whether the refresh
		// test expects a refresh item.
		return rowCount() == 6;
	}

	Menu optionsMenu() {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	boolean checked(int id) {
		// onPrepareOptionsMenu runs first so the checked states match the current modes before
		// they are read.
		screen.onPrepareOptionsMenu(optionsMenu());
		return optionsMenu().findItem(id).isChecked();
	}

	void restart() throws Exception {
		controller.pause().stop().destroy();
		open();
	}

	/** A rotation: the screen is built again from its saved state, with the same intent. */
	void recreate() throws Exception {
		// recreate keeps the original intent, so an extra such as AutoPlayTrack is seen again by
		// the new activity.
		controller.recreate();
		screen = controller.get();
		host.waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == rowCount());
	}

	@Test
	public void aLaunchTrackPlaysOnceAndARotationDoesNotStartItAgain() throws Exception {
		// AutoPlayTrack asks the screen to play row 1 as soon as it opens.
		open(new Intent(host.app, screenClass()).putExtra("AutoPlayTrack", 1));
		host.waitFor(() -> host.audio.isPlaying() && host.audio.getPlaylist().getCurrentIndex() == 1);
		// The seek to 1500 ms before the rotation lets the test tell a continuing track from a
		// restarted one: a restart would drop the position below 1500.
		host.audio.seekTo(1500);
		host.waitFor(() -> host.audio.getCurrentPosition() >= 1500);
		recreate();
		host.waitFor(() -> row(1).title.equals(text(R.id.track_title)));
		assertTrue(host.audio.isPlaying());
		assertTrue(host.audio.getCurrentPosition() >= 1500);
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAfterARestart() throws Exception {
		open();
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// The toasts above show that each button click has taken effect before the screen is torn
		// down.
		controller.pause().stop().destroy();
		// Nothing was played, so Android ends the unbound player: the next one has no list.
		host.audio.setPlaylist(null);
		open();
		assertTrue(checked(R.id.shuffle_mode_on));
		assertTrue(checked(R.id.repeat_mode_single));
		// A shuffle that always swaps with the first place: the list comes in shuffling, so Next
		// after the first track cannot play the second.
		Playlist.random = new java.util.Random() {
			@Override
			public int nextInt(int bound) {
				return 0;
			}
		};
		play(0);
		click(R.id.next);
		host.waitFor(() -> host.audio.isPlaying() && host.audio.getPlaylist().getCurrentIndex() != 0);
		assertEquals(2, host.audio.getPlaylist().getCurrentIndex());
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_all);
		// Menu choices reach the service at once, not only when the screen restarts.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		restart();
		assertTrue(checked(R.id.shuffle_mode_off));
		assertTrue(checked(R.id.repeat_mode_all));
	}

	String sharedText() {
		// getNextStartedActivity removes the intent it returns, so a second call yields the share
		// after it.
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void sharingFromTheMenuAndFromARow() throws Exception {
		open();
		play(0);
		menu(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, row(0).title), sharedText());
		// Group 4 shares row 2: unlike the menu share, its text ends with the row's URL.
		rowAction(4, 2);
		String text = sharedText();
		assertTrue(text, text.startsWith(screen.getString(R.string.listening_to, row(2).title)));
		assertTrue(text, text.endsWith(row(2).url));
	}

	@Test
	public void refreshExpandsTheFeedWhichIsSavedAndLoadedBackOnTheNextStart() throws Exception {
		open();
		MenuItem refresh = optionsMenu().findItem(R.id.refresh);
		if (!expandable()) {
			assertEquals(null, refresh);
			return;
		}
		// The saved file is deleted so that its reappearance proves the refresh saved the list;
		// the refresh item's action view stays expanded while the work runs and collapses when it
		// ends.
		File saved = screen.getFileStreamPath(name() + "_playlist.json");
		saved.delete();
		screen.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.waitFor(() -> saved.exists() && !refresh.isActionViewExpanded());
		assertEquals(rowCount(), list().getAdapter().getItemCount());
		// The screen saves its list when it stops; marked in the file, an episode then shows that
		// the next start loads the saved list.
		android.content.SharedPreferences status = screen.getSharedPreferences("com.mivorio.dev341420.app698346." + name() + ".PlaylistManager", 0);
		// STATUS is removed so the wait below can only pass on a fresh SAVED written when the
		// screen stops.
		status.edit().remove("STATUS").commit();
		controller.pause().stop().destroy();
		host.waitFor(() -> "SAVED".equals(status.getString("STATUS", null)));
		String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
		// Only the file says "Saved Episode", so seeing it on row 4 proves the next start loaded
		// the saved list instead of expanding the feed again.
		java.nio.file.Files.write(saved.toPath(), json.replace("Episode One", "Saved Episode").getBytes("UTF-8"));
		open();
		assertEquals("Saved Episode", row(4).title);
	}

	@Test
	public void rowPlaybackActionsPlayPauseRestartAndStop() throws Exception {
		open();
		// Groups used on row 0: 14 starts it playing, 16 pauses, 18 returns the position to 0, and
		// 17 stops.
		rowAction(14, 0);
		host.waitFor(() -> host.audio.isPlaying());
		assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
		rowAction(16, 0);
		host.waitFor(() -> host.audio.isPaused());
		// Seeking while paused makes the move back to 0 by the next action visible.
		host.audio.seekTo(1500);
		rowAction(18, 0);
		host.waitFor(() -> host.audio.getCurrentPosition() == 0);
		rowAction(17, 0);
		host.waitFor(() -> host.audio.isStopped());
	}

	@Test
	public void rowCacheActionsDownloadDeleteAndDownloadAndPlay() throws Exception {
		open();
		String url = row(2).url;
		// Group 12 downloads row 2 into the cache, and the item counts as pinned once the download
		// is done.
		rowAction(12, 2);
		host.waitFor(() -> host.cache.getCacheItem(url).pinned);
		File file = new File(host.cache.getCachePath(url));
		assertTrue(file.exists());
		// The row's status text is read from the laid-out row view, the one the user sees.
		assertEquals("DOWNLOADED", ((android.widget.TextView) list().getChildAt(2).findViewById(R.id.status)).getText().toString());
		// On the next start the cache sync finds the file by the item's file name and keeps it.
		restart();
		// The pause gives the cache sync started by the restart time to run before the pin is
		// checked again.
		Thread.sleep(200);
		host.waitFor(() -> true);
		assertTrue(host.cache.getCacheItem(url).pinned);
		// Group 19 removes the download: the item is unpinned and its file deleted.
		rowAction(19, 2);
		host.waitFor(() -> !host.cache.getCacheItem(url).pinned && !file.exists());

		// Group 11 downloads and plays, so playback uses the file now on disk and does not stream.
		rowAction(11, 2);
		host.waitFor(() -> host.audio.isPlaying() && host.audio.getPlaylist().getCurrentIndex() == 2);
		assertTrue(file.exists());
		assertFalse(host.audio.isStreaming());
	}

	@Test
	public void cancellingADownloadLeavesNothingDownloaded() throws Exception {
		open();
		String url = row(2).url;
		rowAction(12, 2);
		// Waiting for DOWNLOADING ensures the cancel (group 13) hits an active download.
		host.waitFor(() -> host.cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);
		rowAction(13, 2);
		host.waitFor(() -> host.cache.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
		// Checking again after 600 ms shows nothing arriving later turned the cancelled item back
		// into a finished or pinned one.
		Thread.sleep(600);
		host.waitFor(() -> true);
		assertEquals(CacheItem.CacheState.CANCELLED, host.cache.getCacheItem(url).state);
		assertFalse(host.cache.getCacheItem(url).pinned);
		assertFalse(new File(host.cache.getCachePath(url)).exists());
	}

	/** The track info dialog once it shows the row's track. */
	Dialog infoDialog(int position) throws Exception {
		// A one-element array lets the lambda hand back the dialog it found.
		Dialog[] found = new Dialog[1];
		host.waitFor(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				// The title is matched by prefix because a live stream's title line carries more
				// text after the row title.
				if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
					&& text(dialog, R.id.title_text).startsWith(row(position).title)) {
					found[0] = dialog;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	static String text(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		// Returns null for a hidden view, so tests assert null for fields the dialog does not
		// show.
		return view.getVisibility() == View.VISIBLE ? ((android.widget.TextView) view).getText().toString() : null;
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
		// Two connections to the local /live endpoint are opened before the screen and kept open
		// while the dialog is read, then closed in finally.
		java.net.HttpURLConnection[] listeners = new java.net.HttpURLConnection[2];
		for (int i = 0; i < listeners.length; i++) {
			listeners[i] = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8790/live").openConnection();
			listeners[i].getInputStream();
		}
		try {
			open();
			// Group 6 asks for track info on row 3, the live stream.
			rowAction(6, 3);
			Dialog dialog = infoDialog(3);
			assertTrue(text(dialog, R.id.title_text).endsWith("Remote Tone"));
			String status = text(dialog, R.id.shoutcast_text);
			assertTrue(status, status.contains(screen.getString(R.string.metadata_status_online)));
			assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 2, 2)));
			assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 64)));
		} finally {
			for (java.net.HttpURLConnection listener : listeners) {
				listener.disconnect();
			}
		}
	}

	@Test
	public void aStreamWithoutStatusPageShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
		java.util.concurrent.atomic.AtomicInteger asked = new java.util.concurrent.atomic.AtomicInteger();
		// The server answers 404 with no body to every path and counts the requests it gets.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			open();
			// The row's URL is pointed at this server after the list loads, so the lookup asks it
			// for the status.
			row(3).url = TestSupport.url(server, "/live");
			rowAction(6, 3);
			Dialog dialog = infoDialog(3);
			assertEquals(row(3).title, text(dialog, R.id.title_text));
			assertEquals(row(3).description, text(dialog, R.id.description_text));
			assertEquals(null, text(dialog, R.id.shoutcast_text));
			// Dialog id 3 is the wait dialog; it must be gone once the info shows.
			assertEquals(null, shadowOf(screen).getDialogById(3));
			dialog.dismiss();
			// Asking again for the same row shows the dialog without another request, so the
			// counter stays at 1.
			rowAction(6, 3);
			assertTrue(infoDialog(3).isShowing());
			assertEquals(1, asked.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void trackInfoOfAnAssetAndARemoteFileShowsTheirTags() throws Exception {
		// Every file-descriptor data source is mapped to the key "asset", so metadata registered
		// under that key answers for asset rows.
		org.robolectric.shadows.util.DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(org.robolectric.shadows.util.DataSource.toDataSource("asset"),
			android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(org.robolectric.shadows.util.DataSource.toDataSource("asset"),
			android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		open();
		// Metadata for the remote row is keyed by its URL with an empty headers map, and is
		// registered after open because the URL comes from the loaded row.
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(org.robolectric.shadows.util.DataSource.toDataSource(row(2).url, new java.util.HashMap<>()), android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		rowAction(6, 0);
		Dialog dialog = infoDialog(0);
		assertEquals("Bell Ringers", text(dialog, R.id.artist_text));
		assertEquals("1999", text(dialog, R.id.year_text));
		// The asset has no album registered, so that field is hidden and reads as null.
		assertEquals(null, text(dialog, R.id.album_text));
		restart();
		rowAction(6, 2);
		dialog = infoDialog(2);
		assertEquals("Tones", text(dialog, R.id.album_text));
		assertEquals(row(2).description, text(dialog, R.id.description_text));
	}

	@Test
	public void theWaitForAnAssetsTagsSurvivesARotationWhileTheListLoads() throws Exception {
		open();
		java.util.List<Runnable> held = new java.util.ArrayList<>();
		// AsyncTask work is collected in held instead of running, so the tag lookup is still
		// pending when the screen is rebuilt.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
		rowAction(6, 0);
		controller.recreate();
		screen = controller.get();
		// Android shows the saved wait dialog again at once; the test host leaves that out.
		screen.showDialog(3);
		// The list is copied first because running a task may add more runnables to held.
		new java.util.ArrayList<>(held).forEach(Runnable::run);
		host.waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == rowCount());
		assertTrue(infoDialog(0).isShowing());
	}

	@Test
	public void aLookupWithNothingToLookUpClosesTheWaitWithAToast() throws Exception {
		open();
		// Opening the wait dialog with no lookup pending makes the screen close it and show the
		// unable-to-get-track-info toast.
		screen.showDialog(3);
		host.waitFor(() -> shadowOf(screen).getDialogById(3) == null);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellingTheWaitCancelsTheLookup() throws Exception {
		// The server holds each request for 800 ms before answering.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				Thread.sleep(800);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			TestSupport.reply(exchange, "text/html", "<html><body>1,1,1,32,1,64,Late</body></html>".getBytes("UTF-8"));
		});
		server.start();
		try {
			open();
			row(3).url = TestSupport.url(server, "/live");
			rowAction(6, 3);
			Dialog wait = ShadowDialog.getLatestDialog();
			assertTrue(wait.isShowing());
			// Cancelling the wait, then sleeping 1200 ms (past the 800 ms delay), shows that the
			// late answer opens no new dialog and does not reopen the cancelled one.
			wait.cancel();
			Thread.sleep(1200);
			host.waitFor(() -> true);
			assertEquals(wait, ShadowDialog.getLatestDialog());
			assertFalse(wait.isShowing());
		} finally {
			server.stop(0);
		}
	}

	static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * Broadcast actions the ringtone service sends after a sound is set or when it fails.
	 */
	static final String RINGTONE_SET = "com.mivorio.dev341420.app698346.SetRingtoneService.RINGTONE_SET";
	static final String RINGTONE_ERROR = "com.mivorio.dev341420.app698346.SetRingtoneService.ERROR";

	/** Whether the user lets the app change system settings. */
	void canWriteSettings(boolean allowed) {
		android.app.AppOpsManager appOps = (android.app.AppOpsManager) host.app.getSystemService(android.content.Context.APP_OPS_SERVICE);
		// MODE_ERRORED denies the write-settings app op, and MODE_ALLOWED grants it.
		shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
			host.app.getPackageName(), allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
	}

	/** A user who has allowed the app to change system settings and to use storage. */
	void allowRingtones() {
		canWriteSettings(true);
		shadowOf(host.app).grantPermissions(STORAGE);
	}

	android.net.Uri defaultSound(int type) {
		return android.media.RingtoneManager.getActualDefaultRingtoneUri(screen, type);
	}

	File soundFile(String directory, AudioItem item) {
		// The copy keeps the last path part of the item's URL and goes into the public directory
		// for that kind of sound.
		return new File(android.os.Environment.getExternalStoragePublicDirectory(directory), new File(item.url).getName());
	}

	@Test
	public void anAssetBecomesRingtoneNotificationSoundAndAlarm() throws Exception {
		allowRingtones();
		open();
		TestSupport.Recorder set = new TestSupport.Recorder(screen, RINGTONE_SET);
		// Groups 1, 2 and 3 set a row as ringtone, notification sound and alarm; each success adds
		// one RINGTONE_SET broadcast.
		rowAction(1, 0);
		host.waitFor(() -> set.received.size() == 1);
		assertNotNull(defaultSound(android.media.RingtoneManager.TYPE_RINGTONE));
		assertTrue(soundFile(android.os.Environment.DIRECTORY_RINGTONES, row(0)).length() > 0);
		rowAction(2, 1);
		host.waitFor(() -> set.received.size() == 2);
		assertNotNull(defaultSound(android.media.RingtoneManager.TYPE_NOTIFICATION));
		assertTrue(soundFile(android.os.Environment.DIRECTORY_NOTIFICATIONS, row(1)).exists());
		rowAction(3, 0);
		host.waitFor(() -> set.received.size() == 3);
		assertNotNull(defaultSound(android.media.RingtoneManager.TYPE_ALARM));
		assertTrue(soundFile(android.os.Environment.DIRECTORY_ALARMS, row(0)).exists());
	}

	@Test
	public void aRemoteFileIsFetchedAndACachedOneCopiedForASound() throws Exception {
		allowRingtones();
		open();
		TestSupport.Recorder set = new TestSupport.Recorder(screen, RINGTONE_SET);
		rowAction(2, 2);
		host.waitFor(() -> set.received.size() == 1);
		assertEquals(16044, soundFile(android.os.Environment.DIRECTORY_NOTIFICATIONS, row(2)).length());
		// After the remote file is fetched for the notification, it is pinned in the cache and its
		// cached file overwritten with 3 bytes; the alarm copy then being 3 bytes long proves the
		// cached file is copied instead of fetched again.
		rowAction(12, 2);
		host.waitFor(() -> host.cache.getCacheItem(row(2).url).pinned);
		java.nio.file.Files.write(new File(host.cache.getCachePath(row(2).url)).toPath(), new byte[]{1, 2, 3});
		rowAction(3, 2);
		host.waitFor(() -> set.received.size() == 2);
		assertEquals(3, soundFile(android.os.Environment.DIRECTORY_ALARMS, row(2)).length());
	}

	@Test
	public void soundsAreRefusedForLiveStreamsWithoutStorageOrPhoneAndAFailedCopyIsAnError() throws Exception {
		allowRingtones();
		open();
		// Three refusals, each reported by toast: a live stream cannot become a ringtone,
		// unmounted storage blocks an alarm, and a phone type of NONE blocks a ringtone.
		rowAction(1, 3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
		rowAction(3, 0);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		shadowOf((android.telephony.TelephonyManager) screen.getSystemService(android.content.Context.TELEPHONY_SERVICE))
			.setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
		rowAction(1, 0);
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

		TestSupport.Recorder error = new TestSupport.Recorder(screen, RINGTONE_ERROR);
		// A URL that resolves to no file makes the copy fail, which is reported by an ERROR
		// broadcast and not by a toast.
		row(1).url = "missing.wav";
		rowAction(2, 1);
		host.waitFor(() -> error.received.size() == 1);
	}

	void press(int button) {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withoutTheSettingsGrantTheSettingsScreenOpensAndTheSoundIsSetOnReturn() throws Exception {
		canWriteSettings(false);
		shadowOf(host.app).grantPermissions(STORAGE);
		open();
		TestSupport.Recorder set = new TestSupport.Recorder(screen, RINGTONE_SET);
		// Without the settings grant, setting a sound first shows a dialog; its positive button
		// starts the manage-write-settings screen for a result.
		rowAction(2, 0);
		press(android.content.DialogInterface.BUTTON_POSITIVE);
		org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(50, settings.requestCode);
		canWriteSettings(true);
		// The grant is given before the result is delivered, so the screen's retry on return finds
		// it allowed and sets the notification sound.
		shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
		host.waitFor(() -> set.received.size() == 1);
		assertNotNull(defaultSound(android.media.RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void deniedStoragePermissionSetsNothingAndTheRationaleButtonsDoWhatTheySay() throws Exception {
		canWriteSettings(true);
		open();
		rowAction(3, 0);
		assertEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		int requestCode = shadowOf(screen).getLastRequestedPermission().requestCode;
		// The denial is delivered directly, and any services started are then run, so a null alarm
		// shows nothing was set.
		screen.onRequestPermissionsResult(requestCode, new String[]{STORAGE}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
		host.runStartedServices();
		assertEquals(null, defaultSound(android.media.RingtoneManager.TYPE_ALARM));

		// With a rationale due, the screen shows a dialog first: the negative button leaves the
		// last permission request unchanged, and the positive one makes a new storage request.
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		Object denied = shadowOf(screen).getLastRequestedPermission();
		rowAction(3, 0);
		press(android.content.DialogInterface.BUTTON_NEGATIVE);
		assertTrue(denied == shadowOf(screen).getLastRequestedPermission());
		rowAction(3, 0);
		press(android.content.DialogInterface.BUTTON_POSITIVE);
		assertFalse(denied == shadowOf(screen).getLastRequestedPermission());
		assertEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void opensWithItsRowsAndControls() throws Exception {
		open();
		assertNotNull(list().getChildAt(0).findViewById(R.id.title));
		// Before anything is played, the title shows the no-track text and the total reads "0:00".
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_total));
		// Play with no track chosen starts row 0.
		click(R.id.play);
		host.waitFor(() -> host.audio.isPlaying() && row(0).title.equals(text(R.id.track_title)));
	}
}
