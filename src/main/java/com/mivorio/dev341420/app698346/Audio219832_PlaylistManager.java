/*
 * Runs playlist work in the background as an IntentService: LOAD reads a playlist file, EXPAND
 * builds a larger playlist from the cached one plus four string-array resources, and SAVE writes
 * the cached playlist to a file. Each queued intent runs on the single worker thread, while CANCEL
 * is caught in onStartCommand on the main thread and sets volatile flags that the worker checks
 * between steps. Results are shared through the static cachedPlaylist, every status change is
 * written to SharedPreferences so the static query methods can read it from other components, and
 * each outcome is announced with a local broadcast.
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

public class Audio219832_PlaylistManager extends IntentService {

    /**
     * Last status set by this instance; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
     * its name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives one service instance: LOAD and EXPAND write it, EXPAND and SAVE read
     * it, and EXPAND fails with ERROR_EXPANDING while it is null.
     */
    private static Playlist cachedPlaylist;
    /**
     * Volatile because the worker thread assigns expander and playlistFile while onStartCommand
     * and onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile playlistFile;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never reset, so once set it stays set for the life of this
     * instance.
     */
    private volatile boolean cancelled;

    public Audio219832_PlaylistManager() {
        super("Audio219832_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of zero, which loadPlaylist reads as "no age limit";
     * without this extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.action.LOAD", null, context, Audio219832_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.MAX_AGE_MILLISECS", 0 * 24 * 60 * 60 * 1000L); // 0 days - 0 ms
        return intent;
    }

    /**
     * Returns null without changing status when the file reports cancelled or failed, leaving
     * LOADING in place for onHandleIntent to resolve. Age check example: maxAgeMillis 86400000 and
     * a timestamp two days old give fileAge 172800000, which is greater, so the status is STALE
     * and null comes back; a timestamp in the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before load so the time spent reading the file does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return playlist;
                }
                long fileAge = now - playlistFile.timestamp;
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    if (!cancelled) {
                        // AudioService is told before onHandleIntent caches the playlist and sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status so callers outside the service can poll it; with no stored value
     * the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final String PREFS_NAME = "com.mivorio.dev341420.app698346.Audio219832.PlaylistManager";
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Shared by the action and broadcast names; the extra keys use a different prefix without the
     * class token.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.";
    }

    static void setCachedPlaylist(Playlist cachedPlaylist) {
        Audio219832_PlaylistManager.cachedPlaylist = cachedPlaylist;
    }

    /**
     * A null playlist or a null or empty file name ends in ERROR_SAVING and an error broadcast
     * carrying that status, with no file written.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Uses commit, which writes synchronously, so a readStatus call made after this returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final String PREFS_NAME = "com.mivorio.dev341420.app698346.Audio219832.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both report true during
     * an expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        switch (readStatus(contextWrapper)) {
            case EXPANDING:
            case LOADING:
                return true;
            default:
                return false;
        }
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        switch (readStatus(contextWrapper)) {
            case EXPANDING:
            case SAVING:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every path in onHandleIntent and
        // savePlaylist broadcasts through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the file is not marked cancelled, so shutting down does not
        // cut a write short; loads are still cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The status is set to LOADING first so pollers see work has started even if the file
            // name check fails right after.
            if ("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 1 day
                String playlistId = null;
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, playlistId);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation wins over the result: a playlist that finished loading is still
                    // dropped and reported as CANCELLED_LOADING if any flag was set meanwhile.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, playlistId);
                    } else {
                        if (playlist != null) {
                            playlistId = playlist.id;
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Caching happens only on success, so a failed or stale load leaves
                            // the previous cached playlist in place for EXPAND and SAVE.
                            cachedPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", fileName);
                            broadcast.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.PLAYLIST_ID", playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here tells listeners why loading failed, for example STALE,
                            // NOT_FOUND or ERROR_LOADING; if the file itself reported failure, it
                            // is still LOADING.
                            broadcast.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                // Copied to a local so this run keeps one source playlist even if
                // setCachedPlaylist or another intent replaces the static field.
                final Playlist sourcePlaylist = cachedPlaylist;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    boolean saveAfterExpanding = false;
                    // Each resource id defaults to 0 when its extra is absent, and that id goes
                    // straight to getStringArray.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFileName = intent.getStringExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME");
                    // A null file name passes this check, so the save flag can still be true and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(saveFileName)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // Checked before any resources are read so an early CANCEL skips all expansion
                    // work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // The expander takes the source, flags, options and extras of the
                                // source playlist so the built playlist keeps them.
                                playlistExpander.source = sourcePlaylist.source;
                                playlistExpander.flags = sourcePlaylist.flags;
                                playlistExpander.options = sourcePlaylist.options;
                                playlistExpander.extras = sourcePlaylist.extras;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand is detected here and overrides any
                    // playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the source playlist, and the cache is then
                            // replaced with the expanded one before listeners hear
                            // PLAYLIST_EXPANDED.
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                cachedPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // Saving runs inline on the worker thread, so PLAYLIST_SAVED or the
                            // save error follows the PLAYLIST_EXPANDED broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, saveFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME");
                // Uses whatever playlist is cached at this moment, so a SAVE queued behind a LOAD
                // or EXPAND saves that intent's result.
                savePlaylist(cachedPlaylist, fileName);
            } else if ("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while an
        // earlier intent is still running on the worker.
        if (intent != null) {
            if ("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super below and queued, where
                // onHandleIntent treats it as a no-op.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
