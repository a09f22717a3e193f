/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService tracks downloads for the same rows. onStart binds both services and registers
 * four local broadcast receivers, and onStop unbinds and unregisters them, so service callbacks
 * and broadcasts only reach the screen between those two calls. The playlist is built straight
 * from resource arrays, or, when Playlist.isExpandable says so, loaded or expanded by the
 * Audio219761_PlaylistManager service, which broadcasts back to PlaylistManagerReceiver; that
 * receiver swaps in the new playlist, aligns the service with it and refreshes the adapter.
 * Shuffle and repeat modes are stored as enum names in a private preferences file and read back by
 * getShuffleMode and getRepeatMode. Track rows feed a context menu whose group ids select ringtone
 * setting (behind a write-settings then storage permission chain), sharing, track info dialogs and
 * cache actions.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Listens for clicks on the control buttons and also serves as the adapter's item-click and
 * context-menu listener, so the AudioListAdapter calls back into onItemClick and
 * onCreateTrackContextMenu with a row position.
 */
public class Audio219761 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Start value, kept only if applyToolbarColors finds no toolbar_theme attribute and gets no
     * contrast color; otherwise onCreate replaces it before any control is tinted.
     */
    private int accentColor = -0x20000001;
    /**
     * Null until the playback service connects, and set back to null in onDestroy;
     * onServiceDisconnected clears only the bound flag and keeps this reference.
     */
    private AudioService service;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent; it is saved in
     * instance state and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toolbar swatch color from onToolbarSwatchReady, used as the background of the music_controls
     * layout.
     */
    private int toolbarColor;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Each receiver field is null while unregistered; onStart registers only when it finds null,
     * and onStop unregisters and nulls it, which keeps registrations one-to-one.
     */
    private AudioServiceReceiver serviceReceiver;
    private AudioCacheMonitor cacheMonitor;
    /**
     * The running cache reconciliation task; startCacheSync cancels it before starting a new one,
     * and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu replays it through updateRefreshItem, and it survives recreation via
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it; set true only when
     * the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from the playlist manager; it gates loading in onCreate,
     * reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * When true, track 0 is played as soon as both a playlist and the service exist;
     * onServiceConnected and refreshAdapter each clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so a quick run of messages replaces the shown text instead
     * of queuing separate toasts.
     */
    private Toast toast = null;
    /**
     * Null while the menu is not yet created or when the refresh action was removed;
     * updateRefreshItem and hideRefreshItem use it to expand or collapse the progress view.
     */
    private MenuItem refreshItem;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel listeners clear it, and
     * it is saved so a recreated screen knows the dialog was up.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and applied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog; showTrackInfo fills these, onPrepareDialog reads them, and
     * all are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Dialog id for the finished track info; TRACK_INFO_DIALOG + 1, that is 3, is the progress
     * dialog shown while the info is fetched.
     */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Item whose info the progress dialog is fetching; it is parcelled into instance state so a
     * recreated screen can run the fetch again in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; it is cancelled in onDestroy or when the progress dialog is cancelled,
     * and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewHtml: a live stream whose URL equals this value skips the HTML fetch
     * and shows the info without server details; it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Dimmed color for inactive shuffle and repeat indicators, derived from accentColor in
     * applyToolbarColors.
     */
    private int indicatorColor = -0x20000001;

    /**
     * True only when the service and a playlist both exist and the service's playlist has the same
     * source as this screen's; it gates seek bar control, prev/next routing, the pause button and
     * every service broadcast, so playback started from another list never drives these controls.
     */
    private boolean isServicePlayingCurrent() {
        return (this.service != null) && (this.playlist != null) && this.playlist.isSameSource(this.service.getPlaylist());
    }

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; it is consumed once
     * by onServiceConnected or refreshAdapter, whichever has both playlist and service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Connection for the playback service; onServiceConnected syncs the UI, reconciles playlists
     * and performs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef, so
            // the remaining null checks on service cover a reference that yields null.
            ServiceBinder binder = (ServiceBinder) boundService;
            service = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first, so the seek bar, times and title reflect the service
            // state before playlists are reconciled below.
            refreshPlaybackUi();

            // Reopening the screen while the service is paused on this playlist restarts the
            // blinking time display that a Paused broadcast would otherwise start.
            if ((service != null) && isServicePlayingCurrent()) {
                AudioService.PlaybackState playbackState = service.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // When the service already holds a non-empty playlist from the same source, this
            // screen adopts the service's copy, which carries its current index and state, and
            // points the adapter at it; when the service has none or an empty one, it receives
            // this screen's playlist; a non-empty playlist from another source is left alone.
            if ((playlist != null) && (service != null)) {
                Playlist servicePlaylist = service.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameSource(servicePlaylist)) {
                        playlist = servicePlaylist;
                        service.startPosition = 0;
                        service.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    service.setAutoResume(false);
                }

                // An explicit launch index takes precedence over pendingAutoPlay; both are cleared
                // here so a later reconnection after onStop and onStart does not start the track
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are painted from the stored preferences rather than from the service's
            // own modes.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the service field keeps its last value and serviceBinding
            // stays as it was until onStop.
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service; once bound, it loads cache records and starts a
     * reconciliation pass over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            ServiceBinder binder = (ServiceBinder) boundService;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The current cache file is set and the screen's saved cache file merged in before
            // startCacheSync, so the reconciliation task reads cache records that already include
            // the merged entries.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio219761_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag and the monitor are cleared; cacheService keeps its last reference, so
            // later code that checks it for null still finds it set.
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBound becomes true on connection; serviceBinding becomes true when bindService is
     * called and stays true until onStop, so onStart never binds twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Flags that gate both adding and handling of the context menu entries; all start true and
     * nothing in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether the share action is shown in the toolbar or removed from the options menu.
     */
    private boolean shareMenuOption = true;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Each track menu item carries the row position as its item id and the action as its group id,
     * as set in onCreateTrackContextMenu. Groups 1 to 3 set ringtone, notification or alarm sound,
     * 4 shares, 6 shows track info, 11 to 13 download-and-play, download and cancel, and 14 to 19
     * in the nested switch play, pause, stop, restart and delete a cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = true;
        int menuItem = item.getItemId();
        // An id of -1 means the item did not come from a track row, so the superclass handles it.
        if (menuItem == -1) {
            ret = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:
                    // Write-settings access is checked before storage permission: for example on
                    // API 23 without it, group 1 stores the request and opens the settings screen,
                    // and onActivityResult continues into checkPermissionThenSetRingtone when the
                    // user returns.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(1, menuItem);
                        } else {
                            requestWriteSettingsPermission(1, menuItem);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(2, menuItem);
                        } else {
                            requestWriteSettingsPermission(2, menuItem);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(3, menuItem);
                        } else {
                            requestWriteSettingsPermission(3, menuItem);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItem);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                // describeItem returns "" when the item has neither a title nor a
                                // URL; the share text then falls back to listening_to with the app
                                // name.
                                if (text.length() == 0) {
                                    text = getString(com.mivorio.dev341420.app698346.R.string.listening_to, AppUtils.getName(this, appNameRes));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, com.mivorio.dev341420.app698346.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.mivorio.dev341420.app698346.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItem);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before the progress dialog (id 3) is shown,
                            // because onPrepareDialog reads pendingItem to start the fetch.
                            pendingItem = audioItem;
                            showDialog(TRACK_INFO_DIALOG + 1);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItem);
                        // Only cacheable, non-live items can be downloaded; for other rows this
                        // group does nothing.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // The play intent and the playlist-load intent get two separate
                            // request codes from RequestCodes, since PendingIntents that differ
                            // only in extras would otherwise resolve to the same pending intent.
                            int rc = RequestCodes.next();
                            Playlist thisPlaylist = playlist;
                            String title = audioItem.title;
                            Intent startIntent = new Intent("com.mivorio.dev341420.app698346.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.mivorio.dev341420.app698346.extra.TRACK_INDEX", menuItem);
                            startIntent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYER_TYPE", 0);
                            if (thisPlaylist != null) {
                                startIntent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYLIST_ID", thisPlaylist.id);
                            }
                            startIntent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYLIST_MANAGER_PREFIX", Audio219761_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                startIntent.putExtra("com.mivorio.dev341420.app698346.extra.TITLE", title);
                            }
                            // A pending service intent that reloads the playlist from the saved
                            // JSON file is attached, alongside the playlist id and manager prefix,
                            // so the playback service can rebuild the playlist when the download
                            // finishes and the play intent fires.
                            Intent loadIntent = Audio219761_PlaylistManager.createLoadIntent(this, "Audio219761_playlist.json");
                            startIntent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, rc, startIntent, 0);

                            if (playIntent != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise the cache service is started with a DOWNLOAD intent
                                // that carries the same URL, autoplay flag and pending play
                                // intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.url, false, true, playIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev341420.app698346.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev341420.app698346.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev341420.app698346.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev341420.app698346.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, com.mivorio.dev341420.app698346.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItem);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Same fallback as group 11, but without an autoplay intent, so the
                            // file is only downloaded.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev341420.app698346.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app698346.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev341420.app698346.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one this group does nothing.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(menuItem);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                default:
                    // Groups beyond 13 reach this inner switch, which keys on the same group id
                    // again.
                    switch (item.getGroupId()) {
                        case 14:
                        case 15:
                            // Groups 14 and 15 both start the chosen row through playTrack.
                            playTrack(menuItem);
                            buildEventName();
                            getActivityTitleForAnalytics();
                            break;
                        case 16:
                            if ((service != null) && (playlist != null)) {
                                // Pause acts only when the row is the current track of the
                                // playlist the service is running; a pause on any other row is
                                // ignored.
                                boolean needRefresh = playlist.isSameSource(service.getPlaylist()) && playlist.isCurrentIndex(menuItem);
                                if (needRefresh) {
                                    service.startPosition = 0;
                                    service.setAutoResume(false);
                                    final Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                                    startService(pauseIntent);
                                }
                            }
                            break;
                        case 17:
                            if ((service != null) && (playlist != null)) {
                                boolean needRefresh = playlist.isSameSource(service.getPlaylist()) && playlist.isCurrentIndex(menuItem);
                                if (needRefresh) {
                                    service.startPosition = 0;
                                    service.setAutoResume(false);
                                    final Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                                    startService(stopIntent);
                                }
                            }
                            break;
                        case 18:
                            if ((service != null) && (playlist != null)) {
                                boolean changed = false;
                                // Restart seeks the service to 0 only for the current track; the
                                // cached download progress for the row's URL is reset in both
                                // branches when the cache service is bound, and the list redraws
                                // only when one of these changed something.
                                boolean needRefresh = playlist.isSameSource(service.getPlaylist()) && playlist.isCurrentIndex(menuItem);
                                if (needRefresh) {
                                    service.startPosition = 0;
                                    service.setAutoResume(false);
                                    service.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setDownloadProgress(playlist.getUrl(menuItem), 0);
                                    }
                                    changed = true;
                                } else if (cacheService != null) {
                                    cacheService.setDownloadProgress(playlist.getUrl(menuItem), 0);
                                    changed = true;
                                }

                                if (changed) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(menuItem);
                                if (audioItem != null) {
                                    // Without a bound cache service, deletion is sent as a DELETE
                                    // intent that starts the cache service.
                                    if (cacheService != null) {
                                        cacheService.deleteCache(audioItem.url);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev341420.app698346.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev341420.app698346.extra.FROM_URI", audioItem.url);
                                        startService(intent);
                                    }
                                }
                            }
                            break;
                        default:
                            ret = super.onContextItemSelected(item);
                            break;
                    }
                    break;
            }
        }
        return ret;
    }

    /**
     * The ringtone type 1, 2 or 3 doubles as the permission request code so
     * onRequestPermissionsResult can map the result back to a type; the row index goes into
     * pendingTrackIndex because the result callback receives only the request code.
     */
    private void checkPermissionThenSetRingtone(final int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first: OK requests the permission,
            // while Cancel, any other button or dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(com.mivorio.dev341420.app698346.R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio219761.this, new String[]{
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio219761.this, new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, type);
            }
        } else {
            // With storage permission already granted the sound is set at once and the pending
            // values are cleared.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system write-settings screen for this package with request code 50, which
     * onActivityResult matches as WRITE_SETTINGS_CHANGED; the pending type and index survive until
     * the user returns.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        String message = getString(com.mivorio.dev341420.app698346.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev341420.app698346"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Below API 23 there is no runtime write-settings check, so the method returns true there.
     */
    private boolean canWriteSettings() {
        if ((Build.VERSION.SDK_INT >= 23) && !android.provider.Settings.System.canWrite(this)) {
            return false;
        }
        return true;
    }

    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private static final int WRITE_SETTINGS_CHANGED = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_CHANGED:
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                        checkPermissionThenSetRingtone(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ret = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ret = getString(com.mivorio.dev341420.app698346.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ret = getString(com.mivorio.dev341420.app698346.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ret = getString(com.mivorio.dev341420.app698346.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ret;
    }

    /**
     * Resource id of the app name, resolved once in onCreate and used for the fallback share text.
     */
    int appNameRes = -1;

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for the ringtone type only, the device has telephony; each
     * failure shows its own toast. Only then does SetRingtoneService get the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // isValidIndex turns an index of -1, as left after the pending values were
                // cleared, into the could-not-get-item toast.
                AudioItem audioItem = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.mivorio.dev341420.app698346.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, com.mivorio.dev341420.app698346.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev341420.app698346.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev341420.app698346.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev341420.app698346.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev341420.app698346.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev341420.app698346.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.mivorio.dev341420.app698346.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds share text such as "Title (Album, Artist, Year) url", leaving out empty parts.
     * Without a title only the URL is used, and a non-empty result is wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem audioItem) {
        String descriptor = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String albumName = audioItem.album;
                String artistName = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // For example title "Song", no album, artist "Band" and year "1999" gives "Song
                // (Band, 1999)"; with none of the three, no parentheses are added.
                descriptor = trackTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    descriptor += " (";
                    if (hasAlbum) {
                        descriptor += albumName;
                        if (hasArtist) {
                            descriptor += ", " + artistName;
                        }
                        if (hasYear) {
                            descriptor += ", " + year;
                        }
                    } else if (hasArtist) {
                        descriptor += artistName;
                        if (hasYear) {
                            descriptor += ", " + year;
                        }
                    } else if (hasYear) {
                        descriptor += year;
                    }

                    descriptor += ")";
                }

                // The URL is appended after a space only for shareable items.
                if (audioItem.isShareable()) {
                    if (descriptor.length() > 0) {
                        descriptor += " ";
                    }

                    descriptor += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if ((url != null) && (url.length() > 0)) {
                    descriptor = audioItem.url;
                }
            }
        }

        descriptor = descriptor.length() > 0 ? getString(R.string.listening_to, descriptor) : "";
        return descriptor;
    }

    /**
     * Sets the current index on this screen's playlist, looks the item up through the adapter at
     * the same position, hands the playlist to the service and sends a PLAY intent with the index.
     * Nothing plays while the service is null, which is why launch auto-play waits for
     * onServiceConnected.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if ((item != null) && (service != null)) {
            service.setPlaylist(playlist);
            service.startPosition = 0;
            service.setAutoResume(false);

            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.mivorio.dev341420.app698346.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // If not yet bound, the PLAY intent is also used to bind; otherwise the UI is
            // refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * SHUFFLE paints the indicator in the accent color; SEQUENTIAL, and any other value, resets
     * the icon and uses the dimmed indicator color. SRC_IN makes the icon take the filter color in
     * full.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(com.mivorio.dev341420.app698346.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int whichColor = 0;
            switch (shuffleMode) {
                case SHUFFLE:
                    whichColor = accentColor;
                    break;
                case SEQUENTIAL:
                default:
                    whichColor = indicatorColor;
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev341420.app698346.R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            shuffleIndicator.setColorFilter(whichColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, repaints the
     * indicator, stores the mode and shows the optional message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            // The service's playlist is shuffled here only when there is no screen playlist or its
            // tracks differ from the screen's; otherwise only its mode is set.
            if ((newMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored and read back with valueOf, so renaming a ShuffleMode
                // constant makes previously stored values throw IllegalArgumentException on read.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the repeat icon, both in the accent color;
     * OFF and anything else use the repeat icon in the dimmed color, applied by the final SRC_IN
     * filter.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(com.mivorio.dev341420.app698346.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int whichColor = 0;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev341420.app698346.R.drawable.ic_repeat_one_black_24dp));
                    whichColor = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev341420.app698346.R.drawable.ic_repeat_black_24dp));
                    whichColor = accentColor;
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev341420.app698346.R.attr.colorPrimary));
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev341420.app698346.R.drawable.ic_repeat_black_24dp));
                    whichColor = indicatorColor;
                    break;
            }
            repeatIndicator.setColorFilter(whichColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service through its setter and on this screen's playlist directly, then
     * repaints, stores the enum name under REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, String message) {
        if (service != null) {
            service.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev341420.app698346.R.array.activity_000_classes);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row: each item gets the row position as its id and a group
     * id that onContextItemSelected switches on, so the two methods must agree on the numbers. The
     * info entry needs a non-null item, and the ringtone entry needs telephony as well as its
     * flag.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, com.mivorio.dev341420.app698346.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.mivorio.dev341420.app698346.R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, com.mivorio.dev341420.app698346.R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, com.mivorio.dev341420.app698346.R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, com.mivorio.dev341420.app698346.R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, com.mivorio.dev341420.app698346.R.string.audio_context_menu_share);
        }
    }

    /**
     * False for a null URL or for the URL stored in lastBadHtml, so a live stream whose HTML fetch
     * was marked bad is not fetched again.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty file name and a file that exists at the
     * cache path.
     */
    private boolean hasCachedFile(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getCachePath(fileName)).exists();
    }

    // Brings the service's playlist in line with a freshly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((service != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refresh();

                // When the service's playlist still matches this screen's old playlist, its
                // current index is kept; otherwise a new playlist from another source leaves the
                // service untouched, and one from the same source gets its current index
                // recomputed.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameSource(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when it still points at the item the
                    // service reports as current; otherwise the service's item is looked up in the
                    // new playlist, first as an item and then by URL. For example an item at index
                    // 3 in the old list that moved to 4 becomes current index 4.
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is copied in so the new playlist shows the same
                // state as the one it replaces.
                newPlaylist.playbackState = service.getPlaybackState();
            }

            service.setPlaylist(newPlaylist);
            service.startPosition = 0;
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread and reports
     * whether anything changed. Pinned items whose file is gone, or all pinned items when caching
     * is off, are unpinned; downloaded unpinned items are pinned if the file exists and reset to
     * NONE otherwise; queued items are downloaded when auto download is on; and play marks follow
     * the service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, as startCacheSync does; doInBackground reads playlist,
         * service and cacheService through it on the worker thread.
         */
        Audio219761 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = ConnectionPrefs.isCacheEnabled();
                boolean downloadWhenReady = ConnectionPrefs.isAutoDownloadEnabled();
                if (activity.service != null) {
                    boolean isApplicable = activity.playlist.isSameSource(activity.service.getPlaylist());
                    // When the service runs a different playlist, AudioItem.empty() is compared
                    // against instead of the service's current item, and isApplicable also keeps
                    // the current-track branch below from running.
                    AudioItem currentItem = isApplicable ? activity.service.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // The loop checks isCancelled on each step so onStop and a new startCacheSync
                    // end it early.
                    for (int i = 0; (i < numItems) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentTrack = item.matches(currentItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    // A pinned record stays pinned only while caching is enabled
                                    // and its file is on disk.
                                    if (!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadWhenReady && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isApplicable || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record takes the service state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state the
                            // loop continues without counting a change.
                            if (isApplicable && isCurrentTrack) {
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.service.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected service only the pin reconciliation runs; no play marks
                    // are set and no queued downloads are started.
                    int numItems = activity.playlist.size();
                    for (int i = 0; (i < numItems) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list redraws only when the task was not cancelled and reported a change.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Inflates the options menu, pins share as an always-shown action or removes it, and keeps the
     * refresh item only when needRefreshAction is set; progress requested earlier through
     * startProgressWhenReady is started here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload is called with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes; any shuffle mode other than
     * SEQUENTIAL checks the on entry, and a repeat mode other than ALL_TRACKS or ONE_TRACK checks
     * the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                boolean isShuffle = false;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                isShuffle = (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL);
                MenuItem item = subMenu.findItem(isShuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev341420.app698346.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Scroll position and playback state are saved before expanding, so refreshAdapter
                // can scroll back to the stored listIndex once the expanded playlist arrives.
                savePlaybackState();
                requestPlaylistExpand();

                handled = true;
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so super.onOptionsItemSelected is also
                // called for them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes are handled only when a playlist exists; otherwise the item falls
                // through to the superclass.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.stop:
                if (service != null) {
                    final Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the prepared service: its now-playing text, unless it is the
                // no_track string, plus the current item's URL when shareable. Otherwise the
                // current item of this screen's playlist goes through describeItem, and an empty
                // result falls back to listening_to with the app name.
                String path = "";

                if ((service != null) && service.isPrepared()) {
                    String title = service.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(com.mivorio.dev341420.app698346.R.string.no_track))) {
                        path = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = service.getCurrentItem();
                    if ((audioItem != null) && audioItem.isShareable()) {
                        if (path.length() > 0) {
                            path += " ";
                        }

                        path += audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    path = describeItem(currentItem);
                }
                if (path.length() == 0) {
                    path = getString(R.string.listening_to, AppUtils.getName(this, appNameRes));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", path);

                handled = true;
                startActivity(intent);
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Reads REPEAT_MODE with OFF as default; an unknown stored name makes valueOf throw. The
     * fallback chain through playlist, service and OFF runs only when getAudioPreferences returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme for shuffle: PLAYLIST_MODE with SEQUENTIAL as default, and the playlist,
     * service, SEQUENTIAL chain only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (service != null) {
                shuffleMode = service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The title view is looked up lazily and cached; playTrack and onStop null the cache so the
     * next call finds the view again.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(com.mivorio.dev341420.app698346.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Lazy lookup like setTrackTitle; the view is cached after the first successful find.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.mivorio.dev341420.app698346.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev341420.app698346.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return (Audio219761.parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev341420.app698346.R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev341420.app698346.R.string.Audio219761_activity_title);
    }

    /**
     * Lowercasing "Audio" gives the fixed name "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Setup order matters: the controls stub is inflated before any button lookup because the
     * buttons live in that layout, the list is set up before the playlist can reach
     * refreshAdapter, and saved state is restored before the playlist source is chosen since
     * hasPreviousState and showingTrackInfo affect the load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev341420.app698346.R.string.Audio219761_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id declared in the music_controls layout
            // instead of overriding it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        ImageButton button;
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
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is used without a null check here and in many
        // later methods.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppUtils.getAppNameResId(this);
        }

        // True when a track info fetch was pending at save time; together with showingTrackInfo it
        // forces a load with age 0.
        boolean hasPreviousState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The saved-state keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasPreviousState = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        // A recreated screen has played its launch track already.
        if (startIntent != null && savedInstanceState == null) {
            // -1 when the extra is absent, meaning no launch track.
            autoPlayTrack = startIntent.getIntExtra(AUTO_PLAY_TRACK, -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the playlist manager is already loading or expanding, no new request is sent; the
        // result arrives through PlaylistManagerReceiver, and only a first creation recomputes the
        // expandable and refresh flags.
        if (!Audio219761_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev341420.app698346.R.array.Audio219761_track_types, com.mivorio.dev341420.app698346.R.array.Audio219761_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                final int TWENTY_FOUR_HRS_MS = 24 * 60 * 60 * 1000;
                // A fresh launch passes 24 × 60 × 60 × 1000 = 86,400,000 ms as the maximum age;
                // while track info is shown or pending the age is 0.
                long ageMillis = (showingTrackInfo || hasPreviousState) ? 0 : TWENTY_FOUR_HRS_MS;
                loadPlaylist(ageMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes, and the adapter is created from it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio219761/playlist_698346_341420_219761";
                expander = expander.fromResources(this, com.mivorio.dev341420.app698346.R.array.Audio219761_track_files, com.mivorio.dev341420.app698346.R.array.Audio219761_track_titles, com.mivorio.dev341420.app698346.R.array.Audio219761_track_descriptions, com.mivorio.dev341420.app698346.R.array.Audio219761_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev341420.app698346.R.array.Audio219761_track_types, com.mivorio.dev341420.app698346.R.array.Audio219761_track_files);
            }
            if (Audio219761_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        final int STREAM_PREF = AudioManager.STREAM_MUSIC;
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(STREAM_PREF);

        AdManager.showBanner(this, (LinearLayout) findViewById(com.mivorio.dev341420.app698346.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to derive the contrast color from the toolbar theme.
        int contrastColor = -1;
        applyToolbarColors(contrastColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(com.mivorio.dev341420.app698346.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so its callback does not act on a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        service = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Stops blinking and leaves the time visible; the blinkVisible phase is not reset, so the next
     * blink run starts from wherever it stopped.
     */
    void resetTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the service plays this playlist, enables the seek bar and, once prepared, sets its
     * range, time labels and title from the service and schedules progressUpdater; otherwise it
     * shows the idle display with the no_track title and redraws the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((service != null) && isServicePlayingCurrent()) {
                seekBar.setEnabled(true);

                if (service.isPrepared()) {
                    seekBar.setMax(service.getDuration());

                    // The service's title is written only when no title view is cached, no text
                    // was set, or the text is the no_track string, so a title already shown is
                    // kept.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(com.mivorio.dev341420.app698346.R.string.no_track))) {
                        String title = service.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int seekPosition = service.getCurrentPosition();

                    String currentTime;
                    // A position of -1 shows 0:00 with the bar at the start.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    int duration = service.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);

                    if (service.isPlaying()) {
                        // While playing, the first progress tick runs after 1000 ms, and
                        // progressUpdater reschedules itself from there.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh; user drags update the time label,
                // but the service seeks only if it still plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (service != null)) {
                            int position = progress;
                            if (isServicePlayingCurrent()) {
                                service.seekTo(position);
                            }

                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }
                });
                boolean isPlaying = service.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is) under listIndex in this activity's own
     * preferences, and with a playlist also its playback state name and current index;
     * refreshAdapter reads listIndex back.
     */
    void savePlaybackState() {
        if (layoutManager != null) {
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION) {
                top = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);
                    if (playlist != null) {
                        String playerStateName = playlist.playbackState.name();
                        editor.putString("playerState", playerStateName);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so the list position is available after a refresh or a recreation.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Only expandable playlists are reloaded: an EXPANDED status triggers a new expand, a SAVED
     * status a load with the 24-hour age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Audio219761_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                final int TWENTY_FOUR_HRS_MS = 24 * 60 * 60 * 1000;
                loadPlaylist(TWENTY_FOUR_HRS_MS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action here only identifies the binding; bindService does not deliver the
        // intent to onStartCommand.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev341420.app698346.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while unbound; onServiceConnected then loads
        // its records and runs a sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app698346.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app698346.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app698346.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app698346.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app698346.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app698346.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app698346.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app698346.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev341420.app698346.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev341420.app698346.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The service may not be connected yet, so this usually shows the idle display until
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio219761_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also happens while a bind is still pending, and both flags are cleared so the
        // next onStart binds again.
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
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped; a null seekBar also ends the progressUpdater loop on its next
        // run.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Everything needed to rebuild the info dialogs, the refresh state and the title after
     * recreation; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog shows; otherwise the key is
        // absent and onCreate reads its default of 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is retained across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Routes the control buttons: play, pause and stop go to the service as intents; prev and next
     * go to the service only when it plays this playlist and otherwise just move the local
     * selection; the indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case com.mivorio.dev341420.app698346.R.id.play:
                    if (service != null) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                        final Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                        // Without a playlist the service receives null and index 0.
                        playIntent.putExtra("com.mivorio.dev341420.app698346.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case com.mivorio.dev341420.app698346.R.id.pause:
                    if (service != null) {
                        final Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case com.mivorio.dev341420.app698346.R.id.stop:
                    if (service != null) {
                        final Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(stopIntent);
                    }
                    break;
                case com.mivorio.dev341420.app698346.R.id.prev:
                    // When the service plays another list, prev only moves this playlist's current
                    // index and redraws the highlighted row, without starting playback.
                    if (isServicePlayingCurrent()) {
                        final Intent prevIntent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, com.mivorio.dev341420.app698346.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.mivorio.dev341420.app698346.R.id.next:
                    if (isServicePlayingCurrent()) {
                        final Intent nextIntent = new Intent(service.getNextAction(), null, this, service.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.TrackAdvance.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, com.mivorio.dev341420.app698346.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.mivorio.dev341420.app698346.R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev341420.app698346.R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev341420.app698346.R.string.audio_shuffle_is_off));
                    }
                    break;
                case com.mivorio.dev341420.app698346.R.id.indicator_repeat:
                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own
                    // toast.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(com.mivorio.dev341420.app698346.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(com.mivorio.dev341420.app698346.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(com.mivorio.dev341420.app698346.R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * A toolbarColor of -1 means no swatch, so the controls keep their background; the contrast
     * color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contrastColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(com.mivorio.dev341420.app698346.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(contrastColor);
    }

    /**
     * Sets accentColor from the given contrast color, or from the toolbar theme when it is -1,
     * derives the dimmed indicatorColor from the theme, and tints the buttons and time labels.
     * Both indicators get the dimmed color here; updateShuffleIndicator and updateRepeatIndicator
     * later repaint an active one in the accent color.
     */
    private void applyToolbarColors(int contrastColor) {
        if (contrastColor == -1) {
            int colorRef = ThemeUtils.resolveResourceId(this, com.mivorio.dev341420.app698346.R.attr.toolbar_theme);
            if (colorRef != 0) {
                int themeColor = ThemeUtils.wrapTheme(this, colorRef);
                contrastColor = ThemeUtils.getContrastColor(themeColor);
                this.accentColor = contrastColor;
            }
        } else {
            this.accentColor = contrastColor;
        }

        // indicatorColor starts equal to accentColor and stays so when the theme has no
        // toolbar_theme attribute.
        this.indicatorColor = this.accentColor;

        int colorRef = ThemeUtils.resolveResourceId(this, com.mivorio.dev341420.app698346.R.attr.toolbar_theme);
        if (colorRef != 0) {
            int themeColor = ThemeUtils.wrapTheme(this, colorRef);
            this.indicatorColor = ThemeUtils.getDimmedColor(themeColor, this.accentColor);
        }

        ImageView play = (ImageView) findViewById(com.mivorio.dev341420.app698346.R.id.play);
        if (play != null) {
            int color = this.accentColor;
            play.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(com.mivorio.dev341420.app698346.R.id.pause);
        if (pause != null) {
            int color = this.accentColor;
            pause.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(com.mivorio.dev341420.app698346.R.id.track_title);
        if (title != null) {
            int color = this.accentColor;
            title.setTextColor(color);
        }
        TextView time = (TextView) findViewById(com.mivorio.dev341420.app698346.R.id.time_current);
        if (time != null) {
            int color = this.accentColor;
            time.setTextColor(color);
        }

        ImageView prev = (ImageView) findViewById(com.mivorio.dev341420.app698346.R.id.prev);
        if (prev != null) {
            int color = this.accentColor;
            prev.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(com.mivorio.dev341420.app698346.R.id.next);
        if (next != null) {
            int color = this.accentColor;
            next.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(com.mivorio.dev341420.app698346.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = this.indicatorColor;
            shuffleIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(com.mivorio.dev341420.app698346.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = this.indicatorColor;
            repeatIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(com.mivorio.dev341420.app698346.R.id.time_total);
        if (totalTime != null) {
            int color = this.accentColor;
            totalTime.setTextColor(color);
        }
    }

    /**
     * Cancels any earlier pass before starting a new one, so at most one task from this method
     * runs at a time; the task receives the screen before execute.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Starts a cache sync, creates the adapter on first use or swaps in the new playlist, scrolls
     * to the saved listIndex, and then handles auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        startCacheSync();

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, com.mivorio.dev341420.app698346.R.layout.audio_list_row_audio219761));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (service != null)) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist; while it plays, or is paused on this playlist, the request is dropped. For
            // example AutoPlayTrack 2 with the service paused on this playlist leaves playback
            // alone and sets autoPlayTrack back to -1.
            if (autoPlayTrack >= 0) {
                boolean sameSource = playlist.isSameSource(service.getPlaylist());

                if (service.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (service.isPaused() && !sameSource) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean sameSource = playlist.isSameSource(service.getPlaylist());

                if (service.isStopped()) {
                    playTrack(0);
                } else if (service.isPaused() && !sameSource) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Called with fetched info; it clears the fetch state, then posts the dialog work to the
     * handler, which was created with the activity and so runs it on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // creates a fresh one.
                    removeDialog(TRACK_INFO_DIALOG + 1);

                    String shoutcastText = "";
                    // With server info, the song title goes two line breaks below the item title,
                    // and status, listener counts and bitrate become one block of lines; artist,
                    // album and year are always blanked.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        String lineDelim = System.getProperty("line.separator");
                        trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ? item.title + lineDelim + lineDelim + shoutcastInfo.getSongTitle() : item.title;
                        shoutcastText = getString(shoutcastInfo.serverStatus != 0 ? com.mivorio.dev341420.app698346.R.string.metadata_status_online : com.mivorio.dev341420.app698346.R.string.metadata_status_offline) + lineDelim + getString(com.mivorio.dev341420.app698346.R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineDelim + getString(com.mivorio.dev341420.app698346.R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineDelim + getString(com.mivorio.dev341420.app698346.R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineDelim + getString(com.mivorio.dev341420.app698346.R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Dialog 2 wraps the inflated trackInfoView, kept in a field so onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll; dialog 3 is an indeterminate progress dialog
     * whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog;
        switch (which) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(com.mivorio.dev341420.app698346.R.layout.audio_track_info, null);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            case TRACK_INFO_DIALOG + 1:
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface pDialog) {
                        // Cancelling acts only while a fetch task exists, and then also clears the
                        // pending item and removes this dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingItem = null;
                            removeDialog(TRACK_INFO_DIALOG + 1);
                        }
                    }
                });

                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(which);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, so dialog 2 is refilled each time and dialog 3 starts a new fetch
     * each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        switch (which) {
            case TRACK_INFO_DIALOG:
                // Each section's heading, divider and text are shown only when its value is
                // non-empty and hidden otherwise; the title falls back to track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHr = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.VISIBLE);
                        }
                        if (artistHr != null) {
                            artistHr.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.GONE);
                        }
                        if (artistHr != null) {
                            artistHr.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    View albumHr = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.VISIBLE);
                        }
                        if (albumHr != null) {
                            albumHr.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.GONE);
                        }
                        if (albumHr != null) {
                            albumHr.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    View yearHr = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.VISIBLE);
                        }
                        if (yearHr != null) {
                            yearHr.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.GONE);
                        }
                        if (yearHr != null) {
                            yearHr.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHr = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastHr != null) {
                            shoutcastHr.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.GONE);
                        }
                        if (shoutcastHr != null) {
                            shoutcastHr.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHr = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.VISIBLE);
                        }
                        if (descriptionHr != null) {
                            descriptionHr.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the newly set text has
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.GONE);
                        }
                        if (descriptionHr != null) {
                            descriptionHr.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            case TRACK_INFO_DIALOG + 1:
                // Live streams fetch HTML info unless the URL equals lastBadHtml, in which case
                // the info shows without server details; assets are read through a file
                // descriptor, other items through their URL; with no pending item the failure
                // runnable is posted.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            Audio219761_HtmlTrackInfoCallback callback = new Audio219761_HtmlTrackInfoCallback(this, item);
                            HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio219761_LocalTrackInfoCallback callback = new Audio219761_LocalTrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String url = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // With folder "music" and URL "a.mp3" the asset path is
                                // "music/a.mp3"; a null or empty folder uses the URL alone.
                                String from = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(from)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio219761_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio219761_TrackInfoFailure(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldShowPause = isPlaying && isServicePlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        DialogInterface.OnCancelListener listener = cancelListener;
        builder.setOnCancelListener(listener);
        Dialog d = builder.create();
        d.show();
    }

    /**
     * True between cache connection and onStop; onStart binds the cache service only while it is
     * false.
     */
    private boolean cacheBound;

    /**
     * Returns true when no TelephonyManager is available and false only for PHONE_TYPE_NONE; the
     * ringtone menu entry and the ringtone setting both depend on it.
     */
    private boolean hasTelephony() {
        boolean ret = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            ret = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return ret;
    }

    /**
     * Phase of the blinking time display, flipped on each blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the main thread; showTrackInfo and the
     * fetch fallbacks post through it.
     */
    private final Handler handler = new Handler();

    // Toggles the current-time view so it blinks while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Asks the playlist manager to load the saved JSON file no older than maxAgeMillis; the answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.action.LOAD", null, this, Audio219761_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", "Audio219761_playlist.json");
        loadIntent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Gives the manager a current playlist built from the expander settings without the resource
     * arrays, then sends it the four array ids to expand, with saving afterwards, and starts
     * refresh progress.
     */
    private void requestPlaylistExpand() {
        Intent expandIntent = new Intent("com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219761_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio219761/playlist_698346_341420_219761";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio219761_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev341420.app698346.R.array.Audio219761_track_files);
        expandIntent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev341420.app698346.R.array.Audio219761_track_titles);
        expandIntent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev341420.app698346.R.array.Audio219761_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev341420.app698346.R.array.Audio219761_track_types);
        expandIntent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", "Audio219761_playlist.json");
        expandIntent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        updateRefreshItem();
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent is
     * sent, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.action.SAVE", null, this, Audio219761_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", "Audio219761_playlist.json");
        Audio219761_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise onCreateOptionsMenu
     * starts it later through startProgressWhenReady.
     */
    void updateRefreshItem() {
        boolean willStart = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            willStart = true;
        }

        startProgressWhenReady = willStart;
    }

    /**
     * Collapses the refresh progress and cancels any request still waiting for the menu.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar and time label once a second while the service plays; it stops
     * rescheduling when playback stops or pauses, or when service or seekBar are null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int seekPosition = service.getCurrentPosition();

                    String currentTime;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(seekPosition);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE, kept apart from
     * getPreferences, which holds listIndex and playback state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev341420.app698346.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Intent extra with the track index to play on launch.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Receives playback broadcasts from the service and drops every one while the service is not
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingCurrent()) {
                return;
            }

            if ("com.mivorio.dev341420.app698346.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app698346.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is absent or names no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        resetTitleBlink();

                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // A stop clears the title to empty unless it already shows the no_track
                        // string.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }

                        // The pause button is already shown while preparing so the user can stop
                        // the load.
                        updatePlayPauseButtons(true);

                        resetTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Pausing only starts the blinking time display; resetTitleBlink stops it on
                    // the next Playing, Preparing or Stopped state.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                }

                // The list redraws after every state change so row states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app698346.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev341420.app698346.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev341420.app698346.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track string; while the service is stopped, non-empty
                // text becomes "" unless the title already shows no_track, for example a late
                // title after a stop is not shown.
                String text = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((service != null) && (service.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev341420.app698346.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app698346.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app698346.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev341420.app698346.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Any cache status change, download or deletion redraws the whole list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the playlist manager's results: loaded and expanded playlists replace this screen's
     * one, a missing playlist triggers an expand, and an expand error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, since it compares the service's
                // playlist with the old one.
                boolean updateService = (service != null) && ((service.getPlaylist() == null) || service.getPlaylist().isSameSource(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio219761_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The stored modes are applied to the loaded playlist because the file's own
                    // modes may differ from the user's current choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved back right away through the manager.
                    savePlaylist();

                    if (updateService) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    // A paused service on this playlist restarts the blinking time display after
                    // the reload.
                    if ((service != null) && isServicePlayingCurrent()) {
                        AudioService.PlaybackState playbackState = service.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
            } else if ("com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same flow as a load, but without an explicit save, since the expand request set
                // SAVE_AFTER_EXPANDING; progress is hidden in every case.
                boolean updateService = (service != null) && ((service.getPlaylist() == null) || service.getPlaylist().isSameSource(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio219761_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                }

                hideRefreshItem();
            } else if ("com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev341420.app698346.Audio219761.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusName = intent.getStringExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // valueOf throws when the status name is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expand error hides the refresh progress; load and save
                            // errors leave the UI as is.
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Null while unregistered; onStart registers only when it finds null here.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

}
