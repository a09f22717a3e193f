/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a stored playlist file, EXPAND
 * builds a new playlist from the current one plus four string-array resources, and SAVE writes the
 * current playlist to a file. Results go out as local broadcasts. Each status change goes through
 * setStatus, which also writes it to SharedPreferences so the static query methods can read it
 * from any context without a service instance. The static currentPlaylist is shared state: EXPAND
 * and SAVE read it, and a successful LOAD or EXPAND replaces it. CANCEL is handled in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks around its
 * long-running calls.
 */
package com.mivorio.dev341420.app698346;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev341420.app698346.Playlist.PlaylistExpander;
import com.mivorio.dev341420.app698346.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio219818_PlaylistManager extends IntentService {
	/**
	 * Last status given to setStatus; volatile because the worker thread writes it while onDestroy
	 * reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The file of the load or save in progress, kept in a field so a cancel or onDestroy on the
	 * main thread can mark it CANCELLED.
	 */
	private volatile PlaylistFile file;
	/**
	 * Set by a CANCEL request and never cleared, so later LOAD and EXPAND requests handled by this
	 * same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance and is shared with the rest of the app
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	

	public Audio219818_PlaylistManager() {
		super("Audio219818_PlaylistManager");
	}
	
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any stored file is
	 * accepted; an intent without this extra gets a one-day limit in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.action.LOAD", null, context, Audio219818_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	
	/**
	 * Returns the playlist only when the file loads without cancellation or failure and passes the
	 * age check; in every other case it returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecsOfStoredFile) {
		// Set up a new file
		file = new PlaylistFile();
		if (file == null) return null;

		Playlist playlist = null;
		try {
			// The time is taken before the load, so the time spent reading does not count toward
			// the file's age.
			long now = System.currentTimeMillis();
			file.load(this, filename);
			if (!file.isCancelled() && !file.hasFailed()) {
				// Don't use a file that's too old
				long age = now - file.timestamp;
				// With a limit of 86400000 and a file written 90000000 ms earlier, age exceeds the
				// limit and the file is STALE; a negative age, from a timestamp ahead of the
				// clock, is also treated as stale.
				if (maxAgeMillisecsOfStoredFile > 0
						&& (age < 0 || age > maxAgeMillisecsOfStoredFile))
				{
					// Too old - toss it out
					setStatus(PlaylistStatus.STALE);
				} else {
					// File was good: convert to a Playlist and store it
					playlist = file.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service receives the playlist before the load broadcast goes out,
					// unless the load was cancelled.
					if (!cancelled) {
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get its own NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	
	/**
	 * Reads the persisted status, so the answer reflects the last status any instance wrote, even
	 * after the service has been destroyed.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				ctx.getSharedPreferences("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", status.name());
			// The stored string must be the name of a PlaylistStatus constant, or valueOf throws
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
	

	/**
	 * Shared start of the action and broadcast names used in this class.
	 */
	public static String getActionPrefix()
		{ return "com.mivorio.dev341420.app698346.Audio219818.PlaylistManager."; }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
	 * broadcast, before any file is made.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set here as well because the EXPAND path reaches this method directly, without the SAVE
		// branch's own setStatus.
		setStatus(PlaylistStatus.SAVING);
		file = new PlaylistFile(playlist);
		if (file == null) return;
		try {
			file.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent bcast = new Intent();
			bcast.setAction("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			bcast.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(bcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist the current status
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made right after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The STATUS extra is taken from the field, so callers set the failing status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)	bcast.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)	bcast.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(bcast);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager; IntentService runs onCreate before any intent
		// is handled, so it is ready by then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// Make sure we're not running a slow process
		if (status != PlaylistStatus.SAVING && file != null
				&& (file.isLoading() || file.isSaving()))
		{
			// The file is busy: let it know its time is up
			file.state = PlaylistFile.FileState.CANCELLED;
		}
		// A running or pending expansion is cancelled so it stops with the service.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can deliver a null intent when the service is restarted, so there is
		// nothing to do then.
		if (intent == null) return;
		final String action = intent.getAction();
		if ("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.action.LOAD".equals(action)) {
			
			// Load the playlist from storage, in the background
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME");
			// An intent without the extra gets a limit of 86400000 ms, one day.
			long maxAge = intent.getLongExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				// Load and return the playlist
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// If the user cancelled us in the meantime, then forget it
				if (cancelled
						|| (file != null && file.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
					// Any of the three cancel signals wins even when a playlist was loaded, so
					// CANCELLED_LOADING replaces the FRESH status set during loading.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else  {
					// Broadcast either success or failure
					if (playlist != null) {
						if (playlist != null) {
							Intent bcast = new Intent();
							bcast.setAction("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored as the current playlist so a later EXPAND or SAVE works on
							// it.
							currentPlaylist = playlist;
							bcast.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", filename);
							bcast.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(bcast);
						}
					} else {
						Intent bcast = new Intent();
						bcast.setAction("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells why the load gave no playlist: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the file reported failure without
						// throwing.
						bcast.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.STATUS", status.name());
						bcast.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(bcast);
					}
				}
			}
		} else if ("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String filename;
			boolean saveAfter;

			// A local copy of the static, so a setCurrentPlaylist call during expansion does not
			// change the playlist being expanded.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				// Nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Do the expansion process, in the background
			String baseId = sourcePlaylist.id;
			// The ids default to 0; each must name a string-array resource, or getStringArray
			// throws Resources.NotFoundException.
			int rid = intent.getIntExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILES_RES_ID", 0);
			int tid = intent.getIntExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.TITLES_RES_ID", 0);
			int did = intent.getIntExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int yid = intent.getIntExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			filename = intent.getStringExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off, but a missing one (null) does not; with the flag
			// set, savePlaylist then fails with ERROR_SAVING.
			saveAfter = !"".equals(filename)
						&& intent.getBooleanExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist playlist = null;

			// If the user cancelled before we even started, then don't even bother
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, baseId);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					expander = new PlaylistExpander(baseId, sourcePlaylist.name);
					if (expander != null) {
						String[] resArray = res.getStringArray(rid);
						String[] titleArray = res.getStringArray(tid);
						String[] descArray = res.getStringArray(did);
						String[] typesArray = res.getStringArray(yid);
						// The expander takes the source playlist's source, flags, options, extras
						// and owner class name.
						expander.source = sourcePlaylist.source;
						expander.flags = sourcePlaylist.flags;
						expander.options = sourcePlaylist.options;
						expander.extras = sourcePlaylist.extras;
						expander.ownerClassName = sourcePlaylist.ownerClassName;
						playlist = expander
									.expand(resArray, titleArray, descArray, typesArray)
									.build();
					}
				}
			}

			// If the user cancelled us in the meantime, then we don't need to honor their request
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, baseId);
			} else {
				// Broadcast either success or failure
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(sourcePlaylist);

					if (playlist != null) {
						Intent bcast = new Intent();
						bcast.setAction("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast, so
						// receivers that call getCurrentPlaylist get it.
						currentPlaylist = playlist;
						bcast.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(bcast);
					}

					// If we're supposed to chain into saving the playlist,
					// then do it, but don't stop the broadcast from going out
					if (saveAfter) {
						// The save runs after the EXPANDED broadcast, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, baseId);
				}
			}
		} else if ("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.action.SAVE".equals(action)) {
			// Format the playlist to a file, in the background
			setStatus(PlaylistStatus.SAVING);
			// The SAVE request always writes the current playlist; if there is none, savePlaylist
			// reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // A cancel request stops any running load, save or expansion
		if (intent == null)
			return super.onStartCommand(intent, flags, startId);
	    String action = intent.getAction();
	    // This runs on the main thread while onHandleIntent may be busy on the worker, which is
	    // why the flag, file and expander are all signalled directly.
	    if ("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;
			if (file != null)
				file.state = PlaylistFile.FileState.CANCELLED;
			if (expander != null)
				expander.cancel();
	    	// Stopping the service leads to onDestroy, which cancels any file or expander that is
	    	// still busy.
	    	stopSelf();
	    }

	    // The CANCEL intent is still passed on and queued, so onHandleIntent also receives it and
	    // does nothing with it.
	    return super.onStartCommand(intent, flags, startId);
	}
}
