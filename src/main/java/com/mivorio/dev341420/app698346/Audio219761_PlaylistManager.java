package com.mivorio.dev341420.app698346;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the shared playlist; each step is written to
 * preferences so other components can read its progress.
 */
public class Audio219761_PlaylistManager extends IntentService {
	// Constants - Action names for the Intent actions
	/**
	 * To load a Playlist, use the LOAD action and specify the file name to load in the extras. Optionally specify a maximum age in the
	 * extras. If the saved playlist is older than the specified maximum age, it will be considered stale and not loaded. If no maximum
	 * age is specified, a default maximum age of 24 hours will be used. If you don't want to check the age of the saved playlist, pass
	 * a maximum age of 0 or less.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.action.LOAD";
	/**
	 * To expand the current Playlist, use the EXPAND action and specify the resource ids of the arrays to add to the playlist and
	 * whether or not to save the playlist after it has been expanded (defaults to false). The playlist file name must be specified so
	 * it can be saved after expanding. If a current playlist hasn't been loaded, it will result in an error. Once the playlist has been
	 * expanded, it is set as the current playlist.
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.action.EXPAND";
	/**
	 * To save the current Playlist, use the SAVE action and specify the file name in the extras.
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.action.SAVE";
	/**
	 * To cancel a LOAD or EXPAND operation in progress, use the CANCEL action.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.action.CANCEL";

	// Constants - Extras for Intents
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app698346.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app698346.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app698346.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app698346.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app698346.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Constants - Broadcast actions when playlist is loaded and saved
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.broadcast.ERROR";

	// Constants - Extras for broadcasts
	public static final String EXTRA_STATUS = "com.mivorio.dev341420.app698346.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app698346.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app698346.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PREFS_NAME = "com.mivorio.dev341420.app698346.Audio219761.PlaylistManager";
	private static final String CONFIG_STATUS = "STATUS";

	// Member variables
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives the service instance between intents; it is replaced only
	 * after a successful load or expand.
	 */
	private static Playlist currentPlaylist; // Current playlist
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audio219761_PlaylistManager() {
		super("Audio219761_PlaylistManager");
	}

	/**
	 * Creates an intent that loads a playlist from a file without checking its age.
	 * 
	 * @param filename
	 *            the file containing the playlist to load.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent filterIntent = new Intent(ACTION_LOAD, null, context, Audio219761_PlaylistManager.class);
		filterIntent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 turns off the staleness check in loadPlaylist.
		filterIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return filterIntent;
	}

	/**
	 * Loads a playlist from a file.
	 * 
	 * @param fileName
	 *            the name of the file that contains the playlist details.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The current time is taken before loading, so time spent reading the file does
				// not count toward the age.
				long timestamp = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}

				// Check to see if the saved playlist is too old by comparing its timestamp with the current time
				long age = timestamp - loader.timestamp;
				// A negative age, meaning a save timestamp in the future, is also treated as stale
				// and the playlist is rejected.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				if (!cancelled) {
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 *            the playlist to be used as the current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		// Reads the state from preferences rather than the field, so it works from any context,
		// even when no service instance is running.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(CONFIG_STATUS)) {
				String statusName = prefs.getString(CONFIG_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws on an unknown stored name, so renaming a PlaylistStatus constant
				// breaks reading older saved values.
				ret = PlaylistStatus.valueOf(statusName);
			}
		}
		return ret;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.";
	}

	/**
	 * Accesses the static playlist.
	 * 
	 * @return the playlist currently being played, may return null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determine if playlist is currently expanding.
	 * 
	 * @return true if playlist is expanding else false
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if playlist is currently loading or expanding. Playlist is doing one of these if it is in one of the following states:
	 * LOADING, EXPANDING,
	 * 
	 * @return true if playlist is LOADING or EXPANDING else false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Determine if playlist is currently saving or expanding. Playlist is doing one of these if it is in one of the following states:
	 * SAVING, EXPANDING,
	 * 
	 * @return true if playlist is SAVING or EXPANDING else false
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Saves the specified playlist.
	 * 
	 * @param playlist
	 *            the Playlist to be saved.
	 * @param fileName
	 *            the name of the file to save the items in.
	 */
	private void savePlaylist(Playlist playlist, final String fileName) {
		// A null playlist or a missing name falls through to the ERROR_SAVING broadcast below.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			// Nothing to save, reported as an error below
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Save the playlist to disk
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);

				broadcaster.sendBroadcast(intent);
				// Returning here skips the error path; only an IOException or invalid input
				// reaches it.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Keeps the field and the stored copy together; commit writes synchronously, so readers on
	 * other threads see the new state right away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(CONFIG_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String fileName, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status that is current at that moment, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so it does not leave a partial file; loads are
		// marked cancelled.
		if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no age extra, a 24-hour limit applies; createLoadIntent passes 0 to skip
				// the check.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);	// 1 day default

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				playlist = loadPlaylist(fileName, maxAgeMillis);

				// The cancelled flag is set by onStartCommand on the main thread while this runs
				// on the worker thread, hence the volatile fields.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (playlist == null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(resultIntent);
				}
				else {
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					resultIntent.putExtra(EXTRA_FILENAME, fileName);
					resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(resultIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist original = currentPlaylist;
				String pid = null;
				if (original != null) {
					pid = original.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving, but a null filename still passes this
					// check.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					else if (original != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(original.id, original.name);
							if (expander != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descsResId);
								final String[] types = resources.getStringArray(typesResId);

								expander.source = original.source;
								expander.flags = original.flags;
								expander.options = original.options;
								expander.extras = original.extras;
								expander.ownerClassName = original.ownerClassName;

								playlist = expander.expand(filenames, titles, descriptions, types).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
						return;
					}

					// If we expanded the current playlist then save it if specified
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the playlist from before expansion; the expanded one becomes
						// current just below.
						AudioService.onPlaylistExpanded(original);

						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(resultIntent);
						}

						// Save playlist if specified
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pid);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int startFlags, int startId) {

		final String action = (intent != null) ? intent.getAction() : null;

		// CANCEL is handled here because onStartCommand runs on the main thread at once, while
		// onHandleIntent would queue it behind the running work.
		if (ACTION_CANCEL.equals(action)) {
			// Cancel the operation
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels the loader and expander as well.
			stopSelf();
		}

		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, which
		// does nothing with it.
		return super.onStartCommand(intent, startFlags, startId);
	}

}
