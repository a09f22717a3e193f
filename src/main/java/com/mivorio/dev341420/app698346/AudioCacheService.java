/*
 * Keeps the in-memory map of cached audio items for one current cache file, called currentFile,
 * and runs the work on it by starting helper services. Those helpers are AudioCacheLoader,
 * AudioCacheSaver, FileDownloader and AudioCacheUpdater, and the service reacts to their local
 * broadcasts through four inner receivers, then reports results in its own AudioCache broadcasts.
 * Per-instance state ties the flows together: loadingFile and savingFile stop duplicate loads and
 * saves, pendingDownloads and activeDownloads pair each started download with one final reply, and
 * lastModified, lastSaved and savingSince decide whether the map needs saving. A static registry,
 * cacheMaps, holds maps by cache file name so that switching files and merging can reuse them. The
 * service stays in the foreground while activeDownloads is above zero, and it saves the current
 * map when that count drops back to zero and again in onDestroy.
 */
package com.mivorio.dev341420.app698346;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach it through the binder returned by onBind, or by sending actions to onStartCommand.
 * Every broadcast it sends or receives goes through the LocalBroadcastManager set up in onCreate.
 */
public class AudioCacheService extends Service implements AudioCacheMonitor {
    /**
     * Set in onCreate and used for both registering the receivers and sending every outgoing
     * broadcast, so only receivers in this process see the traffic.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file that cacheMap belongs to. It is empty until setCurrentFile first
     * picks one, and downloads are tagged with it.
     */
    private String currentFile = "";
    /**
     * A file to load once the running save replies: each saver reply with a non-empty value calls
     * loadCache for it and clears it, and loadCache clears it too.
     */
    private String pendingFile = "";
    /**
     * The file a load has been started for. Empty or null means no load is running, and it is
     * cleared by the matching loader reply.
     */
    private String loadingFile;
    /**
     * The file whose save is in flight. Saver replies for any other name are ignored, and
     * startSaver refuses a second save for this same name.
     */
    private String savingFile;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Deletion callback given to every map this service uses. Success becomes a DELETED broadcast
     * with the item name as FROM_URI and the path as TO_PATH, and failure becomes an ERROR
     * broadcast whose message contains the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fileName, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(fileName, path);
                return;
            }
            AudioCacheService.this.broadcastFileError(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path}));
        }
    };
    /**
     * Created at construction with mapListener. onCreate replaces it if it is AudioCacheMap.EMPTY,
     * setCurrentCache and mergeAndDelete swap it, and onDestroy sets it to null, which the public
     * accessors check for.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);
    /**
     * URIs whose download was started here and has had no final reply yet. It is created on first
     * add and set back to null once it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of startDownload calls not yet matched by finishDownload. The foreground notification
     * stays up while it is above zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and shared by startForeground and the progress updates,
     * so they all change one notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional extra observer. mapStatusListener calls it after its own broadcast when it is not
     * null.
     */
    private AudioCacheMonitor.StatusListener listener;
    /**
     * Time of the last change to the map, set by markModified on each status change and after a
     * load or merge.
     */
    private long lastModified;
    private long lastSaved;
    /** When the running save started: changes made after it are not in the file. */
    private long savingSince;
    /**
     * Installed as the status listener of each map the service switches to. Every status change
     * marks the map modified, sends STATUS_CHANGE, and then forwards the change to listener.
     */
    private AudioCacheMonitor.StatusListener mapStatusListener = new AudioCacheMonitor.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheState status) {
            AudioCacheService.this.markModified();
            AudioCacheService.this.broadcastStatusChange(fileName, status);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(fileName, status);
            }
        }
    };
    /**
     * Static, so it is shared by all service instances and outlives a destroyed one. The
     * ConcurrentHashMap is created on the first put, and lookups before that return null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty file name is ignored, and a null map removes the entry for that name instead
     * of storing it.
     */
    public static void putCacheMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(file, map);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was ever put, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file != null && file.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(file);
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and up the channel must exist before the notification is posted. The id
        // "audio_cache" has to match the id used in getNotificationBuilder, importance 2 is
        // IMPORTANCE_LOW, and lockscreen visibility -1 is VISIBILITY_SECRET.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), 2);
            channel.setLockscreenVisibility(-1);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY map cannot be kept as the live map, so a fresh one with the delete listener is
        // made in its place.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }
        // Attaching the status listener here is what makes changes to the starting map count as
        // modifications and produce STATUS_CHANGE broadcasts.
        this.cacheMap.statusListener = this.mapStatusListener;
        // Each receiver is registered only while its field is null, so nothing is registered
        // twice. onDestroy unregisters each one and nulls its field again.
        if (this.downloaderReceiver == null) {
            // These downloader replies carry AUDIO_CACHE_FILENAME and FROM_URI, which
            // FileDownloaderReceiver uses to match them to the current map.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app698346.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev341420.app698346.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev341420.app698346.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev341420.app698346.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev341420.app698346.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev341420.app698346.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.mivorio.dev341420.app698346.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.mivorio.dev341420.app698346.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter2);
                // Starting with an empty name lets the first startSaver call through, because no
                // save can match it.
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev341420.app698346.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.mivorio.dev341420.app698346.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.mivorio.dev341420.app698346.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.mivorio.dev341420.app698346.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter3);
                // An empty value means no load is running, so the first loadCache call is not
                // skipped.
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.mivorio.dev341420.app698346.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("com.mivorio.dev341420.app698346.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("com.mivorio.dev341420.app698346.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter4);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so that no reply can touch the map while it is being
        // released below.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingFile before saveCurrentCache lets the final save start even if a save
            // for the same file was still marked as running.
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // This only starts a save when lastModified is newer than lastSaved. startSaver also
        // registers the map in cacheMaps under currentFile.
        saveCurrentCache();
        if (this.cacheMap != null) {
            // The map may still be held in the static registry, so its listeners are dropped here
            // to stop it from calling back into this destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, since equals is called on it directly.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev341420.app698346.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        } else if (action.equals("com.mivorio.dev341420.app698346.AudioCache.action.SAVE_CACHE")) {
            String str = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.FILENAME");
            // A SAVE_CACHE request with no FILENAME extra, or an empty one, falls back to the
            // current file.
            if ((str == null || str.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                str = this.currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev341420.app698346.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only when lastModified is newer than
            // lastSaved. Otherwise saveCache is called every time.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(str);
            }
        } else if (action.equals("com.mivorio.dev341420.app698346.AudioCache.action.LOAD_CACHE")) {
            String str = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.FILENAME");
            // LOAD_CACHE uses the same fallback to currentFile. loadCache then ignores the request
            // if that file is already being loaded.
            if ((str == null || str.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                str = this.currentFile;
            }
            loadCache(str);
        } else if (action.equals("com.mivorio.dev341420.app698346.AudioCache.action.SET_ITEM")) {
            // not handled
        } else {
            if (action.equals("com.mivorio.dev341420.app698346.AudioCache.action.DOWNLOAD")) {
                // OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT are passed straight on to startDownload,
                // and its return value is dropped here.
                startDownload(intent.getStringExtra("com.mivorio.dev341420.app698346.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev341420.app698346.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev341420.app698346.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.mivorio.dev341420.app698346.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.mivorio.dev341420.app698346.AudioCache.action.DELETE")) {
                // The FROM_URI extra names the cached item to delete, not a file path.
                deleteCache(intent.getStringExtra("com.mivorio.dev341420.app698346.extra.FROM_URI"));
            }
        }
        // 2 is START_NOT_STICKY, so the system does not restart the service on its own after it is
        // killed.
        return 2;
    }

    /**
     * Used for failures tied to one item, such as a delete that failed. It carries both the
     * message and the item in FILE.
     */
    final void broadcastFileError(String file, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev341420.app698346.AudioCache.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev341420.app698346.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.mivorio.dev341420.app698346.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Generic error with an empty FILE and no message, sent for saver errors, loader errors and
     * downloader errors that arrive without text.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev341420.app698346.AudioCache.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev341420.app698346.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status is sent by its enum name, so a receiver gets it back with
     * CacheItem.CacheState.valueOf.
     */
    private void broadcastStatusChange(String fileName, CacheItem.CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev341420.app698346.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev341420.app698346.extra.STATUS", status.name());
        broadcast.putExtra("com.mivorio.dev341420.app698346.extra.FILE", fileName);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shared by the downloader and updater replies, so both paths produce the same DOWNLOADED
     * broadcast.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev341420.app698346.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev341420.app698346.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev341420.app698346.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent both by mapListener and by deleteCache once a file has been removed from disk.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev341420.app698346.AudioCache.broadcast.DELETED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev341420.app698346.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev341420.app698346.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev341420.app698346.AudioCache.broadcast.LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev341420.app698346.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The same CANCELLED broadcast is used for cancelled saves and cancelled loads. Only FILENAME
     * tells them apart.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev341420.app698346.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev341420.app698346.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Built once and reused. Values set by a PROGRESS broadcast, such as the progress bar, stay in
     * the builder for later builds, because startDownload resets only the text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    final boolean isPendingDownload(String uri) {
        // False while the set is null, which means no download is pending, and false for a null
        // URI.
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    private void addPendingDownload(String uri) {
        if (this.pendingDownloads == null) {
            // An ArraySet is made on first use, since only a few URIs are usually pending at once.
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        this.pendingDownloads.add(uri);
    }

    private void removePendingDownload(String uri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(uri);
            if (this.pendingDownloads.isEmpty()) {
                // Dropping the empty set keeps the rule that null means no pending downloads.
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * Every path that raises activeDownloads ends in exactly one call here. Example: two downloads
     * raise it to 2, the first reply brings it to 1 and the service stays in the foreground, and
     * the second brings it to 0, saves if anything changed and removes the notification.
     */
    private void finishDownload() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            // Clamping guards against extra replies. At 0 a further call goes to -1, is reset to
            // 0, and saves and stops the foreground again.
            this.activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last separator. "/music/a/song.mp3" gives "song.mp3", a null path
     * gives "", and a path with no separator is returned unchanged.
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int lastslash = path.lastIndexOf('/');
        if (lastslash < 0) {
            // The backslash is used only when there is no forward slash at all, so "a\b/c.mp3"
            // gives "c.mp3".
            lastslash = path.lastIndexOf('\\');
        }
        return lastslash >= 0 ? path.substring(lastslash + 1) : path;
    }

    /**
     * The file must not be null. An empty name is ignored, and naming the current file again does
     * nothing.
     */
    public final void setCurrentFile(String file) {
        if (file.length() > 0) {
            if (this.cacheMap != null) {
                if (file.equals(this.currentFile)) {
                    return;
                }
                // With no current file yet, the map built so far is merged into any map already
                // registered for the new file, so items tracked before a file was chosen are kept.
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    setCurrentCache(file, true);
                    return;
                }
                // Before switching, the outgoing map is registered under its own name and saved,
                // so it can be found again later. The new file is then opened without merging.
                putCacheMap(this.currentFile, this.cacheMap);
                saveCache(this.currentFile);
            }
            setCurrentCache(file, false);
        }
    }

    /**
     * Loads another cache file so its items are folded into the current map. The loader's LOADED
     * reply with MERGE_AND_DELETE leads to mergeAndDelete.
     */
    public final void loadAndMerge(String file) {
        boolean skipNotFound = false;
        if (file.length() > 0) {
            if (file.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    // A name flagged by markNotFound, because it was merged already or was
                    // missing, is not requested again.
                    skipNotFound = prefs.getBoolean("notfound_" + file, false);
                }
            }
            // Merging the current file into itself is skipped. These loads do not set loadingFile,
            // so they never block a normal loadCache.
            if (!skipNotFound && !file.equals(this.currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev341420.app698346.extra.FILENAME", file);
                intent.putExtra("com.mivorio.dev341420.app698346.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public final boolean download(String uri) {
        // Same as startDownload without overwrite or autoplay, and it returns the same result.
        return startDownload(uri, false, false, (PendingIntent) null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or
     * handed to FileDownloader. It returns false when the map is gone, the URI is null or empty,
     * or ConnectionPrefs refuses the connection.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeat request for a pending URI is not counted again, so activeDownloads stays
        // matched to one final reply per URI.
        if (isPendingDownload(uri)) {
            return true;
        }
        // startForeground below needs a built notification. The text is cleared so that the file
        // name shown by an earlier download does not remain.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // activeDownloads is raised and the service goes foreground before the checks below. The
        // early returns for an already cached file, a null or empty URI, or a refused connection
        // undo this through finishDownload.
        this.activeDownloads++;
        // The same notification id is used here and for the progress updates, so they replace one
        // another rather than stacking up.
        startForeground(R.id.audio_download_notification, notification);
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            // If the item is cached but its file has been removed from disk, the code falls
            // through to a fresh download.
            if (!overwrite && this.cacheMap.isCached(uri)) {
                String destination = this.cacheMap.getPath(uri);
                if (new File(destination).exists()) {
                    // Setting READY goes through mapStatusListener, so this also marks the map
                    // modified and sends STATUS_CHANGE.
                    this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev341420.app698346.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev341420.app698346.extra.FROM_URI", uri);
                    broadcast.putExtra("com.mivorio.dev341420.app698346.extra.TO_PATH", destination);
                    this.localBroadcastManager.sendBroadcast(broadcast);
                    finishDownload();
                    return true;
                }
            }
            if (ConnectionPrefs.isAllowed()) {
                this.cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                // The result of mkdirs is ignored, which also covers a directory that already
                // exists.
                new File(this.cacheMap.getDirectory()).mkdirs();
                // A fresh path is created and stored before the intent is built, so TO_PATH below
                // reads back the stored value.
                String destination2 = this.cacheMap.createPath(uri);
                this.cacheMap.setPath(uri, destination2);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev341420.app698346.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.mivorio.dev341420.app698346.extra.TO_PATH", this.cacheMap.getPath(uri));
                downloadIntent.putExtra("com.mivorio.dev341420.app698346.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev341420.app698346.extra.AUTOPLAY", autoplay);
                // Tagging the download with the current file lets FileDownloaderReceiver tell
                // whether a reply belongs to this map, even if the current file has changed by the
                // time the reply arrives.
                downloadIntent.putExtra("com.mivorio.dev341420.app698346.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                // The timestamp is sent on both downloads and cancels, so the downloader can order
                // the requests for one URI.
                downloadIntent.putExtra("com.mivorio.dev341420.app698346.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev341420.app698346.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.mivorio.dev341420.app698346.extra.OVERWRITE", false);
                // text/html is passed as the only unacceptable MIME type.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev341420.app698346.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // The URI is marked pending after the service start call. The DOWNLOADING reply
                // adds it again, which is harmless because the set ignores duplicates.
                addPendingDownload(uri);
                return true;
            }
        }
        // Reached when there is no map, the URI is empty, or the connection is not allowed. This
        // undoes the increment and the foreground start above.
        finishDownload();
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The map status changes later, when
     * FileDownloader's CANCELLED reply comes back through FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = this.cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev341420.app698346.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev341420.app698346.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev341420.app698346.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev341420.app698346.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * This and the two setters below do nothing after onDestroy has set cacheMap to null.
     */
    public final void setDownloadProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Status changes made here go through mapStatusListener, so they mark the map modified and are
     * broadcast.
     */
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(key, flag);
        }
    }

    final void loadCache(String file) {
        // A load of the file already being loaded is skipped. loadingFile is cleared by a LOADED,
        // CANCELLED, FILE_NOT_FOUND or ERROR reply for it.
        if (file != null && file.length() > 0 && !file.equals(this.loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev341420.app698346.extra.FILENAME", file);
            this.loadingFile = file;
            startService(loadIntent);
            // Loading the deferred file directly supersedes the deferred request, so it is cleared
            // here.
            if (file.equals(this.pendingFile)) {
                this.pendingFile = "";
            }
        }
    }

    /**
     * Unlike saveCurrentCache, this does not check for unsaved changes. Only startSaver's own
     * checks apply.
     */
    private void saveCache(String file) {
        startSaver(file, this.cacheMap);
    }

    /**
     * Saves only when there are unsaved changes. It is used by finishDownload and onDestroy.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(this.currentFile, this.cacheMap);
        }
    }

    /**
     * Skipped for a null or empty name, a null map, or a save already running for the same name.
     * Starting a save for a different file replaces savingFile, so replies from the earlier save
     * no longer match it.
     */
    private void startSaver(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name before the saver service starts.
            putCacheMap(file, cache);
            intent.putExtra("com.mivorio.dev341420.app698346.extra.FILENAME", file);
            this.savingFile = file;
            // Example: a save starts at 1000 and a change lands at 1005. SAVED then sets lastSaved
            // to 1000, and since 1005 > 1000 the change is still unsaved.
            this.savingSince = System.currentTimeMillis();
            // startForegroundService is used because the saver may be started from the background
            // on API 26 and up.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    private void markModified() {
        this.lastModified = System.currentTimeMillis();
    }

    private void markSaved() {
        // The save's start time is recorded, not the time it finished, for the reason given at
        // savingSince.
        this.lastSaved = this.savingSince;
    }

    /**
     * Both stamps come from System.currentTimeMillis. A change made in the same millisecond as the
     * last save started does not count as unsaved.
     */
    private boolean hasUnsavedChanges() {
        // Both stamps start at 0, so nothing counts as unsaved until the first markModified.
        return this.lastModified > this.lastSaved;
    }

    /**
     * Makes the file current. A map already registered for the file is reused, and otherwise an
     * empty one is registered and a load is started.
     */
    private void setCurrentCache(String file, boolean merge) {
        AudioCacheMap cache = getCacheMap(file);
        if (cache == null) {
            // The new empty map is put in the registry before loadCache runs. The LOADED reply
            // then calls this method again with merge set, and finds this map.
            this.cacheMap = new AudioCacheMap(this.mapListener);
            this.cacheMap.statusListener = this.mapStatusListener;
            putCacheMap(file, this.cacheMap);
            loadCache(file);
        } else {
            cache.deleteListener = this.mapListener;
            cache.statusListener = this.mapStatusListener;
            // merge is called on the registered map with the outgoing one only when merge is
            // requested and they are different objects. A repeat call for a map that is already
            // current does nothing.
            if (merge && this.cacheMap != null && cache != this.cacheMap) {
                cache.merge(this.cacheMap);
            }
            this.cacheMap = cache;
        }
        this.currentFile = file;
    }

    /**
     * True when the map has an entry for the URI in any state. isInCache asks the map whether the
     * item is cached, which is a separate check.
     */
    public final boolean isTracked(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(fromUri);
        }
        return false;
    }

    public final boolean isInCache(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * Returns "" once the service has been destroyed.
     */
    public final String getCachePath(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(fromUri);
        }
        return "";
    }

    public final CacheItem getCacheItem(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(fromUri);
        }
        // Returns an empty item, not null, once the service has been destroyed.
        return CacheItem.empty();
    }

    /**
     * Returns false when nothing can be deleted, and true once the request is accepted, even
     * though the file delete runs later and may still fail with an ERROR broadcast.
     */
    public final boolean deleteCache(final String fromUri) {
        if (this.cacheMap == null || fromUri == null || fromUri.length() <= 0 || !ConnectionPrefs.isAllowed() || !this.cacheMap.isCached(fromUri)) {
            return false;
        }
        final String filePath = this.cacheMap.getPath(fromUri);
        if (filePath == null || filePath.length() <= 0) {
            // An item with no stored path is reported as handled, and nothing changes.
            return true;
        }
        if (!new File(filePath).exists()) {
            // When the file is already gone, only the entry is reset and no DELETED broadcast is
            // sent. The status change still produces STATUS_CHANGE.
            this.cacheMap.setDownloaded(fromUri, false);
            this.cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
            return true;
        }
        new DeleteFilesTask(new DeleteFilesTask.Listener() {
            @Override
            public final void onFinished(boolean result) {
                if (result) {
                    // This runs when the task finishes, against whatever cacheMap is current then.
                    // That map is null after onDestroy, and then only the broadcast goes out.
                    if (AudioCacheService.this.cacheMap != null) {
                        AudioCacheService.this.cacheMap.setDownloaded(fromUri, false);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                    AudioCacheService.this.broadcastDeleted(fromUri, filePath);
                    return;
                }
                // On failure the item keeps its downloaded flag and status, and the error message
                // contains the path.
                AudioCacheService.this.broadcastFileError(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{filePath}));
            }
        }).execute(new String[]{filePath});
        return true;
    }

    // Remembers that a cache file is gone so it is not loaded for merging again.
    private static void markNotFound(Context context, String uri) {
        if (uri != null && uri.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + uri, true);
                    editor.apply();
                }
            }
        }
    }

    // Merges the current cache into the loaded one, makes it current and deletes the loaded file.
    private boolean mergeAndDelete(String fromUri) {
        // Returns false for an empty name, the current file, or a name with no registered map, for
        // example after a load that put nothing in the registry.
        if (fromUri != null && fromUri.length() > 0 && !fromUri.equals(this.currentFile)) {
            AudioCacheMap cache = getCacheMap(fromUri);
            if (cache != null) {
                if (cache != null) {
                    cache.deleteListener = this.mapListener;
                    cache.statusListener = this.mapStatusListener;
                    if (cache != this.cacheMap && this.cacheMap != null) {
                        cache.merge(this.cacheMap);
                    }
                    this.cacheMap = cache;
                    // The merged map becomes the current map and replaces the registry entry for
                    // the current file.
                    putCacheMap(this.currentFile, this.cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the cache file is deleted from.
                File file = getFileStreamPath(fromUri);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    new DeleteFilesTask(new DeleteFilesTask.Listener() {
                        @Override
                        public final void onFinished(boolean result) {
                            // result is not needed
                        }
                    }).execute(new String[]{path});
                }
                // The file is marked as not found so loadAndMerge never requests it again, and its
                // registry entry is dropped because its items now live in the current map.
                markNotFound(this, fromUri);
                if (fromUri != null && fromUri.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(fromUri);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Downloader replies are handled for the current map when the reply is tagged with currentFile
     * or its URI is already in the map. A DOWNLOADED reply tagged with another file is also passed
     * to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.AUDIO_CACHE_FILENAME");
            // isCurrent compares the cache file the download was started for with the current one,
            // so replies from before a file switch are treated as foreign.
            boolean isCurrent = cacheFile != null && cacheFile.equals(AudioCacheService.this.currentFile);
            if ("com.mivorio.dev341420.app698346.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adding the URI here also covers downloads this service did not start. A
                    // later final reply only calls finishDownload if the reply is current or the
                    // URI is pending.
                    AudioCacheService.this.addPendingDownload(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.mivorio.dev341420.app698346.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri2 = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.FROM_URI");
                if (fromUri2 != null && fromUri2.length() > 0) {
                    // The map is updated only for replies that belong to it. The updater branch
                    // below handles the other cache file.
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri2)) {
                        String toPath2 = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(fromUri2, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri2, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent is fired once the file exists. A cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev341420.app698346.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev341420.app698346.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Checked before removal, so finishDownload runs only for a download this
                        // service counted. That keeps activeDownloads from being lowered twice.
                        boolean wasPending = isCurrent || AudioCacheService.this.isPendingDownload(fromUri2);
                        AudioCacheService.this.removePendingDownload(fromUri2);
                        AudioCacheService.this.broadcastDownloaded(fromUri2, toPath2);
                        if (wasPending) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    // A reply for another cache file goes to AudioCacheUpdater even if the URI was
                    // also handled above. Because the pending mark was removed there, the
                    // updater's reply will not lower the count a second time.
                    if (!isCurrent) {
                        // the download belongs to another cache file, let the updater record it there
                        String toPath3 = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.TO_PATH");
                        AudioCacheService.this.downloadFinished(cacheFile, fromUri2, toPath3, intent);
                    }
                }
                return;
            }
            if ("com.mivorio.dev341420.app698346.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri3 = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.FROM_URI");
                if (fromUri3 != null && fromUri3.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri3))) {
                    // Both sizes are longs cast to int for setProgress. Example: 512000 of 1024000
                    // bytes shows a half-full bar.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev341420.app698346.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev341420.app698346.extra.TOTAL_BYTES", 0L);
                    String toPath4 = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.TO_PATH");
                    // Only the file name is shown in the notification, via fileNameOf, not the
                    // full path.
                    String fileName = toPath4 != null ? AudioCacheService.fileNameOf(toPath4) : "";
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.mivorio.dev341420.app698346.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri4 = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.FROM_URI");
                if (fromUri4 != null && fromUri4.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri4))) {
                    // The status is set for any matching reply. The pending entry and the count
                    // are cleared only for a download this service is tracking.
                    AudioCacheService.this.cacheMap.setStatus(fromUri4, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isPendingDownload(fromUri4)) {
                        AudioCacheService.this.removePendingDownload(fromUri4);
                        AudioCacheService.this.finishDownload();
                    }
                }
                return;
            }
            if ("com.mivorio.dev341420.app698346.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri5 = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.FROM_URI");
                if (fromUri5 != null && fromUri5.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri5))) {
                    // The status is set to ERROR first. The broadcast then carries the
                    // downloader's message and the URI, or falls back to the generic error.
                    AudioCacheService.this.cacheMap.setStatus(fromUri5, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev341420.app698346.AudioCache.broadcast.ERROR");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.mivorio.dev341420.app698346.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.mivorio.dev341420.app698346.extra.FILE", fromUri5);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrent || AudioCacheService.this.isPendingDownload(fromUri5)) {
                        AudioCacheService.this.removePendingDownload(fromUri5);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Saver replies count only when their FILENAME matches savingFile. Each matching reply clears
     * savingFile and then loads any deferred pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app698346.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    // Only SAVED moves lastSaved forward. CANCELLED and ERROR leave the changes
                    // counted as unsaved, so a later saveCurrentCache tries again.
                    AudioCacheService.this.markSaved();
                    AudioCacheService.this.broadcastSaved(fileName);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev341420.app698346.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName2 = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.FILENAME");
                if (fileName2 != null && fileName2.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName2);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev341420.app698346.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName3 = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.FILENAME");
                if (fileName3 != null && fileName3.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles normal loads of the current file and MERGE_AND_DELETE loads started by loadAndMerge.
     * Errors from merge loads are not broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app698346.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev341420.app698346.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeAndDelete(fileName)) {
                            // A successful merge changes the current map, so it is marked modified
                            // to be saved later.
                            AudioCacheService.this.markModified();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFile)) {
                        AudioCacheService.this.setCurrentCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingFile)) {
                            AudioCacheService.this.pendingFile = "";
                        }
                        AudioCacheService.this.markModified();
                        AudioCacheService.this.broadcastLoaded(fileName);
                    }
                    // Cleared for every LOADED reply that matches, so a later loadCache for the
                    // same file is not skipped.
                    if (fileName.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev341420.app698346.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName2 = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.FILENAME");
                if (fileName2 != null && fileName2.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName2);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.dev341420.app698346.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName3 = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.FILENAME");
                // A missing file for a merge load is flagged so loadAndMerge skips it from now on.
                // No error is broadcast, and there is no loadingFile to clear.
                if (intent.getBooleanExtra("com.mivorio.dev341420.app698346.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName3);
                } else if (fileName3 != null && fileName3.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.dev341420.app698346.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName4 = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.FILENAME");
                // A failed merge load is dropped without any broadcast. Only a normal load that
                // matches loadingFile reports an error and frees the slot.
                if (!intent.getBooleanExtra("com.mivorio.dev341420.app698346.extra.MERGE_AND_DELETE", false) && fileName4 != null && fileName4.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies keyed by KEY. A pending URI is removed and counted once
     * through finishDownload, and a URI already finished in FileDownloaderReceiver is not counted
     * again.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app698346.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev341420.app698346.extra.AUTOPLAY", false)) {
                        // As with the downloader reply, the autoplay PendingIntent is fired once,
                        // and a cancelled one is ignored.
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev341420.app698346.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending URI is finished here. Otherwise only DOWNLOADED is sent, because
                    // the count was already lowered when the downloader reply was handled.
                    if (AudioCacheService.this.isPendingDownload(fromUri)) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        AudioCacheService.this.finishDownload();
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.mivorio.dev341420.app698346.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri2 = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.KEY");
                if (fromUri2 != null && fromUri2.length() > 0) {
                    // Cancelled and failed updates send no broadcast. They only release the
                    // pending entry and the download count.
                    if (AudioCacheService.this.isPendingDownload(fromUri2)) {
                        AudioCacheService.this.removePendingDownload(fromUri2);
                        AudioCacheService.this.finishDownload();
                    }
                }
            } else if ("com.mivorio.dev341420.app698346.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri3 = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.KEY");
                if (fromUri3 != null && fromUri3.length() > 0) {
                    if (AudioCacheService.this.isPendingDownload(fromUri3)) {
                        AudioCacheService.this.removePendingDownload(fromUri3);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Sends the downloaded item to AudioCacheUpdater so it is recorded in another cache file's
     * map. Nothing is sent unless the cache file, URI and path are all non-empty.
     */
    private void downloadFinished(String cacheFile, String fromUri, String toPath, Intent sourceIntent) {
        if (cacheFile != null && !cacheFile.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
            Intent updateIntent = new Intent("com.mivorio.dev341420.app698346.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null) {
                // All of the downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                // copied first, and then the three fields below are set on top of them.
                updateIntent.putExtras(sourceIntent.getExtras());
            }
            updateIntent.putExtra("com.mivorio.dev341420.app698346.extra.AUDIO_CACHE_FILENAME", cacheFile);
            updateIntent.putExtra("com.mivorio.dev341420.app698346.extra.KEY", fromUri);
            updateIntent.putExtra("com.mivorio.dev341420.app698346.extra.PATH", toPath);
            // Started with startForegroundService, as the saver is, since this can run from the
            // background.
            android.support.v4.content.ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * Relays FileDownloader's DOWNLOADING reply to listeners as this service's own broadcast.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev341420.app698346.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev341420.app698346.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev341420.app698346.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent only for a SAVED reply that matches savingFile, after lastSaved has been updated.
     */
    private void broadcastSaved(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev341420.app698346.AudioCache.broadcast.SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev341420.app698346.extra.FILENAME", file);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }
}
