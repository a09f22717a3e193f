/*
 * Runs playlist load, expand and save jobs, one intent at a time, on the IntentService worker
 * thread. Each outcome is reported through local broadcasts and through a status name kept in
 * private SharedPreferences. Load reads a named file and checks its age, then hands the result to
 * AudioService and stores it in the static current playlist. Expand rebuilds that current playlist
 * from four string-array resources and can then save it, and save writes the current playlist to a
 * named file. A cancel intent is caught in onStartCommand ahead of the queue; it sets the volatile
 * cancelled flag and cancels any live loader or expander, and the worker thread checks both.
 */
package com.mivorio.dev341420.app698346;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio219796_PlaylistManager extends IntentService {
    /**
     * Prefix for every action and broadcast name built below; getPrefix hands it out so receivers
     * can match these names.
     */
    private static final String CLASS_NAME = "com.mivorio.dev341420.app698346.Audio219796.PlaylistManager.";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app698346.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app698346.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Read only by the load action. newLoadIntent puts 0, which turns off the age check; an intent
     * without it falls back to 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app698346.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app698346.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev341420.app698346.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app698346.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app698346.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app698346.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String ACTION_EXPAND = CLASS_NAME + "action.EXPAND";
    public static final String ACTION_CANCEL = CLASS_NAME + "action.CANCEL";
    private static final String ACTION_LOAD = CLASS_NAME + "action.LOAD";
    /**
     * Static, so it outlives a single service instance. The load and expand paths set it, while
     * expand and save read it; the static accessors give other components the same value.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing shown resets it, so once set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistLoader;
    private static final String ACTION_SAVE = CLASS_NAME + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED = CLASS_NAME + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = CLASS_NAME + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = CLASS_NAME + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = CLASS_NAME + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = CLASS_NAME + "broadcast.ERROR";
    private static final String PREFERENCES_STATUS = "STATUS";
    /**
     * In-memory copy of the last status that setStatus also wrote to preferences; broadcasts
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio219796_PlaylistManager() {
        super("Audio219796_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service with a maximum age of 0, so the file is accepted
     * whatever its timestamp.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio219796_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the playlist only when the loader was neither cancelled nor failed and the file's
     * age passes the check. Example: with a maximum of 86400000 and a timestamp three hours old,
     * elapsed is 10800000, the check passes and status becomes FRESH. A timestamp in the future
     * gives a negative elapsed and STALE. If the loader was cancelled or failed without an
     * exception, null comes back and status stays at the caller's LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistFile();
        if (this.playlistLoader != null) {
            try {
                // Taken before load runs, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    long elapsed = now - this.playlistLoader.timestamp;
                    // a non-positive maximum age disables the staleness check
                    if (maxAgeMilliseconds <= 0 || (elapsed >= 0 && elapsed <= maxAgeMilliseconds)) {
                        Playlist playlist2 = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Skipping AudioService here does not stop the return; onHandleIntent's
                        // cancel check then reports CANCELLED_LOADING instead of a loaded
                        // playlist.
                        if (!this.cancelled) {
                            AudioService.onPlaylistLoaded(playlist2);
                        }
                        return playlist2;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                return null;
            } catch (FileNotFoundException e2) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return null;
    }

    /**
     * Gives UNKNOWN when nothing is stored yet. The stored string is converted with Enum.valueOf,
     * which throws IllegalArgumentException for a name that is not a PlaylistStatus constant;
     * setStatus only ever writes name() values. The preference file name must match the one in
     * setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev341420.app698346.Audio219796.PlaylistManager", Context.MODE_PRIVATE);
        return (prefs == null || !prefs.contains(PREFERENCES_STATUS)) ? status : PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getPrefix() {
        return CLASS_NAME;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
     * broadcastError leaves out a null filename. On success, status is SAVED before the saved
     * broadcast goes out with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistFile(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Uses commit, which writes synchronously, so a readStatus from another component right after
     * this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app698346.Audio219796.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed; any null argument
     * is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory("android.intent.category.DEFAULT");
        error.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving below counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which runs before any intent is delivered, so every later broadcast has
        // a manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        Playlist.PlaylistFile playlistFile;
        // The loader is not cancelled while status is SAVING; otherwise a loader still loading or
        // saving has its state set to CANCELLED.
        if (this.status != PlaylistStatus.SAVING && (playlistFile = this.playlistLoader) != null && (playlistFile.isLoading() || this.playlistLoader.isSaving())) {
            this.playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
        // Cancels only an expander that has not finished, that is, one still pending or running.
        if (playlistExpander != null && (playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the intent has no maximum age.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation wins over the result: even a successfully loaded playlist is then
                // reported as CANCELLED_LOADING and is not stored as current.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent error = new Intent();
                    error.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    error.addCategory("android.intent.category.DEFAULT");
                    error.putExtra(EXTRA_STATUS, this.status.name());
                    error.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(error);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // Stored before sending, so receivers that call getCurrentPlaylist get this
                    // playlist.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist2 = getCurrentPlaylist();
                if (playlist2 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist2.id;
                int contentsResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int contentResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int versionResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int encodingResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String name = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off, but a null name does not, because
                // "".equals(null) is false; savePlaylist then reports ERROR_SAVING for the null
                // name.
                boolean saveAfterExpanding = !"".equals(name) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist2.id);
                    return;
                } else if (playlist2 != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and name; source,
                        // flags, options and extras are copied onto it before expand runs on the
                        // four resource arrays in that order.
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist2.id, playlist2.name);
                        if (this.playlistExpander != null) {
                            String[] contents = resources.getStringArray(contentsResourceId);
                            String[] titles = resources.getStringArray(contentResourceId);
                            String[] descriptions = resources.getStringArray(versionResourceId);
                            String[] types = resources.getStringArray(encodingResourceId);
                            Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                            playlistExpander.source = playlist2.source;
                            playlistExpander.flags = playlist2.flags;
                            playlistExpander.options = playlist2.options;
                            playlistExpander.extras = playlist2.extras;
                            expanded = playlistExpander.expand(contents, titles, descriptions, types).build();
                        }
                    }
                }
                // A cancelled expander takes precedence over any result, as with loading.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the playlist as it was before expansion, while the
                    // broadcast and the stored current playlist use the expanded one.
                    AudioService.onPlaylistExpanded(playlist2);
                    if (expanded != null) {
                        Intent broadcast2 = new Intent();
                        broadcast2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast2.addCategory("android.intent.category.DEFAULT");
                        setCurrentPlaylist(expanded);
                        broadcast2.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        this.broadcastManager.sendBroadcast(broadcast2);
                    }
                    // The save runs on the same worker thread after the expanded broadcast, moving
                    // status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, name);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist turns this into ERROR_SAVING and sends an
                // error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else {
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Playlist.PlaylistFile playlistFile;
        // handled here so that it takes effect before queued intents are processed
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread while the worker may be inside a job; the worker sees the
            // flag at its next check.
            this.cancelled = true;
            playlistFile = this.playlistLoader;
            if (playlistFile != null) {
                // The loader's state becomes CANCELLED, the same change onDestroy makes.
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, but when onHandleIntent reaches it, it
        // starts no work.
        return super.onStartCommand(intent, flags, startId);
    }
}
