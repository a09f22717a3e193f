/*
 * Runs a screen that lists an audio playlist in a RecyclerView and drives a separately bound
 * AudioService, sending every play, pause, stop, previous and next command as a startService
 * intent built from the service's own action strings. A control bar (seek bar, elapsed and total
 * time, title, play/pause, shuffle and repeat indicators) is kept in step by local broadcasts from
 * the audio service and by a self-rescheduling progress runnable. The playlist either comes
 * straight from resource arrays or, when it can be expanded, is loaded, expanded and saved by the
 * Audio219818_PlaylistManager service, whose results also arrive as local broadcasts. A second
 * bound service tracks cached downloads of tracks. A per-track context menu offers track info
 * dialogs, sharing, and setting a track as ringtone, notification or alarm sound after the needed
 * permissions are granted.
 */
package com.mivorio.dev341420.app698346;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * One instance serves as the click listener for the control bar, the adapter's row click listener
 * and its context menu builder. Binding to the audio service happens in onStart and unbinding in
 * onStop, so every handler that uses audioService must cope with it being null.
 */
public class Audio219818 extends MivorioActivity implements View.OnClickListener, 
                                                        AudioListAdapter.ItemClickListener,
                                                        AudioListAdapter.ContextMenuListener
{
   //----------  Constants -----------------------------------------------------------------------
   //Context menu group ids
   private static final int CONTEXT_GROUP_RINGTONE = 1;
   /**
    * The ringtone, notification and alarm group ids also serve as permission request codes.
    * ensureStoragePermission passes them to requestPermissions, and onRequestPermissionsResult
    * switches on the same values, so they must stay distinct from codes the superclass handles.
    */
   private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
   private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
   private static final int CONTEXT_GROUP_SHARE = 4;
   /**
    * In every context menu entry the item id is the track's position in the playlist;
    * onContextItemSelected dispatches on the group id and treats the item id as that position.
    */
   private static final int CONTEXT_GROUP_TRACK_INFO = 6;
   /**
    * The cache and playback groups are handled by onContextItemSelected like the others; their
    * numbers only have to differ from the other group ids.
    */
   private static final int CONTEXT_GROUP_CACHE_STREAM = 11;
   private static final int CONTEXT_GROUP_DOWNLOAD = 12;
   private static final int CONTEXT_GROUP_DELETE = 13;
   private static final int CONTEXT_GROUP_PLAY = 14;
   /**
    * These are instance finals rather than static ones, but they are still initialised with
    * constants, so Java allows them as case labels in onContextItemSelected.
    */
   private final int CONTEXT_GROUP_PAUSE = 16;
   private final int CONTEXT_GROUP_STOP = 17;
   private final int CONTEXT_GROUP_RETRY_CACHE = 18;
   private final int CONTEXT_GROUP_CLEAR_CACHE = 19;
   
   //Dialogs
   private final static int DIALOG_TRACK_INFO = 2;
   /**
    * Ids for managed dialogs: onCreateDialog builds each one once, and onPrepareDialog runs on
    * every showDialog, which is where the info fetch starts and where the info view gets filled.
    */
   private final static int DIALOG_GETTING_TRACK_INFO = 3;
   
   //Permissions
   private final int REQUEST_WRITE_SYSSETTINGS = 50;
   
   /**
    * Used as the title text when playback has stopped and the title currently shows something
    * other than the no_track string.
    */
   private static final String NO_CURRENT_TRACK = "";
   
   //----------  Static Members -------------------------------------------------------------------
   private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();
   
   private static boolean resumable = true;
   
   //----------  Other Member Variables -----------------------------------------------------------
    private boolean serviceBound = false;
    /**
     * Set before bindService so that a second onStart cannot start another bind while the first
     * connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * These flags gate both which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true the item is forced into
     * the toolbar.
     */
    private boolean shareMenuVisible = true;
    
    /**
     * Holds the id returned by AppNameProvider.getNameId, fetched once in onCreate (-1 means not
     * fetched yet), and is later passed to AppNameProvider.getName for the fallback share text.
     */
    int defaultColor = -1;
    /**
     * The context group id and track position of a sound-setting action waiting for permission.
     * They must survive the trip to the system settings screen and the permission dialog; -1 in
     * both means nothing is pending, and every deny, cancel or finish path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is played once, either when
     * the service connects or when refreshAdapter runs with a service present, and is then reset
     * to -1.
     */
    private int autoPlayTrack = -1;
    private int screenRotation = -1;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Taken from the binder's reference on connection, so it stays null until then and again after
     * onDestroy. onServiceDisconnected clears only serviceBound, leaving this field set.
     */
    private AudioService audioService;
    /**
     * The playlist shown in the list. When the service already holds the same playlist, the
     * service's instance replaces this one, so both sides then share one object and its current
     * index.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Toggled by the blinker's runnable to flash the elapsed time while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; task callbacks post dialog changes through it
     * so they run on the UI thread.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheMonitor pendingTask;
    /**
     * True when the track resource arrays need expansion through the playlist manager. It decides
     * whether onStop saves, whether onRestart reloads or re-expands, and whether the refresh menu
     * item exists; it is kept in saved state.
     */
    private boolean playlistExpandable;
    /**
     * Cancelled with interruption in onStop, and its loop checks isCancelled for each track.
     */
    private CacheSyncTask cacheTask;
    /**
     * Whether the refresh menu item is kept when the options menu is created; it is saved and
     * restored with instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner should start once the menu item exists; it is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    private MenuItem refreshItem;
    /**
     * When set and no autoPlayTrack is pending, the first track is played once the service and
     * playlist are both ready; onCreate clears it.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Track info dialog contents and visibility. They are saved in onSaveInstanceState and
     * restored in onCreate so the dialog can be refilled after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view; it is captured on save and
     * reapplied after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched. It is saved as the GettingTrackInfo parcelable so that,
     * after recreation, onCreate treats the fetch as still needed.
     */
    AudioItem pendingItem;
    /**
     * Currently running metadata fetch. onDestroy and the progress dialog's cancel listener cancel
     * it, and showTrackInfo drops it when a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose HTML info lookup completed, so a repeat request for the
     * same uri shows empty info at once instead of looking up again. volatile makes a write from a
     * task callback visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * Connection to the audio playback service. On connect it hands our playlist to the service or
     * adopts the service's copy, then starts any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder) binder;
            // The reference can still yield null, so audioService may remain null; every use below
            // checks for it.
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            
            // Refreshes the controls first so the seek bar, times and buttons match the service
            // before the playlist is reconciled.
            updateControls();
            
            if (audioService != null) {
                // A paused service that already holds our playlist shows the flashing time
                // straight away, as it would after a Paused broadcast.
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == 
                                                    AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                // A service with no tracks takes our playlist, starting at position 0 with
                // auto-resume off.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    
                } else {
                    // When the service already plays this playlist, its instance is adopted so the
                    // list rows show its current index and state; the adapter is repointed at it.
                    // A different playlist in the service is left alone.
                    if (playlist.isSameSource(serviceList)) {
                        playlist = serviceList;
                        
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }
                }
                
                // A pending auto-play track takes priority over refreshPending, and either path
                // clears both so nothing plays twice on a later reconnect.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                    
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            
            // The indicators are drawn from the stored modes, which getShuffleMode and
            // getRepeatMode read from preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        
        // Only the flag is cleared; onStart checks it together with serviceBinding before binding
        // again.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it selects the working cache file and then
     * merges in this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;
            
            // The current file has to be set before loadAndMerge, so the merge lands in the
            // selected working file.
            cacheService.setCurrentFile("audio_cache.dat");
            
            cacheService.loadAndMerge("Audio219818_cache.dat");
            startCacheSync();
        }
        
        // pendingTask is dropped along with the flag because it belongs to the lost connection.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingTask = null;
        }
    };
    /**
     * Each tick of the blink timer flips the elapsed-time view between visible and invisible. It
     * is started on Paused and stopped by stopBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed time once, then reposts itself after 1000 ms while the
     * service reports playing. It stops on its own when playback stops, the service is gone, or
     * onStop has nulled progressBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // The loop only continues while audioService is non-null; once onDestroy clears it,
            // the chain ends.
            if (audioService == null) {
                return;
            }
            if (progressBar != null) {
                final int currentSecs = audioService.getCurrentPosition();
                String timeStr = "";
                // A position of -1 means unknown: the time shows "0:00", and -1 is still handed to
                // the seek bar.
                if (currentSecs != -1) {
                    progressBar.setProgress(currentSecs);
                    timeStr = TimeFormatter.format(currentSecs);
                } else {
                    progressBar.setProgress(currentSecs);
                    timeStr = "0:00";
                }
                setCurrentTimeText(timeStr);
                
                // It reposts only while playing, so a pause or stop ends the chain; updateControls
                // starts it again.
                final boolean playing = audioService.isPlaying();
                if (playing) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Both colours start with the same constant until applyToolbarColors replaces them from the
     * theme or the palette swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * Mirrors the title text last set through setTitleText. It is compared against the no_track
     * string in several places to decide whether a title may be replaced, and it is saved with
     * instance state.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
   
   //----------  Methods -------------------------------------------------------------------------
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be assigned before execute, because doInBackground and onPostExecute both
         * dereference it.
         */
        Audio219818 activity;
        /**
         * Nothing is refreshed on cancel; onPostExecute is not called for a cancelled task.
         */
        protected final void onCancelled() { }
        
        protected final Boolean doInBackground(Void... params) {
            final Playlist playlist = activity.playlist;
            // With no playlist or no cache service there is nothing to reconcile, so the task
            // reports no change.
            if (playlist == null || activity.cacheService == null) {
                return Boolean.valueOf(false);
            }
            
            // Both preferences are read once per run, so a change during the loop takes effect
            // only on the next run.
            final boolean downloadEnabled = ConnectionPrefs.isCacheEnabled();
            final boolean streamEnabled = ConnectionPrefs.isAutoDownloadEnabled();
            
            // True whenever the audio service is bound, whether or not anything is playing; it
            // picks which of the two loops runs.
            final boolean playlistHasActiveTrack = activity.audioService != null;
            boolean changed = false;
            
            if (playlistHasActiveTrack) {
                // If the service is on another playlist, a placeholder from AudioItem.empty() is
                // used for matching instead of the service's current item.
                boolean playlistIsActive = activity.playlist.isSameSource(activity.audioService.getPlaylist());
                AudioItem activeItem = playlistIsActive ? activity.audioService.getCurrentItem() : 
                                                                                AudioItem.empty();
                
                final int count = activity.playlist.size();
                // isCancelled is checked for each track so that cancel(true) from onStop stops the
                // pass partway through the list.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        final String fileUri = item.url;
                        final boolean itemIsActive = item.matches(activeItem);
                        
                        // Only uris the cache service already tracks are touched; untracked tracks
                        // are skipped entirely.
                        if (activity.cacheService.isTracked(fileUri)) {
                            final CacheItem ci = activity.cacheService.getCacheItem(fileUri);
                            // A cached record loses its flag when downloading is disabled or its
                            // cache file is missing, for example after the file was deleted
                            // outside the app.
                            if (ci.pinned) {
                                boolean cacheAllowed = false;
                                if (activity.cacheService != null) {
                                    if (ci.fileName != null && ci.fileName.length() > 0) {
                                        final String cachePath = activity.cacheService.getCachePath(ci.fileName);
                                        cacheAllowed = new File(cachePath).exists();
                                    }
                                }
                                if (!downloadEnabled || !cacheAllowed) {
                                    activity.cacheService.setItemFlag(fileUri, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean canPlayOnDevice = false;
                                if (activity.cacheService != null) {
                                    if (ci.fileName != null && ci.fileName.length() > 0) {
                                        final String cachePath = activity.cacheService.getCachePath(ci.fileName);
                                        canPlayOnDevice = new File(cachePath).exists();
                                    }
                                }
                                if (downloadEnabled && canPlayOnDevice) {
                                    activity.cacheService.setItemFlag(fileUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            
                            final CacheItem.CacheState status = ci.state;
                            // Queued items start downloading when streaming is enabled, but only
                            // for downloadable, non-live tracks.
                            if (streamEnabled && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.url);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || 
                                status == CacheItem.CacheState.STREAMING) {
                                
                                // A PLAYING or STREAMING mark on any track other than the
                                // service's current one, or on any track when the service is on
                                // another playlist, is downgraded to STOPPED.
                                if (!playlistIsActive || !itemIsActive) {
                                    activity.cacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            } 
                        }
                        
                        // The active track's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other service state leaves the
                        // record unchanged.
                        if (playlistIsActive && itemIsActive) {
                            if (activity.audioService.isPlaying()) {
                                final CacheItem.CacheState status = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                activity.cacheService.setItemStatus(fileUri, status);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                final CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                                activity.cacheService.setItemStatus(fileUri, status);
                                changed = true;
                            }
                        }
                    }
                }
                
            } else {
                // With no audio service only the cache-flag and DOWNLOADED checks apply, and
                // playback marks are left alone.
                final int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        final String fileUri = item.url;
                        if (activity.cacheService.isTracked(fileUri)) {
                            final CacheItem ci = activity.cacheService.getCacheItem(fileUri);
                            if (ci.pinned) {
                                boolean cacheAllowed = false;
                                if (activity.cacheService != null) {
                                    if (ci.fileName != null && ci.fileName.length() > 0) {
                                        final String cachePath = activity.cacheService.getCachePath(ci.fileName);
                                        cacheAllowed = new File(cachePath).exists();
                                    }
                                }
                                // Example: a cached record with an existing file and downloads
                                // enabled hits continue, so the changed flag below is not set for
                                // it.
                                if (!downloadEnabled || !cacheAllowed) {
                                    activity.cacheService.setItemFlag(fileUri, false);
                                } else {
                                    continue;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean canPlayOnDevice = false;
                                if (activity.cacheService != null) {
                                    if (ci.fileName != null && ci.fileName.length() > 0) {
                                        final String cachePath = activity.cacheService.getCachePath(ci.fileName);
                                        canPlayOnDevice = new File(cachePath).exists();
                                    }
                                }
                                if (downloadEnabled && canPlayOnDevice) {
                                    activity.cacheService.setItemFlag(fileUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            } else {
                                // Records that are neither cached nor DOWNLOADED are skipped
                                // without marking a change.
                                continue;
                            }
                            // Reached after a cached flag is cleared or a DOWNLOADED record is
                            // updated.
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }
        
        @Override
        protected final void onPostExecute(Boolean result) {
            // A task cancelled after its background work finished still skips the redraw.
            if (!isCancelled()) {
                if (result.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * Handles the playlist manager's load, expand and error broadcasts by swapping in the
     * delivered playlist, pushing it to the service and redrawing the list and indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The sync decision is made against the old playlist before it is replaced: the
            // service takes the new one only if it had none or held the same playlist as this
            // screen.
            if ("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needSync = false;
                if (audioService != null) {
                    final Playlist asPlaylist = audioService.getPlaylist();
                    if (asPlaylist == null || asPlaylist.isSameSource(playlist)) {
                        needSync = true;
                    }
                }
                
                // The modes come from preferences and override whatever the loaded file carried,
                // so the user's last choice wins.
                final Playlist.RepeatMode repeatMode = Audio219818.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio219818.this.getShuffleMode();
                
                // The manager hands its result over through a static slot rather than the intent.
                final Playlist loadedPlaylist = Audio219818_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncPlaylist(playlist);
                    
                    Audio219818.this.refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    savePlaylist();
                    
                    // needSync is only true when audioService was non-null, so this dereference
                    // cannot hit a null service.
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    
                    Audio219818.this.updateControls();
                    
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
                
            } else if ("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist, one is built by expanding the resource arrays.
                expandPlaylist();
                
            } else if ("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that the list is not saved here (the expand request
                // already asked the manager to save) and the controls are not refreshed.
                boolean needSync = false;
                if (audioService != null) {
                    final Playlist asPlaylist = audioService.getPlaylist();
                    if (asPlaylist == null || asPlaylist.isSameSource(playlist)) {
                        needSync = true;
                    }
                }
                
                final Playlist.RepeatMode repeatMode = Audio219818.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio219818.this.getShuffleMode();
                
                final Playlist loadedPlaylist = Audio219818_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncPlaylist(playlist);
                    
                    Audio219818.this.refreshAdapter();
                    
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                
                // Stopped even when no playlist was delivered, so a failed expansion cannot leave
                // the spinner running.
                stopRefreshSpinner();
                
            } else if ("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaylistStatus, so the extra has to carry one of its names.
                final String status = intent.getStringExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error needs a UI change here; load and save errors are
                    // ignored.
                    final PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                        
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                        
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev341420.app698346.SetRingtoneService.RINGTONE_SET".equals(action)) {
                
            } else if ("com.mivorio.dev341420.app698346.SetRingtoneService.ERROR".equals(action)) {
                
            }
        }
    }
    
    /**
     * Applies the audio service's state, position, title and error broadcasts to the control bar,
     * but only while the service is on this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            // Broadcasts about another playlist are ignored entirely, so one screen does not show
            // another's playback.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            
            if ("com.mivorio.dev341420.app698346.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app698346.extra.PLAYER_TYPE", 0);
                // The STATE extra is required: enum valueOf throws NullPointerException for a null
                // name and IllegalArgumentException for an unknown one.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                
                switch (state) {
                case Preparing:
                    // A new track is being prepared, so the title is taken from the service, the
                    // pause button is shown and the position is reset before any position
                    // broadcast arrives.
                    if (audioService != null) setTitleText(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (progressBar != null) progressBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) blinker.start();
                    break;
                // onStop nulls progressBar, so it is looked up again here before being reset.
                case Stopped:
                    if (progressBar == null) {
                        progressBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title changes only if it is not already the no_track text, which keeps
                    // that wording.
                    if (statusText != null && !statusText.equals(Audio219818.this.getString(
                                                            R.string.no_track))) {
                        setTitleText(NO_CURRENT_TRACK);
                    }
                    break;
                default:
                    break;
                }
                
                // Row indicators depend on the playback state, so the list is redrawn after every
                // state change; recyclerView is set in onCreate and assumed present.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                
            } else if ("com.mivorio.dev341420.app698346.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev341420.app698346.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                
            } else if ("com.mivorio.dev341420.app698346.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio219818.this.getString(R.string.no_track);
                    
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(Audio219818.this.getString(
                                R.string.no_track))) {
                            text = NO_CURRENT_TRACK;
                        }
                    }
                }
                setTitleText(text);
                
            } else if ("com.mivorio.dev341420.app698346.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTitleText(errorText);
                }
            }
        }
    }
    
    /**
     * A background of -1 means the swatch has no colour, so the control bar keeps its background.
     * The foreground is passed on, where -1 means the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout bg = (LinearLayout) findViewById(R.id.music_controls);
            if (bg != null) {
                bg.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }
    
    private void applyToolbarColors(int foregroundColor) {
        // -1 means no swatch colour, so the foreground comes from the toolbar theme. If that theme
        // attribute does not resolve, the previous activeColor stays.
        if (foregroundColor == -1) {
            final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.wrapTheme(this, theme));
            }
        } else {
            activeColor = foregroundColor;
        }
        inactiveColor = activeColor;
        
        // inactiveColor is a dimmed form of activeColor when the toolbar theme resolves; otherwise
        // it equals activeColor.
        final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.wrapTheme(this, theme), activeColor);
        }
        
        // Each control is looked up and tinted only if present, since the controls stub may not
        // have been inflated.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView trackPlayTime = (TextView) findViewById(R.id.time_current);
        if (trackPlayTime != null) {
            trackPlayTime.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start tinted inactive; updateShuffleIndicator and
        // updateRepeatIndicator later repaint them for the current modes.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_total);
        if (trackTime != null) {
            trackTime.setTextColor(activeColor);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219818_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Parent class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
       return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Asks the static helper shared by all instances, passing "material".
     */
    @Override
    protected boolean isParentReachable() {
       return sharedHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Called on return from the system write-settings screen. If permission was granted, the
     * pending sound-setting action continues with the storage check; if not, it is dropped. The
     * superclass always sees the result as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SYSSETTINGS) {
            // Checking canWriteSettings again, rather than trusting resultCode, decides the
            // outcome.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds "audio_event" from the lower-cased type name.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Sets up views, restores saved state, reads the auto-play extra and either builds the
     * playlist directly or starts loading it. Service binding and receiver registration are left
     * to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Obtained here because onStart registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio219818_activity_title);
        
        // The controls are a ViewStub that is inflated once; if inflation yields nothing the stub
        // is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            controlsStub.setInflatedId(View.NO_ID);
             
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton stopButton = (ImageButton) findViewById(R.id.prev);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton playNextButton = (ImageButton) findViewById(R.id.next);
        if (playNextButton != null) {
            playNextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        
        // recyclerView is assumed to exist; many later methods call getAdapter on it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // -1 marks the value as not fetched yet.
        if (defaultColor == -1) {
            defaultColor = AppUtils.getAppNameResId(this);
        }
        
        // True when the info dialog was showing or a fetch was in progress, so the expandable
        // playlist is loaded with a maximum age of 0 instead of one day.
        boolean needFetchTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needFetchTrackInfo = showingTrackInfo;
            
            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            // A non-null pending item means a fetch was interrupted, which also counts as needing
            // track info.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) needFetchTrackInfo = true;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // The last title is shown again immediately, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTitleText(statusText);
            
            // These three flags decide how the refresh menu item and its spinner are rebuilt.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        // A recreated screen has played its launch track already.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        // A refresh-triggered play never carries over from an earlier instance.
        refreshPending = false;
        // When the manager has not started in this process, an expandable playlist is loaded from
        // its saved file; otherwise the playlist is built synchronously from the resource arrays
        // and shown at once.
        if (!Audio219818_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio219818_track_types, R.array.Audio219818_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is one day. While track info matters, 0 is passed instead.
                final long maxAge = showingTrackInfo || needFetchTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // The path, source, modes and owner class given here are the same as those
                // expandPlaylist sets.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio219818/playlist_698346_341420_219818";
                expander = expander.fromResources(this, R.array.Audio219818_track_files, R.array.Audio219818_track_titles, 
                                         R.array.Audio219818_track_descriptions, R.array.Audio219818_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = Audio219818.this.getClass().getName();
                
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // A fresh launch recomputes whether the playlist can be expanded; a restored one keeps
            // its saved flags. No playlist is built in this branch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio219818_track_types, 
                                                      R.array.Audio219818_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is still running, the spinner is restarted, or deferred until the
            // menu exists.
            if (Audio219818_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        
        // Gives the controls the theme colours until onToolbarSwatchReady supplies palette
        // colours.
        applyToolbarColors(-1); //Restore default colors until a swatch callback occurs
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Creates the adapter on first use or repoints it at the current playlist, restores the saved
     * scroll position, and then starts a pending auto-play or refresh play if the service is free.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private void refreshAdapter() {
        if (recyclerView == null) return;
        startCacheSync();
        
        // The adapter is created only once; afterwards only its playlist is swapped, which keeps
        // the same adapter instance attached.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, 
                                                                  R.layout.audio_list_row_audio219818);
            recyclerView.setAdapter(adapter);
            
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        
        // Restores the first fully visible row stored by savePlaylistState, or 0 if none was
        // stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Example: with autoPlayTrack 3 while the service plays another list (neither
                // stopped nor paused), nothing plays but the index is still reset to -1. A stopped
                // service, or one paused on another playlist, plays track 3.
                if (audioService.isStopped() || (audioService.isPaused() && 
                    !playlist.isSameSource(audioService.getPlaylist()))) {
                
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                
            } else if (refreshPending) {
                // The same rule applies to a refresh play, which starts from track 0.
                if (audioService.isStopped() || (audioService.isPaused() && 
                    !playlist.isSameSource(audioService.getPlaylist()))) {
                    playTrack(0);
                }
            } else {
                return;
            }
            refreshPending = false;
        }
    }
    
    /**
     * Binds the audio service if it is not already bound or binding, registers the three local
     * receivers once each, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        // Refreshed on every start so changes made elsewhere apply.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // The two flags together stop a second bind while one is outstanding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            
            // The bind intent carries the START action and the same player type extra that play
            // intents use.
            Intent bindIntent = new Intent("com.mivorio.dev341420.app698346.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app698346.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev341420.app698346.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev341420.app698346.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        
        // Each receiver is created only when its field is null; onStop nulls the fields after
        // unregistering, so registrations never pile up.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app698346.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app698346.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app698346.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app698346.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app698346.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app698346.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app698346.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        // Brings the controls in line with the service, or resets them to idle if the service has
        // not connected yet.
        updateControls();
    }
    
    /**
     * When coming back to an expandable playlist, the manager's last status decides what happens:
     * finished expansions are expanded again, saved playlists are reloaded with a one-day maximum
     * age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.resume();
            
            final PlaylistStatus status = Audio219818_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist(); 
                
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the playlist if the manager is idle, cancels the cache pass, unbinds the service,
     * unregisters the receivers and drops cached view references so they are looked up again
     * later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        // The save is skipped while the manager is busy with another operation.
        if (playlistExpandable) {
            if (!Audio219818_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        // Cancelled with interruption because its loop reads activity state that is being torn
        // down.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // serviceBinding is cleared too, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        // Each receiver field is nulled after unregistering so onStart registers a fresh instance.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // A null titleView makes updateControls take the title from the service again on the next
        // refresh.
        titleView = null;
        progressBar = null;
        
        // This also clears refreshSpinning, so a stopped activity does not restart the spinner
        // when the menu is rebuilt.
        stopRefreshSpinner();
    }
    
    /**
     * Keeps or removes the share and refresh items according to the flags, and starts a spinner
     * that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the refresh action exists; elsewhere the spinner methods
        // use a null refreshItem to mean not ready.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Saves the info dialog contents, the pending fetch, the spinner and refresh flags and the
     * title. The keys must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The pending item is stored only when a fetch is in progress, so onCreate's null check
        // tells the two cases apart.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken live from the dialog's scroll view only while the dialog
        // shows; otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        // Saved as refreshSpinning, which is true only while a spinner start is still deferred.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * The scroll position, player state and current index are written to the activity's
     * preferences on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Written before the activity can be killed, so refreshAdapter can scroll back to the
        // stored row.
        savePlaylistState();
        retainingInstance = false;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Stops any metadata fetch and the blink timer, and drops references to the pending item and
     * the service. Unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        
        // Cleared after the fetch is cancelled so a late callback has nothing left to show.
        pendingItem = null;
        
        audioService = null;
        blinker.stop();
        
        super.onDestroy();
    }
    
    /**
     * Clears refreshSpinning so neither onCreateOptionsMenu nor saved state restarts the spinner
     * later.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }
    
    /**
     * refreshSpinning is true only while the start is deferred; once the item exists the flag is
     * cleared.
     */
    void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
            
        } else {
            // The menu item isn't ready yet; start the spinner once it is created
            refreshSpinning = true;
        }
    }
    
    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to playlistReceiver.
     */
    private void loadPlaylist(long freshness) {
        final Intent loadIntent = new Intent("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.action.LOAD", null, 
                                                                this, Audio219818_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", "Audio219818_playlist.json");
        // The age limit is in milliseconds, such as 86,400,000 (one day) from onCreate or 0 when
        // track info is needed.
        loadIntent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.MAX_AGE_MILLISECS", freshness);
        
        startService(loadIntent);
    }
    
    /**
     * Builds an empty playlist carrying the path, modes and owner class, hands it to the manager
     * through its static slot, and starts the expansion from the resource array ids. The result
     * arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.action.EXPAND", null, 
                                                        getApplicationContext(), Audio219818_PlaylistManager.class);
        
        // Expansion saves its result, which is why the EXPANDED handler does not save again.
        final boolean saveAfterExpanding = true;
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.storageKey = "Audio219818/playlist_698346_341420_219818";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = Audio219818.this.getClass().getName();
        
        final Playlist playlist = expander.build();
        // Placed in the static slot before startService, so the manager has it when the intent
        // arrives.
        Audio219818_PlaylistManager.setCurrentPlaylist(playlist);
        
        // The manager receives resource ids rather than the arrays themselves.
        expandIntent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219818_track_files);
        expandIntent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219818_track_titles);
        expandIntent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219818_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219818_track_types);
        
        expandIntent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", "Audio219818_playlist.json");
        expandIntent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
        
        startService(expandIntent);
        // Started after the request so the spinner shows as soon as the menu item exists.
        startRefreshSpinner();
    }
    
    /**
     * Hands the current playlist to the manager through its static slot and asks it to write the
     * JSON file. The slot is filled before startService, so the manager can find it.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.mivorio.dev341420.app698346.Audio219818.PlaylistManager.action.SAVE", null, 
                                                            this, Audio219818_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", "Audio219818_playlist.json");
        
        Audio219818_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(saveIntent);
    }
    
    /**
     * Stores the first fully visible row, the playlist's player state and its current index in the
     * activity's own preferences, written synchronously with commit.
     */
    void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list, is stored as 0 so refreshAdapter always
            // gets a valid position.
            final int firstIndex = index == RecyclerView.NO_POSITION ? 0 : index;
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    
                    if (playlist != null) {
                        // Player state and current index are written only when a playlist exists;
                        // the list index is written regardless.
                        editor.putString("playbackState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Handles refresh, share, repeat, shuffle, go-to-track and stop. Any item not marked handled
     * is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        
        switch (item.getItemId()) {
        // The scroll position is saved before expanding so that it survives the list being
        // refilled.
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            
            getEventAction();
            getActivityTitleForAnalytics();
            success = true;
            break;
            
        // A prepared service supplies the now-playing title, with the stream uri appended for
        // remote items; otherwise the playlist's current item is described.
        case R.id.share:
            String shareMsg = "";
            if (audioService != null && audioService.isPrepared()) {
                final String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(Audio219818.this.getString(
                    R.string.no_track))) {
                    
                    shareMsg = Audio219818.this.getString(R.string.listening_to, title);
                }
                // Example: with title "Song" on a remote item, the text is the listening_to string
                // filled with "Song", then a space and the uri.
                final AudioItem item5 = audioService.getCurrentItem();
                if (item5 != null && item5.isShareable()) {
                    if (shareMsg.length() > 0) shareMsg += " ";
                    shareMsg += item5.url;
                }
            } else {
                // The fallback needs a current index other than -1; buildTrackTitle wraps a
                // non-empty result in the listening_to string.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem item5 = playlist.getCurrentItem();
                    shareMsg = buildTrackTitle(item5);
                }
            }
            // With no message, the share text names the app through AppNameProvider, using the id
            // kept in defaultColor.
            if (shareMsg.length() == 0) {
                shareMsg = Audio219818.this.getString(R.string.listening_to, 
                                         AppUtils.getName(this, defaultColor));
            }
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
            startActivity(shareIntent);
            success = true;
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                success = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                success = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                success = true;
            }
            break;
        case R.id.shuffle_mode_off:
            // The shuffle items leave success false, so the superclass also receives them after
            // the mode is set.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            
        // This item only shows a toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            success = true;
            break;
            
        // Stop goes through the service's own stop action; with no service nothing happens, but
        // the item still counts as handled.
        case R.id.stop:
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), 
                                                      null, this, audioService.getClass());
                startService(stopIntent);
            }
            success = true;
            break;
        }
        
        if (!success) {
            if (super.onOptionsItemSelected(item)) {
                success = true;
            }
        }
        
        return success;
    }
    
    /**
     * For the fetching dialog, starts the metadata lookup chosen by track type. For the info
     * dialog, fills each section and hides the ones that are empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        // The fetch starts here, each time the progress dialog is shown, using pendingItem set by
        // the context menu.
        if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get an HTML lookup only when their uri differs from lastBadHtml; a
                // repeated uri shows empty info at once.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.url)) {
                        this.pendingItem = item;
                        final HtmlTrackInfoTask.TrackListener callback = new Audio219818_HtmlTrackInfoCallback(this, item);
                        final HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(callback);
                        metadataTask = htmlTask;
                        htmlTask.execute(new String[] { item.url });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    
                    final MetadataListener callback = new Audio219818_LocalTrackInfoCallback(this, item);
                    
                    // Bundled tracks are read through an asset file descriptor; any other track is
                    // fetched from its uri.
                    if (item.isAsset()) {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        metadataTask = assetTask;
                        try {
                            final String filename = item.url;
                            final String assetFolder = playlist != null ? playlist.folder : null;
                            // Example: assetFolder "audio" and uri "a.mp3" give "audio/a.mp3"; a
                            // null or empty folder leaves just "a.mp3".
                            final String fileUri = (assetFolder != null && !"".equals(assetFolder) ? 
                                                                      assetFolder + "/" + filename : filename);
                            
                            AssetFileDescriptor fd = getAssets().openFd(fileUri);
                            assetTask.execute(new AssetFileDescriptor[] { fd });
                            
                        } catch (IOException ioe) {
                            // On a read failure the fetch state is cleared and the info dialog is
                            // still shown, with empty metadata.
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            
                            // The progress dialog is removed through a posted runnable, so the
                            // removal runs after the current prepare pass.
                            if (handler != null) {
                                handler.post(new Audio219818_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        final StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] { item.url });
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next loop pass.
                if (handler != null) {
                    handler.post(new Audio219818_TrackInfoFailure(this));
                }
            }
            
        } else if (id == DIALOG_TRACK_INFO) {
            // The view is filled only while showingTrackInfo is set, using the fields that
            // showTrackInfo or onCreate filled.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView1 = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView1 != null) {
                        // A missing or empty title is shown as the track_has_no_title string.
                        String s = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
                                     trackInfoTitle : getString(R.string.track_has_no_title));
                        textView1.setText(s);
                    }
                    
                    // Each section has a heading, a divider line and a text; all three are shown
                    // when the value is non-empty and hidden otherwise. The same pattern repeats
                    // for album, year, stream info and description.
                    View infoView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (infoView != null) infoView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView2 != null) {
                            textView2.setText(trackInfoArtist);
                            
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoView != null) infoView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                    
                    infoView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (infoView != null) infoView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView2 != null) {
                            textView2.setText(trackInfoAlbum);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoView != null) infoView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                    
                    infoView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (infoView != null) infoView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView2 != null) {
                            textView2.setText(trackInfoYear);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoView != null) infoView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                    
                    infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (infoView != null) infoView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView2 != null) {
                            textView2.setText(trackInfoShoutcast);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoView != null) infoView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                    
                    infoView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (infoView != null) infoView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView2 != null) {
                            textView2.setText(trackInfoDescription);
                            textView2.setVisibility(View.VISIBLE);
                            
                            // The scroll is posted so that it runs after the description has been
                            // laid out; scrolling earlier could fall short of the stored offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable()
                                {         
                                    public void run()
                                    {               
                                        scrollView.scrollTo(0, trackInfoScrollY);            
                                    }
                                }); 
                            }
                            
                            // This early return skips nothing, because the description is the last
                            // section.
                            return;
                        }
                    } else {
                        if (infoView != null) infoView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Builds the indeterminate progress dialog used while fetching, and the info dialog whose
     * inflated view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progDialog = new ProgressDialog(this);
            progDialog.setMessage(getString(R.string.getting_track_info));
            progDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // show creates it fresh.
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog)
                {
                    // Only a running fetch is cancelled, and only then is the dialog removed.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        
                        pendingItem = null;
                        
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progDialog;
            break;
            
        case DIALOG_TRACK_INFO:
            final LayoutInflater factory = LayoutInflater.from(this);
            // Inflated once per dialog creation; onPrepareDialog fills this same view.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                // Dismissing by button or by cancelling both clear showingTrackInfo, so recreation
                // does not reopen the dialog.
                public void onClick(DialogInterface dialog, int which) { 
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface arg0) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
            
        // Other ids are left to the superclass.
        default:
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    /**
     * Checks the shuffle and repeat submenu items that match the modes stored in preferences each
     * time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL counts as on.
                final boolean shuffle = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
                final MenuItem checkable = subMenu.findItem(shuffle ? R.id.shuffle_mode_on : 
                                                                        R.id.shuffle_mode_off);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF is the starting value, so a mode outside the switch checks repeat_mode_off.
                int id = R.id.repeat_mode_off;
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                }
                
                final MenuItem checkable = subMenu.findItem(id);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Applies a repeat mode to the service and to the local playlist, repaints the indicator,
     * stores the mode's name under REPEAT_MODE, and shows a toast if a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            // The service receives the mode even when it is playing another playlist.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        
        // The mode is stored in the shared preferences file from getPrefs, so getRepeatMode sees
        // it on any later call.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    
    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, reshuffling when
     * it is turned on, then repaints the indicator and stores the mode's name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        // The service's playlist is updated separately, because it may be a different object from
        // ours.
        final Playlist asPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (asPlaylist != null) {
            asPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                // When sharesShuffleOrder reports that the service's list already follows ours, no
                // second shuffle runs, so the two orders cannot drift apart.
                if (playlist != null && asPlaylist.hasSameTracks(playlist)) {
                    needShuffle = false;
                }
                if (needShuffle) {
                    asPlaylist.shuffle();
                }
            }
        }
        
        // The indicator is repainted even when neither playlist exists, so the display follows the
        // stored preference.
        updateShuffleIndicator(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    
    /**
     * A named preferences file holds the shuffle and repeat modes, separate from the
     * activity-scoped preferences that hold list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev341420.app698346.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Returns the shuffle mode stored in preferences, defaulting to SEQUENTIAL; the playlist or
     * service is consulted only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that is not a ShuffleMode makes valueOf throw, so only names written
            // by setShuffleMode should be stored under this key.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode : 
                   audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    
    /**
     * Repeat counterpart of getShuffleMode: preferences first with OFF as the default, then the
     * playlist, then the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            mode = playlist != null ? playlist.repeatMode : audioService != null ? audioService.getRepeatMode() : 
                                                                         Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    
    /**
     * Tints the shuffle indicator with the active colour when shuffling and the inactive colour
     * otherwise, setting the standard shuffle icon in the inactive cases.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
                
            // SHUFFLE keeps whatever drawable is present and changes only the tint.
            case SHUFFLE:
                color = activeColor;
                break;
                
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Picks the repeat icon and tint for a mode: the repeat-one icon for ONE_TRACK, the plain icon
     * for the others, and the active colour unless repeat is off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color; 
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
                
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
                
            // ONE_TRACK is the only mode with its own icon.
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
                
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Fills a row's context menu. Each entry's item id is the row position, and the
     * permission-gated sound entries appear only when their flags allow them.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position or a missing playlist leaves the menu empty.
        if (playlist != null  && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, so it is hidden on devices whose phone type
            // is NONE.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, 0, 
                                                                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Dispatches context menu choices by group id, using the item id as the track position.
     * Handled groups return true, and anything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // An item id of -1 carries no track position, so the superclass handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        
        final int group = item.getGroupId();
        Intent intent = null;
        switch (group) {
        case CONTEXT_GROUP_PLAY:
        // Group 15 is handled the same way as play.
        case 15:
            playTrack(id);
            
            getEventAction();
            getActivityTitleForAnalytics();
            break;
            
        // Pause and stop apply only when the chosen row is the current track of the playlist the
        // service holds; otherwise nothing happens, though the item still counts as handled.
        case CONTEXT_GROUP_PAUSE:
            if (audioService != null && playlist != null) {
                final Playlist asPlaylist = audioService.getPlaylist();
                if (playlist.isSameSource(asPlaylist) && playlist.isCurrentIndex(id)) {
                    
                    // The start position is reset and auto-resume turned off before the command,
                    // as in the other direct commands.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    
                    intent = new Intent(audioService.getPauseAction(), 
                                                 null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case CONTEXT_GROUP_STOP:
            if (audioService != null && playlist != null) {
                final Playlist asPlaylist = audioService.getPlaylist();
                if (playlist.isSameSource(asPlaylist) && playlist.isCurrentIndex(id)) {
                    
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    
                    intent = new Intent(audioService.getStopAction(), 
                                                 null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        // Resets the track's recorded download progress to 0; when the track is the active one,
        // playback also seeks back to the start. The list is redrawn only if something changed.
        case CONTEXT_GROUP_RETRY_CACHE:
            if (audioService != null && playlist != null) {
                final Playlist asPlaylist = audioService.getPlaylist();
                
                boolean needRefresh = false;
                final boolean activeTrack = playlist.isSameSource(asPlaylist) && playlist.isCurrentIndex(id);
                
                if (activeTrack) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    // A seek to 0 restarts the active track along with its cache progress.
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setDownloadProgress(playlist.getUrl(id), 0);
                    }
                    needRefresh = true;
                    
                } else {
                    if (cacheService != null) {
                        cacheService.setDownloadProgress(playlist.getUrl(id), 0);
                        needRefresh = true;
                    } 
                }
                if (needRefresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            break;
        // Starts caching a downloadable, non-live track. A play intent for that track is wrapped
        // in a PendingIntent and handed to the cache service for auto-play; without a bound cache
        // service the same request goes out as a DOWNLOAD intent.
        case CONTEXT_GROUP_CACHE_STREAM:
            if (playlist != null) {
                final AudioItem item3 = playlist.getItem(id);
                if (item3 != null && item3.isCacheable() && !item3.type.isLiveStream()) {
                    // Each PendingIntent gets its own code from RequestCodes.next(), so the play
                    // intent and the load intent stay separate.
                    final int requestCode = RequestCodes.next();
                    final Playlist source = playlist;
                    final String title = item3.title;
                    
                    intent = new Intent("com.mivorio.dev341420.app698346.audio.action.PLAY", null, 
                                                this, AudioService.class);
                    intent.putExtra("com.mivorio.dev341420.app698346.extra.TRACK_INDEX", id);
                    intent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYER_TYPE", 0);
                    if (source != null) {
                        intent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYLIST_ID", source.id);
                    }
                    intent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYLIST_MANAGER_PREFIX", 
                                                  Audio219818_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.mivorio.dev341420.app698346.extra.TITLE", title);
                    }
                    
                    // A pending load intent for this screen's playlist file travels in the play
                    // intent along with the manager prefix and playlist id.
                    final Intent loadIntent = Audio219818_PlaylistManager.createLoadIntent(this, 
                                                                  "Audio219818_playlist.json");
                    intent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYLIST_LOAD_INTENT", 
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    
                    // With flags 0 the system may return an existing matching PendingIntent. A
                    // null result means neither download path is started and an error toast is
                    // shown instead.
                    final PendingIntent autoplayPending = 
                                   PendingIntent.getService(this, requestCode, intent, 0);
                    if (autoplayPending != null) {
                        // A bound cache service takes the request directly; otherwise an
                        // intent-started service receives the same request.
                        if (cacheService != null) {
                            cacheService.startDownload(item3.url, false, true, autoplayPending);
                        } else {
                            final Intent cacheIntent = new Intent("com.mivorio.dev341420.app698346.AudioCache.action.DOWNLOAD", 
                                                            null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev341420.app698346.extra.FROM_URI", item3.url);
                            cacheIntent.putExtra("com.mivorio.dev341420.app698346.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev341420.app698346.extra.AUTOPLAY_INTENT", 
                                                         autoplayPending);
                            startService(cacheIntent);
                        }
                        getEventAction();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
                                                               Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            
        // Queues a plain download with no auto-play, through the bound cache service or through a
        // DOWNLOAD intent with AUTOPLAY false.
        case CONTEXT_GROUP_DOWNLOAD:
            if (playlist != null) {
                final AudioItem item4 = playlist.getItem(id);
                if (item4 != null) {
                    // Live streams and non-downloadable items are ignored without feedback.
                    if (item4.isCacheable() && !item4.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item4.url);
                        } else {
                            final Intent cacheIntent = new Intent("com.mivorio.dev341420.app698346.AudioCache.action.DOWNLOAD", 
                                                         null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev341420.app698346.extra.FROM_URI", item4.url);
                            cacheIntent.putExtra("com.mivorio.dev341420.app698346.extra.AUTOPLAY", false); 
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;
        // Cancelling a download needs the bound cache service; without one nothing happens.
        case CONTEXT_GROUP_DELETE:
            if (playlist != null && cacheService != null) {
                AudioItem playlistItem = playlist.getItem(id);
                if (playlistItem != null) {
                    cacheService.cancelDownload(playlistItem.url);
                }
            }
            break;
        // Removes the track's cached copy, through the bound service or through a DELETE intent
        // carrying the uri.
        case CONTEXT_GROUP_CLEAR_CACHE:
            if (playlist != null) {
                AudioItem item5 = playlist.getItem(id);
                if (item5 != null) {
                    if (cacheService != null) {
                        cacheService.deleteCache(item5.url);
                    } else {
                        final Intent cacheIntent = new Intent("com.mivorio.dev341420.app698346.AudioCache.action.DELETE", 
                                                  null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev341420.app698346.extra.FROM_URI", item5.url);
                        startService(cacheIntent);
                    }
                }
            }
            break;
            
        // Setting a sound needs the write-settings permission first and storage access second.
        // Each step records the pending group and position so the chain can resume after a system
        // screen or dialog.
        case CONTEXT_GROUP_ALARM_SOUND:
            if (!alarmAllowed) break;
            // Before Android 6.0 canWriteSettings is always true, so the chain goes straight to
            // the storage check.
            if (canWriteSettings()) {
                ensureStoragePermission(CONTEXT_GROUP_ALARM_SOUND, id);
            } else {
                requestWriteSettingsPermission(CONTEXT_GROUP_ALARM_SOUND, id);
            }
            break;
        // Records the chosen track and shows the progress dialog; onPrepareDialog then starts the
        // fetch for pendingItem.
        case CONTEXT_GROUP_TRACK_INFO:
            if (playlist != null) {
                final AudioItem item4 = playlist.getItem(id);
                if (item4 != null) {
                    item4.type.isLiveStream();
                    pendingItem = item4;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
            
        case CONTEXT_GROUP_NOTIFICATION_SOUND:
            if (!notificationAllowed) break;
            if (canWriteSettings()) {
                ensureStoragePermission(CONTEXT_GROUP_NOTIFICATION_SOUND, id);
            } else {
                requestWriteSettingsPermission(CONTEXT_GROUP_NOTIFICATION_SOUND, id);
            }
            break;
            
        case CONTEXT_GROUP_RINGTONE:
            if (!ringtoneAllowed) break;
            if (canWriteSettings()) {
                ensureStoragePermission(CONTEXT_GROUP_RINGTONE, id);
            } else {
                requestWriteSettingsPermission(CONTEXT_GROUP_RINGTONE, id);
            }
            break;
            
        // Shares one track's description; a track with no usable text falls back to the app-name
        // message.
        case CONTEXT_GROUP_SHARE:
            if (!shareAllowed) break;
            if (playlist != null) {
                final AudioItem shareItem = playlist.getItem(id);
                if (shareItem != null) {
                    String trackMsg = buildTrackTitle(shareItem);
                    if (trackMsg.length() == 0) {
                        trackMsg = Audio219818.this.getString(R.string.listening_to, 
                                                            AppUtils.getName(this, defaultColor));
                    }
                    
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, trackMsg);
                    
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
                
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            // The chooser starts only when an intent was built; the error paths only show a toast.
            if (intent != null) {
                startActivity(intent);
            }
            break;
            
        // Unknown groups go to the superclass, and only the handled groups above return true.
        default:
            return super.onContextItemSelected(item);
        }
        
        return true;
    }
    
    /**
     * Builds share text for a track: its title, then any year, album and artist in parentheses,
     * then the uri for remote items, all inside the listening_to string.
     */
    private String buildTrackTitle(AudioItem item) {
        String s = "";
        
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String yr = item.year;
                String alb = item.album;
                String art = item.artist;
                s = title;
                
                // Each part counts only when it is non-null and non-empty.
                final boolean hasYear = (yr != null && yr.length() > 0);
                final boolean hasAlbum = (alb != null && alb.length() > 0);
                final boolean hasArtist = (art != null && art.length() > 0);
                
                // Example: title "Song", year "1999", no album, artist "Band" gives "Song (1999,
                // Band)"; album "Alb" alone gives "Song (Alb)"; with no extras there are no
                // parentheses.
                if (hasYear || hasAlbum || hasArtist) {
                    s += " (";
                    if (hasYear) {
                        s += yr;
                        if (hasAlbum) s += ", " + alb;
                        if (hasArtist) s += ", " + art;
                    } else if (hasAlbum) {
                        s += alb;
                        if (hasArtist) s += ", " + art;
                    } else if (hasArtist) {
                        s += art;
                    }
                    s += ")";
                }
                // For remote items the uri follows after a space.
                if (item.isShareable()) {
                    if (s.length() > 0) s += " ";
                    s += item.url;
                }
            } else {
                // With no title the uri alone is used; with neither, the text stays empty.
                if (item.url != null && item.url.length() > 0) {
                    s = item.url;
                }
            }
        }
        
        s = s.length() > 0 ? getString(R.string.listening_to, s) : "";
        return s;
    }
    
    /**
     * Returns true when url differs from lastBadHtml, meaning the live-stream HTML lookup should
     * run; a null url returns false.
     */
    private boolean isNewBadHtml(String url) {
        if (url == null) return false;
        return !url.equals(lastBadHtml);
    }
    
    /**
     * Finishes a metadata fetch: clears the fetch state, then on the UI thread removes the
     * progress dialog, fills the info fields from the item and any stream metadata, and shows the
     * info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        
        // Posting moves the dialog work onto the handler's thread, whichever thread the task
        // callback runs on.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String s = "";
                    // ShoutcastInfo.empty() is compared by identity, so only that exact instance
                    // counts as no metadata.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // Example: item title "Radio" with song title "Tune" gives "Radio", two
                        // line separators, then "Tune"; an empty song title leaves just "Radio".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += newLine + newLine + info.getSongTitle();
                        }
                        // A nonzero serverStatus shows as online and zero as offline, followed by
                        // lines for listeners, peak, maximum and bitrate.
                        int statusStr = info.serverStatus != 0 ? R.string.metadata_status_online : 
                                                               R.string.metadata_status_offline;
                        s = getString(statusStr) + newLine;
                        s += getString(R.string.metadata_current_listeners, 
                                           info.currentListeners, info.uniqueListeners) + newLine;
                        s += getString(R.string.metadata_peak_listeners, 
                                                               info.peakListeners) + newLine;
                        s += getString(R.string.metadata_max_listeners, 
                                                               info.maxListeners) + newLine;
                        s += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    
                    trackInfoShoutcast = s;
                    // Artist, album and year are cleared so their sections are hidden; only the
                    // title, stream info and description come from this fetch.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog so onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    Audio219818.this.showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }
    
    /**
     * Returns whether the app may change system settings. The runtime check exists only from API
     * 23, so older versions always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Records the pending group and track, then applies the sound at once if storage permission is
     * held. Otherwise it asks for the permission, first through an explanation dialog when the
     * system advises one, using the group id as the request code.
     */
    private void ensureStoragePermission(int requestCode, int id) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = id;
        
        // Checks WRITE_EXTERNAL_STORAGE for this context.
        final int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, 
                                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog's positive button requests the permission using
            // pendingRequestCode as it stands at click time; any other outcome clears the pending
            // action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
                                       android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(Audio219818.this.getString(R.string.file_save_permission_request), 
                                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio219818.this, 
                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                                                           pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // The group id is the request code, so onRequestPermissionsResult can tell which
                // sound type was asked for.
                ActivityCompat.requestPermissions(this, 
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            
        } else {
            // With permission already held, the group id picks the RingtoneManager type for the
            // recorded track, and the pending state is cleared afterwards.
            switch (requestCode) {
            case CONTEXT_GROUP_ALARM_SOUND:
                setAsSystemSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            case CONTEXT_GROUP_NOTIFICATION_SOUND:
                setAsSystemSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_GROUP_RINGTONE:
                setAsSystemSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }
    
    /**
     * Records the pending action and asks the user to allow changing system settings. The positive
     * button opens the system write-settings screen for this package, and onActivityResult
     * continues with REQUEST_WRITE_SYSSETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int id) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = id;
        
        showConfirmDialog(Audio219818.this.getString(R.string.write_settings_permission_request), 
                          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev341420.app698346"));
                    // The result comes back through onActivityResult, which rechecks
                    // canWriteSettings instead of trusting the result code.
                    startActivityForResult(intent, REQUEST_WRITE_SYSSETTINGS);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }
    
    /**
     * Finishes a storage permission request: when the first result is a grant, the recorded track
     * is set as the sound type matching the request code. Empty results, such as an interrupted
     * request, apply nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, 
                                           int[] grantResults) {
        switch (requestCode) {
        case CONTEXT_GROUP_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSystemSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
        case CONTEXT_GROUP_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSystemSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case CONTEXT_GROUP_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSystemSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared for every request code, including those passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }
    
    /**
     * Checks that external storage is mounted, the position is valid, the track is not a live
     * stream and, for ringtones, that the device has telephony. It then asks SetRingtoneService to
     * apply the track, and each failed check shows its own toast.
     */
    private void setAsSystemSound(int position, int soundType) {
        // The mounted check comes first, so a missing volume is reported even when there is no
        // playlist.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
                                               getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            
        } else if (playlist != null) {
            AudioItem item = null;
            // An invalid position leaves item null and ends in the could-not-get-item toast.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
                                                      getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                                                              Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the asset folder to resolve bundled files and
                        // the RingtoneManager type; its broadcasts go to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev341420.app698346.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev341420.app698346.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev341420.app698346.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                                                            Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps a RingtoneManager type to its display name for toasts. Any type other than ringtone,
     * alarm or notification throws, and the callers pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        int id = R.string.ringtone;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }
    
    /**
     * Shows a confirmation with the given message. Callers put all of their outcome handling in
     * the click and cancel listeners they pass.
     */
    private void showConfirmDialog(String msg, 
                                   DialogInterface.OnClickListener listener, 
                                   DialogInterface.OnCancelListener cancelListener) {
        
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    /**
     * Plays the tapped row. Negative positions, such as an adapter's NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        
        playTrack(position);
        
        getEventAction();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Makes position current in the local playlist, then, if the adapter has an item there and the
     * service is bound, gives the service the playlist and starts the track. If the service is not
     * bound yet, it also binds using the same intent.
     */
    private void playTrack(int position) {
        
        if (playlist != null) {
            // The index is set first, so even without a service the row becomes current and the
            // service later receives the updated playlist.
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        // The item comes from the adapter rather than the playlist; recyclerView must already
        // exist.
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            
            final Intent playIntent = new Intent(audioService.getPlayAction(), 
                                                 null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev341420.app698346.extra.TRACK_INDEX", position);
            startService(playIntent);
            
            // Clearing the cached view lets updateControls replace the title with the new track's
            // text.
            titleView = null;
            
            // Binding with the play intent covers the case where the service connection was lost;
            // once bound, the controls are refreshed directly.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }
    
    /**
     * Syncs the control bar with the service. While it holds our playlist, the seek bar range,
     * position, times, title, buttons and progress updater are set; otherwise everything is reset
     * to idle and the list is redrawn.
     */
    private void updateControls() {
        // Looked up again on every call because onStop nulls the field.
        this.progressBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (progressBar != null) {
            // isPlayingCurrentPlaylist does not check the playback state, so a stopped service
            // holding our playlist still enables the seek bar.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);
                
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    
                    // The title is taken from the service only when no title view is cached or the
                    // status is missing or shows no_track, so a title set by a broadcast is kept.
                    if (titleView == null || statusText == null || 
                        statusText.equals(Audio219818.this.getString(
                            R.string.no_track))) {
                        
                        setTitleText(audioService.getNowPlayingText());
                    }
                    
                    // Example: a position of 75 is shown as TimeFormatter.format(75); -1 sets
                    // progress 0 and "0:00".
                    final int currentSecs = audioService.getCurrentPosition();
                    String timeStr = "";
                    if (currentSecs != -1) {
                        progressBar.setProgress(currentSecs);
                        timeStr = TimeFormatter.format(currentSecs);
                    } else {
                        progressBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);
                    
                    final int total = audioService.getDuration();
                    timeStr = "0:00";
                    if (total != -1) {
                        timeStr = TimeFormatter.format(total);
                    }
                    setTotalTimeText(timeStr);
                    
                    boolean playing = audioService.isPlaying();
                    // The progress updater runs only while playing; it reposts itself from then
                    // on.
                    if (playing) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                
                // A new listener replaces the old one on every call. Only changes made by the user
                // seek, and only when the service still holds our playlist.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            final boolean needSeek = isPlayingCurrentPlaylist();
                            if (needSeek) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    public void onStartTrackingTouch(SeekBar arg0) { }
                    
                    public void onStopTrackingTouch(SeekBar arg0) { }
                });
                
                // The button state follows the service's current isPlaying rather than any
                // broadcast.
                updatePlayPauseButtons(audioService.isPlaying());
                
            } else {
                // Idle state: the seek bar is disabled, the times read "0:00", the title shows
                // no_track and blinking stops.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                
                updatePlayPauseButtons(false);
                
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(Audio219818.this.getString(R.string.no_track));
                
                stopBlinking();
                
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Returns true when both the service and the playlist exist and isSamePlaylist matches them.
     * Playback state plays no part, so a stopped service on our list still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean retval = false;
        if (audioService != null && playlist != null) {
            final Playlist asPlaylist = audioService.getPlaylist();
            if (playlist.isSameSource(asPlaylist)) {
                retval = true;
            }
        }
        return retval;
    }
    
    /**
     * Pushes a newly loaded playlist to the service. If the service held a different version of
     * the same playlist, the playing track's index is found in the new one and made current; the
     * service's player state is copied in either way.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist o = audioService.getPlaylist();
            if (o != null) {
                Playlist.refresh();
                
                // Reindexing is needed only when the service's playlist does not match ours; a
                // playlist other than the new one stops the sync entirely, and the service keeps
                // its list.
                if (!o.matches(playlist)) {
                    if (!o.isSameSource(newPlaylist)) {
                        return;
                    }
                    // If the service's index is -1 or points at a different item than the one
                    // playing, the playing item is searched for by identity in the new list, then
                    // by uri.
                    int track = o.getCurrentIndex();
                    if (track == -1 || 
                        !AudioItem.areSame(o.getItem(track), audioService.getCurrentItem())) {
                        
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Example: if the service is playing the item at index 5 of its old
                            // list and that track sits at index 7 in the new list, indexOf gives
                            // 7, which becomes current.
                            track = newPlaylist.indexOf(item);
                            if (track == -1) {
                                track = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    // A track that is not found, -1, leaves the new playlist's current index as
                    // loaded.
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The player state is copied even when no reindexing was needed, so the list rows
                // show the service's actual state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            
            // Reached whenever the service exists, including when it has no playlist yet; the
            // start position is reset as with every other hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * Looks up the elapsed-time view once and caches it; calls made before the controls exist are
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * Sets the title view's text and records it in statusText, which other code compares against
     * no_track.
     */
    private void setTitleText(String text) {
        // statusText is updated even when the view is missing, so saved state and later checks
        // still see the latest title.
        statusText = text;
        
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    
    /**
     * Stops the pause flashing and makes the time visible again, only when the time view has been
     * looked up; before that no blinking can have happened.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Shows exactly one of play and pause: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when the service holds our playlist, so another screen's playback
        // shows the play button here.
        final boolean isPlaying = playing && isPlayingCurrentPlaylist();
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Routes control bar taps by view id: play, pause and stop go to the service, previous and
     * next go to the service or move the local cursor, and the indicators toggle shuffle and cycle
     * repeat.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        
        final int id = view.getId();
        if (id == R.id.play) {
            // Play hands our playlist to the service and starts its current index, or index 0 when
            // there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                
                final Intent playIntent = new Intent(audioService.getPlayAction(), 
                                                                  null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev341420.app698346.extra.TRACK_INDEX", playlist != null ? 
                                                                          playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                
                getEventAction();
                getActivityTitleForAnalytics();
            }
            
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), 
                                                             null, this, audioService.getClass());
                startService(intent);
            }
            
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), 
                                                             null, this, audioService.getClass());
                startService(intent);
            }
            
        } else if (id == R.id.prev) {
            // If the service holds our playlist it steps back; otherwise only the local cursor
            // moves and the rows are redrawn, with no sound.
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), 
                                                                    null, this, audioService.getClass());
                startService(intent);
                
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), 
                                                              null, this, audioService.getClass());
                startService(intent);
                
            } else if (playlist != null) {
                // MANUAL marks the step as user-driven; the rows are redrawn to show the new
                // current track.
                playlist.advance(Playlist.TrackAdvance.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, Audio219818.this.getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, Audio219818.this.getString(R.string.audio_shuffle_is_off));
            }
            
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step with
            // its own toast.
            final Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, Audio219818.this.getString(R.string.repeat_is_off));
                break;
                
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, Audio219818.this.getString(R.string.repeating_all_songs));
                break;
            
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, Audio219818.this.getString(R.string.repeating_current_song));
                break;
            }
        }
    }
    
    /**
     * Shows msg through a single reused Toast, so rapid taps replace the message instead of
     * queueing several toasts; null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
}
