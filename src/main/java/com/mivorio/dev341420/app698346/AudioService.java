/*
 * Owns one MediaPlayer at a time and drives it through the tracks of the current Playlist.
 * Commands arrive as start intents handled in onStartCommand, or as direct calls from bound
 * screens. Each change of track, state, text, position or error goes out as a local broadcast, and
 * setState also mirrors the state into the playlist for the list rows. play releases the old
 * player, picks an asset, a cached file or the network as source and prepares asynchronously;
 * onPrepared starts it and onCompletion picks the next track by the repeat mode. A PLAY intent for
 * a playlist not held yet waits until the static onPlaylistLoaded hook delivers that playlist.
 */
package com.mivorio.dev341420.app698346;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled assets, files of the download cache,
 * and other URLs by streaming. The screens bind it, start it with its actions and listen to its
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	enum PlaybackState { Playing, Stopped, Preparing, Paused }

	private static final String PREFIX = "com.mivorio.dev341420.app698346.";
	private static final String EXTRA = PREFIX + "extra.";
	private static final String CHANNEL = "audio_playback";
	private static final int NOTIFICATION_ID = 0x5a7d;

	/** The running service, for the playlist managers' hooks. */
	private static volatile AudioService instance;

	/** Where the next prepared track starts, in milliseconds. */
	int startPosition;
	private Playlist playlist;
	private boolean autoResume;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next release. seekTo, getCurrentPosition and
	 * getDuration check it because the player's position and duration are only valid once it is
	 * prepared.
	 */
	private boolean prepared;
	/**
	 * Set by play for the chosen source and not cleared on stop, which is why isStreaming also
	 * checks the state.
	 */
	private boolean streaming;
	private String nowPlayingText = "";
	/** A track asked for by the cache's PLAY intent, waiting for its playlist to load. */
	private String pendingPlaylistId;
	private int pendingIndex;
	/**
	 * The hooks below are called from worker threads and post their work here. The pending fields
	 * and the player are therefore only touched on the main thread, where onStartCommand also
	 * runs.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only from API 26, and the foreground notification names
		// CHANNEL, so the channel is created before any startForeground.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action matches no branch below and only returns
		// START_NOT_STICKY.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			// Without a TRACK_INDEX extra the current track is played again; with no playlist
			// held, the index defaults to 0.
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			// A playlist id other than the held one means the track belongs to a playlist not
			// loaded here yet.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				waitForPlaylist(intent, playlistId, index);
			} else if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
				player.start();
				setState(PlaybackState.Playing);
			} else {
				// With no current track, playback starts at the first one.
				play(index == -1 && playlist != null && playlist.getCurrentItem() == null ? 0 : index);
			}
		} else if (getPauseAction().equals(action)) {
			// Pause applies only while playing; a request during Preparing is ignored.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			if (playlist != null) {
				// advance wraps from the last track of the play order to the first, so Next never
				// runs off the end.
				playlist.advance(Playlist.TrackAdvance.MANUAL);
				play(playlist.getCurrentIndex());
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/** The cache's PLAY intent names a playlist this service does not hold: load it first. */
	private void waitForPlaylist(Intent intent, String playlistId, int index) {
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		String title = intent.getStringExtra(EXTRA + "TITLE");
		if (title != null) {
			setNowPlayingText(title);
		}
		// The sender supplies a PendingIntent that gets the playlist loaded. If it has been
		// cancelled nothing will arrive, so the wait is dropped.
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		if (loadIntent != null) {
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				pendingPlaylistId = null;
			}
		}
	}

	/** Called by a playlist manager's worker when it has loaded a playlist. */
	static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance;
		if (service != null && loaded != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// Only the awaited playlist is taken. Any other loaded playlist is ignored,
					// and so is a load that arrives after a newer PLAY changed the pending id.
					if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
						service.pendingPlaylistId = null;
						service.setPlaylist(loaded);
						service.play(service.pendingIndex);
					}
				}
			});
		}
	}

	/**
	 * Called by a playlist manager's worker when it has expanded a playlist: a waiting track index
	 * of that playlist points into the list before expansion, so it is dropped.
	 */
	static void onPlaylistExpanded(final Playlist original) {
		final AudioService service = instance;
		if (service != null && original != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (original.id != null && original.id.equals(service.pendingPlaylistId)) {
						service.pendingPlaylistId = null;
					}
				}
			});
		}
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The service adopts the playlist's repeat mode, replacing whatever mode it had before.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			repeatMode = playlist.repeatMode;
			// Only a stopped service starts the handed-over playlist; a playing or paused one
			// keeps going, and a playlist with no current track does not start.
			if (autoResume && state == PlaybackState.Stopped && playlist.getCurrentItem() != null) {
				play(playlist.getCurrentIndex());
			}
		}
	}

	/** With auto-resume on, a playlist handed over plays from its current track. */
	void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	String getPreviousAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}

	String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	PlaybackState getPlaybackState() {
		return state;
	}

	/**
	 * Ignored until the player is prepared; listeners get the new position in POSITION_CHANGED.
	 */
	void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", position);
			broadcastManager.sendBroadcast(intent);
		}
	}

	int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isPrepared() {
		return prepared;
	}

	/** The current track comes from the network, not from an asset or the cache. */
	boolean isStreaming() {
		return streaming && state != PlaybackState.Stopped;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * Written to the playlist as well, so a later setPlaylist of the same object keeps the mode
	 * and PlaylistFile saves it.
	 */
	void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		return repeatMode;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private void play(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		// The index moves before the old player is released, so even a track that fails to open
		// becomes the current one and the rows show it.
		playlist.setCurrentIndex(index);
		release();
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			streaming = false;
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset paths are relative to the playlist's folder: folder music and url a.mp3
				// open music/a.mp3; with no folder the url is used as is.
				try (AssetFileDescriptor fd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheMap.CURRENT_FILE);
				String path = cache != null && cache.isCached(item.url) ? cache.getPath(item.url) : null;
				// A cached path is used only while its file is still on disk; otherwise the url is
				// streamed even though the cache map lists the track.
				if (path != null && new File(path).exists()) {
					player.setDataSource(path);
				} else {
					streaming = true;
					player.setDataSource(item.url);
				}
			}
			setNowPlayingText(item.title != null && !item.title.isEmpty() ? item.title : item.url);
			broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Any failure to set the source ends in fail, which releases the player and broadcasts
			// ERROR with the message or the exception's text.
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// startPosition applies to the next prepared track only and is reset after the seek.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** The next track follows the repeat and shuffle modes; at the end with repeat off, it stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist == null) {
			stop();
		} else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			play(playlist.getCurrentIndex());
		} else if (repeatMode == Playlist.RepeatMode.OFF && playlist.isLast()) {
			stop();
		} else {
			playlist.advance(Playlist.TrackAdvance.MANUAL);
			play(playlist.getCurrentIndex());
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("Playback error " + what + " (" + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and move on to the next track.
		return true;
	}

	private void fail(String message) {
		release();
		setState(PlaybackState.Stopped);
		Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
	}

	private void release() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		broadcastManager.sendBroadcast(intent);
		// The service is foreground while playing or preparing; each call reposts the notification
		// with the latest now-playing text.
		if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing) {
			startForeground(NOTIFICATION_ID, notification());
		} else {
			// Pausing leaves the foreground but keeps the notification; only Stopped removes it.
			stopForeground(newState == PlaybackState.Stopped);
		}
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
		broadcastManager.sendBroadcast(intent);
	}

	/** Shows the now-playing text and opens the playlist's screen. */
	private Notification notification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
			.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name))
			.setContentText(nowPlayingText).setOnlyAlertOnce(true).setOngoing(true);
		// A tap opens the playlist's owning screen by class name with fromNotification set;
		// without an owner, tapping the notification opens nothing.
		if (playlist != null && playlist.ownerClassName != null) {
			Intent open = new Intent().setComponent(new ComponentName(this, playlist.ownerClassName));
			open.putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private static Intent broadcast(String name) {
		// Receivers' filters must carry the default category, because an intent's categories all
		// have to be present in the filter for it to match.
		Intent intent = new Intent(PREFIX + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
