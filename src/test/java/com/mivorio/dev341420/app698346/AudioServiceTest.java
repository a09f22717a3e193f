/*
 * Drives the audio service through a Robolectric host. Each test gives the service a playlist
 * built from the Audio219796 resource arrays and starts it with a play intent carrying a track
 * index. It then advances the main looper so tracks complete, and checks the repeat and shuffle
 * handling, the foreground notification and the loading of a saved playlist. The host is created
 * per test instance and owns the service, and tearDown shuts it down so player state does not
 * reach the next test.
 */
package com.mivorio.dev341420.app698346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Shared prefix of the extra keys the service reads; a key is this plus a name such as
	 * TRACK_INDEX or PLAYLIST_ID.
	 */
	private static final String EXTRA = "com.mivorio.dev341420.app698346.extra.";
	private final AndroidHost host = new AndroidHost();
	/**
	 * The service under test is the host's own instance, so calls on it and intents sent through
	 * host.app reach the same player.
	 */
	private final AudioService service = host.audio;

	@After
	public void tearDown() {
		host.shutdown();
	}

	/** The four tracks of Audio219796's arrays: two assets, a remote file and a live stream. */
	private Playlist playlist(String storageKey) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
		expander.storageKey = storageKey;
		expander.ownerClassName = Audio219796.class.getName();
		return expander.fromResources(host.app, R.array.Audio219796_track_files, R.array.Audio219796_track_titles,
			R.array.Audio219796_track_descriptions, R.array.Audio219796_track_types).build();
	}

	private void play(int index) throws Exception {
		// Starting with the play action goes through the service's start-command path, as a screen
		// would, rather than a direct method call.
		host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
		// Waiting for both conditions matters: isPlaying alone could still be true for the
		// previous track while the new index is being prepared.
		host.waitFor(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == index);
	}

	/** Lets the playing track run to its end. */
	private void finishTrack() {
		// idleFor moves the paused main looper's clock forward by 3100 ms and runs every callback
		// due in that span, which is where a completion gets handled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
	}

	@Test
	public void completionFollowsTheRepeatMode() throws Exception {
		service.setPlaylist(playlist("Audio219796/playlist_698346_341420_219796"));
		play(0);
		// The repeat mode is set after playback starts, so only the completion, not the start,
		// sees it.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		finishTrack();
		assertTrue(service.isPlaying());
		assertEquals(0, service.getPlaylist().getCurrentIndex());

		// With repeat OFF, track 0 ending moves on to index 1, while the last track (index 3)
		// ending leaves the service stopped because there is nothing after it.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		finishTrack();
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		play(3);
		finishTrack();
		assertTrue(service.isStopped());

		// ALL_TRACKS wraps the end of index 3 round to index 0, which is not a stream.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(3);
		finishTrack();
		assertTrue(service.isPlaying());
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals(false, service.isStreaming());
	}

	@Test
	public void shuffledCompletionPlaysEveryTrackOnceBeforeRepeating() throws Exception {
		Playlist list = playlist("Audio219796/playlist_698346_341420_219796");
		// Shuffle mode, current index and the shuffled order are all set on the list before the
		// service takes it, so the service starts from an already shuffled order.
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.setCurrentIndex(0);
		list.shuffle();
		service.setPlaylist(list);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(0);
		java.util.Set<Integer> played = new java.util.HashSet<>();
		// The index is recorded before each of four completions; four distinct values mean each of
		// the four tracks played once, and the fourth completion wraps back to index 0.
		for (int i = 0; i < 4; i++) {
			played.add(service.getPlaylist().getCurrentIndex());
			finishTrack();
		}
		assertEquals(4, played.size());
		assertEquals(0, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void playingRunsInTheForegroundWithANotificationThatOpensTheScreen() throws Exception {
		service.setPlaylist(playlist("Audio219796/playlist_698346_341420_219796"));
		play(1);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The notification's text is the title of the playing item, here row 1.
		assertEquals(service.getPlaylist().getItem(1).title, notification.extras.getString(Notification.EXTRA_TEXT));
		// The saved intent inside the notification's PendingIntent must open Audio219796 and mark
		// that it came from the notification.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio219796.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void thePlayIntentOfTheCacheLoadsItsPlaylistAndPlaysTheTrack() throws Exception {
		String id = "Audio219761/playlist_698346_341420_219761";
		// The playlist is saved under Audio219761's file name, so only a load through that manager
		// can give the service this id.
		new Playlist.PlaylistFile(playlist(id)).save(host.app, "Audio219761_playlist.json");
		Intent play = new Intent("com.mivorio.dev341420.app698346.audio.action.PLAY", null, host.app, AudioService.class);
		play.putExtra(EXTRA + "TRACK_INDEX", 2);
		play.putExtra(EXTRA + "PLAYLIST_ID", id);
		play.putExtra(EXTRA + "TITLE", "Remote Tone");
		play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio219761_PlaylistManager.getActionPrefix());
		// The service is handed a PendingIntent wrapping the manager's load intent together with
		// the manager's action prefix; the assertions show the service ends up with the loaded
		// list and not the one it held before.
		play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
			Audio219761_PlaylistManager.createLoadIntent(host.app, "Audio219761_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
		host.app.startService(play);
		host.waitFor(() -> service.isPlaying());
		assertEquals(id, service.getPlaylist().id);
		// Index 2 of these arrays is the remote file on the local test server, so playing it
		// streams.
		assertEquals("http://127.0.0.1:8790/remote.wav", service.getCurrentItem().url);
		assertTrue(service.isStreaming());
	}
}
