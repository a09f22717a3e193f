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
import android.support.v4.content.ContextCompat;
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
 * The activity is its own click listener for the transport and mode buttons, and receives row
 * clicks and row context-menu requests from AudioListAdapter through the two listener interfaces.
 */
public class Audio219796 extends MivorioActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
  /**
   * getEventName lowercases this and appends a suffix, so "Audio" yields "audio_event".
   */
  private static final String EVENT_NAME_PREFIX = "Audio";
  /**
   * -1 means not resolved yet; onCreate fills it once from AppUtils, and the share paths use it to
   * name the app when there is no track text to share.
   */
  int appNameId = -1;
  /**
   * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills its fields and
   * onSaveInstanceState reads its scroll position, so it stays null until that dialog has been
   * created once.
   */
  private View trackInfoView;
  private static boolean enabled = true;
  /**
   * Static, so one checker serves every instance of this screen; isParentReachable passes it this
   * activity and the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  // Request codes for ActivityCompat.requestPermissions
  private static final int REQUEST_WRITE_SOUND_SETTINGS_STORAGE = 1;
  /**
   * These request codes double as the "type" argument of setSoundWithPermission, so one value both
   * tags the permission request and picks the ringtone type in the switch there.
   */
  private static final int REQUEST_NOTIFICATION_SOUND_STORAGE = 2;
  /**
   * The ALARM value maps to RingtoneManager.TYPE_ALARM in setSoundWithPermission and
   * onRequestPermissionsResult.
   */
  private static final int REQUEST_ALARM_STORAGE = 3;

  // Activity Codes for startActivityForResult
  private static final int START_SYSTEM_SETTINGS_ACTIVITY = 50;

  /**
   * Set true when the framework asks for a non-configuration instance and cleared again in
   * onPause.
   */
  private boolean retaining;

  /**
   * The list this screen shows; it is replaced when the playlist manager broadcasts a loaded or
   * expanded list, and by the service's own instance on connect when both come from the same
   * source, so the two then share one object.
   */
  private Playlist playlist;

  // for onActivityResult with permission request
  private int pendingRingtoneType = -1;
  /**
   * pendingRingtoneType and pendingIndex carry the chosen sound type and row across the permission
   * dialogs and the settings screen; -1 in either means nothing is pending, and every exit path
   * resets both together.
   */
  private int pendingIndex = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Created lazily and reused by showToast, so rapid mode changes replace the text of one toast
   * instead of queueing several.
   */
  private Toast toast = null;

  /**
   * activeColor tints the transport buttons and time labels, inactiveColor the shuffle and repeat
   * indicators when off; applyToolbarColor recomputes both from the theme or the toolbar swatch.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  /**
   * Last toolbar swatch colour, used as the background of the music controls bar.
   */
  private int toolbarColor;

  /**
   * Created with the activity, so posted runnables run on the thread that built it; showTrackInfo
   * and the track info fallbacks post here to touch dialogs.
   */
  private final Handler handler = new Handler();

  /**
   * Set in onCreate; every receiver below is registered on it in onStart and unregistered in
   * onStop.
   */
  private LocalBroadcastManager localBroadcastManager;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioReceiver;
  /**
   * Turns AudioService broadcasts into UI updates: state changes switch the play and pause buttons
   * and the blink, position changes move the seek bar, and text or error changes replace the
   * title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // See if the broadcast was from our playlist
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev341420.app698346.broadcast.STATE_CHANGED".equals(action)) {
        String val = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.STATE");
        intent.getIntExtra("com.mivorio.dev341420.app698346.extra.PLAYER_TYPE", 0);

        // valueOf throws if the extra is missing or is not a PlaybackState name, so the service
        // must always send a valid state string.
        @SuppressWarnings("ConstantConditions")
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(val);
        switch (state) {
        // Preparing shows the pause button, stops any blink and rewinds the time display to 0:00
        // before the first position broadcast arrives.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          showPlaybackControls(true);
          resetStatusBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeCurrentText("0:00");
          break;
        // Stopped shows the play button and clears the title, unless it already reads the "no
        // track" placeholder, which is left as is.
        case Stopped:
          resetProgressAndTime();
          showPlaybackControls(false);
          resetStatusBlink();
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;
        case Playing:
          updatePlaybackUi();
          showPlaybackControls(true);
          resetStatusBlink();
          break;
        // Paused starts the blinker, which toggles the current-time label on each tick until
        // resetStatusBlink stops it.
        case Paused:
          showPlaybackControls(false);
          if (blinker != null) {
            blinker.start();
          }
          break;
        default:
          break;
        }

        // Rows are rebound after every state change so they pick up the new playback state from
        // the playlist.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.mivorio.dev341420.app698346.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position uses the same units as the seek bar maximum, which updatePlaybackUi sets
          // from getDuration; TimeFormatter turns it into the label text.
          int position = intent.getIntExtra("com.mivorio.dev341420.app698346.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeCurrentText(TimeFormatter.format(position));
        }

      } else if ("com.mivorio.dev341420.app698346.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the "no track" placeholder; non-empty text is blanked while the
        // service is stopped and the title is not the placeholder, so a stale name does not
        // reappear after stop.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
        }
        setTrackTitle(text);

      } else if ("com.mivorio.dev341420.app698346.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.mivorio.dev341420.app698346.broadcast.ERROR".equals(action)) {
        // Errors are shown in the title slot; a broadcast without a message leaves the current
        // title.
        String error = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }

    }
  }

  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Receives the results of the playlist manager service: loaded and expanded lists replace the
   * shown list, a failed load falls back to expanding from resources, and an expand error ends the
   * refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev341420.app698346.Audio219796.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, because it compares the service's list with the
        // old one; it is true when the service holds nothing or a list from the same source.
        boolean isPlaying = (audioService != null)
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameSource(playlist));

        // The stored modes are read first and written onto the new list, so a loaded file never
        // overrides the user's shuffle and repeat choice.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newList = Audio219796_PlaylistManager.getCurrentPlaylist();

        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Runs before refreshAdapter so the adapter already sees the current index and playback
          // state copied from the service.
          mergePlaylist(playlist);

          // Update the adapter
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Only the loaded branch saves; the expand request itself asks the manager to save after
          // expanding.
          savePlaylistState();

          // Hands the new list to the player when it was playing this source or nothing,
          // restarting from position 0.
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updatePlaybackUi();

          // Blink the time while paused
          if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }

      } else if ("com.mivorio.dev341420.app698346.Audio219796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable stored list: rebuild it from the resource arrays through the manager's expand
        // action.
        startPlaylistExpand();

      } else if ("com.mivorio.dev341420.app698346.Audio219796.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same check as the loaded branch, taken before playlist is replaced.
        boolean isPlaying = (audioService != null)
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameSource(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newList = Audio219796_PlaylistManager.getCurrentPlaylist();

        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          mergePlaylist(playlist);

          // Update the adapter
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // Runs even when the manager returned no list, so the refresh progress always ends after
        // an expand attempt.
        hideRefreshButton();

      } else if ("com.mivorio.dev341420.app698346.Audio219796.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Do nothing

      } else if ("com.mivorio.dev341420.app698346.Audio219796.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status string must be a PlaylistStatus constant name, since valueOf throws on
        // anything else.
        String statusString = intent.getStringExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
          // Only an expand error changes the UI, by ending the refresh progress; load and save
          // errors are ignored here.
          case ERROR_EXPANDING:
            hideRefreshButton();
            break;
          case ERROR_LOADING:
            break;
          case ERROR_SAVING:
            break;
          default:
            break;
          }
        }
      }
    }
  }


  /**
   * Connection to AudioService: on connect it syncs the UI and playlist with the service and runs
   * any pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is expected to be a ServiceBinder; the service comes out of serviceRef, and the
      // code below checks audioService for null before use.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      updatePlaybackUi();

      // Blink the time while paused
      if ((audioService != null) && isPlayingThisPlaylist()) {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (blinker != null) {
            blinker.start();
          }
        }
      }

      // Sync the playlist with the service
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        } else {
          if (playlist.isSameSource(servicePlaylist)) {
            playlist = servicePlaylist;

            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // An explicit launch track wins over pendingAutoPlay, which starts the first track; both
        // are cleared so auto-play happens once per launch.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }

      // The mode icons are refreshed after binding because getShuffleMode and getRepeatMode may
      // fall back to service values.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * cacheService is set once bound; cacheBound guards binding in onStart and unbinding in onStop.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private AudioCacheMonitor cacheMonitor;
  /**
   * Connection to AudioCacheService: on connect it sets the cache file, loads and merges the
   * per-screen cache file, and starts a sync pass.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;

      // setCurrentFile is called before loadAndMerge so the merge targets the shared cache file.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadAndMerge("Audio219796_cache.dat");
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheMonitor = null;
    }
  };

  /**
   * Any cache status, download or delete broadcast just rebinds all rows, which read their cache
   * state from the service.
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
  private AudioCacheServiceReceiver cacheReceiver;

  /**
   * Reconciles cache records of the shown tracks with the files on disk and with the player's
   * state off the main thread, then refreshes the list on the main thread if anything changed.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by startCacheSync before execute; the background work reads the activity's playlist and
     * services through it.
     */
    Audio219796 activity;

    @Override
    protected Object doInBackground(Object[] objects) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.cacheService != null) {
        // Pinned and downloaded records are kept only while isCacheEnabled reports true and the
        // cached file exists.
        boolean inWifi = ConnectionPrefs.isCacheEnabled();
        boolean autoDownload = ConnectionPrefs.isAutoDownloadEnabled();

        // With a player bound the loop also fixes playing states; without one only the pinned and
        // downloaded records are checked.
        if (activity.audioService != null) {
          // True when the service holds this source, whether or not audio is sounding right now.
          boolean isPlaying = activity.playlist.isSameSource(activity.audioService.getPlaylist());
          // A list other than this one gets a placeholder item, so track.matches compares against
          // it instead of the player's current item.
          AudioItem currentTrack = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int n = activity.playlist.size();
          for (int i = 0; i < n && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String url = track.url;
              boolean isCurrentTrack = track.matches(currentTrack);
              if (activity.cacheService.isTracked(url)) {
                CacheItem item = activity.cacheService.getCacheItem(url);
                // A pinned record loses its flag when caching is off or its file is gone; a
                // downloaded record gains the flag when its file exists under caching, else it
                // drops back to NONE, and either case counts as a change.
                if (item.pinned) {
                  if (!inWifi || !activity.isCachedFile(item.fileName)) {
                    activity.cacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  if (inWifi && activity.isCachedFile(item.fileName)) {
                    activity.cacheService.setItemFlag(url, true);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                // A queued record starts downloading under auto-download only for cacheable,
                // non-live tracks; a record still marked playing or streaming that is not this
                // list's current track is set to STOPPED.
                CacheItem.CacheState state = item.state;
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (track.isCacheable() && !track.type.isLiveStream()) {
                    activity.cacheService.download(track.url);
                  }
                } else if (state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.STREAMING) {
                  if (!isPlaying || !isCurrentTrack) {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The current track's record mirrors the player: STREAMING or PLAYING while playing,
              // PAUSED while paused, whether or not the URL was tracked before.
              if (isPlaying && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;

                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }


        } else {

          // Same pinned and downloaded rules as above, used when no player is bound.
          int n = activity.playlist.size();
          for (int i = 0; i < n && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String url = track.url;
              if (activity.cacheService.isTracked(url)) {
                CacheItem item = activity.cacheService.getCacheItem(url);
                if (item.pinned) {
                  if (!inWifi || !activity.isCachedFile(item.fileName)) {
                    activity.cacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  if (inWifi && activity.isCachedFile(item.fileName)) {
                    activity.cacheService.setItemFlag(url, true);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }

      }

      // Boxed because the raw AsyncTask passes results as Object; true means at least one record
      // changed.
      return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Object o) {
      Boolean result = (Boolean)o;
      // Runs on the main thread; the list is redrawn only when the task was not cancelled,
      // something changed and the view still exists.
      if (!isCancelled() && result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * At most one sync runs: startCacheSync cancels the previous task before starting another, and
   * onStop cancels the current one.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * The seek bar and time and title views are found lazily and cached; onStop drops seekBar and
   * trackTitleView so the next start looks them up again.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  /**
   * Display rotation captured in onCreate; -1 until then.
   */
  private int rotation = -1;

  /**
   * Each tick flips blinkVisible and shows or hides the current-time label, making it flash while
   * paused; resetStatusBlink stops it and forces the label visible.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; cleared once used by
   * refreshAdapter or the service connection.
   */
  private int autoPlayTrack = -1;
  /**
   * Request to start the first track once list and service are ready; onCreate sets it false.
   */
  private boolean pendingAutoPlay;


  private AudioService audioService;
  /**
   * serviceBinding marks a bind in progress, so onStart does not bind twice while waiting for
   * onServiceConnected.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Controls whether the share action is shown in the options menu.
   */
  private boolean showOptionsShare = true;

  /**
   * These flags decide which sound and share entries the row context menu offers and are checked
   * again when an entry is chosen.
   */
  private boolean showRingtoneOption = true;
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareOption = true;
  /**
   * Visibility the blinker applies on its next tick.
   */
  private boolean blinkVisible = false;


  /**
   * Remembers type and row, then applies the sound when storage write permission is held;
   * otherwise it requests the permission, first showing a rationale dialog when the platform asks
   * for one, and onRequestPermissionsResult finishes the job.
   */
  private void setSoundWithPermission(int type, int index) {
    pendingRingtoneType = type;
    pendingIndex = index;

    if (ContextCompat.checkSelfPermission(this,
        "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          "android.permission.WRITE_EXTERNAL_STORAGE")) {

        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                  // pendingRingtoneType equals type here, so it serves as the request code that
                  // onRequestPermissionsResult maps back to a ringtone type.
                  ActivityCompat.requestPermissions(Audio219796.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                      pendingRingtoneType);
                  break;
                // default falls through to the negative case, so any button other than OK drops
                // the pending request.
                default:
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingRingtoneType = -1;
                  pendingIndex = -1;
                  break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingIndex = -1;
              }
            });

      } else {
        // No rationale needed: request directly, with type as the request code.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
            type);
      }

    } else {
      // Permission already held: map the request code to a RingtoneManager type, for example
      // REQUEST_NOTIFICATION_SOUND_STORAGE (2) to TYPE_NOTIFICATION.
      switch (type) {
      case REQUEST_WRITE_SOUND_SETTINGS_STORAGE:
        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_NOTIFICATION_SOUND_STORAGE:
        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_ALARM_STORAGE:
        setRingtone(index, RingtoneManager.TYPE_ALARM);
        break;
      }

      // Cleared after an immediate apply, since no callback will follow.
      pendingRingtoneType = -1;
      pendingIndex = -1;
    }
  }


  /**
   * From API 23, writing system settings needs a grant the user gives on a settings screen,
   * checked with Settings.System.canWrite; earlier versions grant it with the manifest, so true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Used when the app cannot yet write system settings: after confirmation it opens the system
   * screen for this package, and onActivityResult resumes the flow on return.
   */
  private void setSoundWithoutPermission(int type, int index) {
    pendingRingtoneType = type;
    pendingIndex = index;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The "package:" URI makes the settings screen open on this app's own toggle.
              intent.setData(Uri.parse("package:" + "com.mivorio.dev341420.app698346"));
              startActivityForResult(intent, START_SYSTEM_SETTINGS_ACTIVITY);
              break;

            default:
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRingtoneType = -1;
              pendingIndex = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingIndex = -1;
          }
        });
  }

  /**
   * On return from the settings screen the grant is checked again instead of trusting resultCode;
   * if granted and a request is pending, it continues into the storage permission step.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case START_SYSTEM_SETTINGS_ACTIVITY:
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingIndex != -1) {
          setSoundWithPermission(pendingRingtoneType, pendingIndex);
        }
      } else {
        pendingRingtoneType = -1;
        pendingIndex = -1;
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * OK and Cancel share one listener, which tells them apart by the button code; back or an
   * outside tap goes to cancelListener instead.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {

    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(cancelListener);

    android.support.v7.app.AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * The request code selects the ringtone type and the row comes from pendingIndex; a denial or an
   * empty result array, as from an interrupted request, sets nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
    case REQUEST_WRITE_SOUND_SETTINGS_STORAGE: {
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    }

    case REQUEST_NOTIFICATION_SOUND_STORAGE: {
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    }

    case REQUEST_ALARM_STORAGE: {
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    }

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    // Pending values are cleared after every result, including codes passed on to the superclass.
    pendingRingtoneType = -1;
    pendingIndex = -1;
  }

  /**
   * Last text put in the title slot, saved and restored with the instance state and compared with
   * the "no track" placeholder to decide when to overwrite the title.
   */
  private String statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Shows pause and hides play only when asked and the service holds this list; otherwise play is
   * shown. Buttons are looked up and cached on first use.
   */
  private void showPlaybackControls(boolean showPause) {
    boolean isPlaying = showPause && isPlayingThisPlaylist();
    View view;

    view = playButton;
    if (view == null) {
      playButton = (ImageButton)findViewById(R.id.play);
      view = playButton;
    }
    if (view != null) {
      if (isPlaying) {
        view.setVisibility(View.GONE);
      } else {
        view.setVisibility(View.VISIBLE);
      }
    }

    view = pauseButton;
    if (view == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
      view = pauseButton;
    }
    if (view != null) {
      if (isPlaying) {
        view.setVisibility(View.VISIBLE);
      } else {
        view.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True when the service's current list comes from the same source as the shown one; it does not
   * mean audio is sounding.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null) && (playlist != null) && playlist.isSameSource(audioService.getPlaylist());
  }

  /**
   * Routes the transport and mode buttons; play, pause and stop are sent to the service as start
   * intents, and prev and next fall back to moving the local index when the service holds another
   * list.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
      case R.id.play:
        if (audioService != null) {
          // Play gives this list to the service and starts at its current index, or 0 when there
          // is no list, from position 0.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev341420.app698346.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.prev:
        // The service steps its own list; otherwise only the local index moves and the rows
        // redraw.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.next:
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          // MANUAL advance is what a user skip requests, as opposed to end-of-track advance.
          playlist.advance(Playlist.TrackAdvance.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;

      // Each press cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
      // naming the new mode.
      case R.id.indicator_repeat:
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
        break;
      case R.id.indicator_shuffle:
        // Toggles between SEQUENTIAL and SHUFFLE from the stored mode.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      }
    }
  }

  /**
   * Track info dialog state; these fields survive recreation through onSaveInstanceState so an
   * open dialog can be rebuilt with the same text and scroll position.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null while the wait dialog is up.
   */
  AudioItem pendingItem;
  /**
   * Running info fetch task, cancelled from the wait dialog's cancel and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Last URI whose live-stream info was fetched; isNewSource compares with it, and volatile makes
   * writes from any thread visible to the others.
   */
  volatile String lastHtml;
  /**
   * True when the resource arrays describe a list the playlist manager must expand; it selects the
   * load and expand path and keeps the refresh action in the menu.
   */
  private boolean playlistExpandable;

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio219796_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activities come from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared checker with this activity and the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * -1 means no toolbar colour: the controls bar keeps its background; primaryColor is passed on,
   * where -1 falls back to a theme-derived colour.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
      if (v != null) {
        v.setBackgroundColor(this.toolbarColor);
      }
    }

    applyToolbarColor(primaryColor);
  }

  /**
   * Inflates the music controls, wires the buttons, restores dialog and menu state, then either
   * builds the playlist from resources or hands loading to the playlist manager.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio219796_activity_title);

    View view;
    // The stub with id music_controls is replaced by the music_controls layout; with -1 as the
    // inflated id the inflated root keeps the id from its own layout.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The play and pause buttons are cached because showPlaybackControls toggles them often; the
    // other buttons only need their listener.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    view = playButton;
    if (view != null) {
      view.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    view = pauseButton;
    if (view != null) {
      view.setOnClickListener(this);
    }

    view = findViewById(R.id.prev);
    if (view != null) {
      view.setOnClickListener(this);
    }
    view = findViewById(R.id.next);
    if (view != null) {
      view.setOnClickListener(this);
    }
    view = findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setOnClickListener(this);
    }
    view = findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setOnClickListener(this);
    }

    // Fixed size lets the RecyclerView skip re-measuring itself when rows change.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = AppUtils.getAppNameResId(this);
    }

    boolean getTrackInfoOnResume;

    // Restores dialog text, title, refresh progress and expandable flag; a pending info item means
    // the fetch must run again, so it counts as showing track info.
    if (savedInstanceState != null) {
      getTrackInfoOnResume = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = getTrackInfoOnResume;
      lastHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        getTrackInfoOnResume = true;
      }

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
    } else {
      getTrackInfoOnResume = false;
    }

    Intent intent = getIntent();
    // A recreated screen has played its launch track already.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingAutoPlay = false;

    // Not already loading: an expandable list is loaded from its stored file, accepted if under
    // 86400000 ms old (24·60·60·1000, one day), or with max age 0 when track info is or was open;
    // any other list is built straight from the resource arrays.
    if (!Audio219796_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio219796_track_types,
          R.array.Audio219796_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAgeMilliseconds = !showingTrackInfo && !getTrackInfoOnResume ?
            86400000L : 0L;
        startPlaylistLoad(maxAgeMilliseconds);

      } else  {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // This storage key and the owner class name are shared with startPlaylistExpand, so both
        // ways of building give the same source identity.
        builder.storageKey = "Audio219796/playlist_698346_341420_219796";
        Playlist.PlaylistExpander arrayBuilder = builder.fromResources(this, R.array.Audio219796_track_files,
            R.array.Audio219796_track_titles,
            R.array.Audio219796_track_descriptions,
            R.array.Audio219796_track_types);
        arrayBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        arrayBuilder.shuffleMode = getShuffleMode();
        arrayBuilder.repeatMode = getRepeatMode();
        arrayBuilder.ownerClassName = getClass().getName();
        playlist = arrayBuilder.build();

        refreshAdapter();
      }

    } else {
      // A load is already running: on a fresh start the flags are recomputed, on recreation the
      // restored ones stand, and an expand in progress shows the refresh progress again.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio219796_track_types,
            R.array.Audio219796_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio219796_PlaylistManager.isExpanding(this)) {
        showRefreshButton();
      }
    }

    setVolumeControlStream(3);

    // Content ad
    AdManager.showBanner(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

    // Rotation is recorded at creation.
    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 makes applyToolbarColor use the theme's contrast colour until the toolbar swatch arrives.
    applyToolbarColor(-1);
  }

  /**
   * Sets activeColor from the given colour or, for -1, from the toolbar theme's contrast colour;
   * inactiveColor is a dimmed activeColor, or equal to it when the theme attribute is missing.
   * With -1 and no theme attribute activeColor keeps its old value.
   */
  private void applyToolbarColor(int primaryColor) {
    if (primaryColor == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        primaryColor = ThemeUtils.getContrastColor(ThemeUtils.wrapTheme(this, toolbarTheme));
        activeColor = primaryColor;
      }
    } else {
      activeColor = primaryColor;
    }
    inactiveColor = activeColor;

    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeColor);
    }

    // Transport buttons and time labels take the active colour; shuffle and repeat start with the
    // inactive one until updateShuffleIcon and updateRepeatIcon set their real state.
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(activeColor);
    }

    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(activeColor);
    }

    ImageView prevImage = (ImageView)findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextImage = (ImageView)findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(activeColor);
    }
  }


  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // The banner is shown again when a delayed ad load completes.
    AdManager.showBanner(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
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
   * Saves the scroll position and current track so refreshAdapter can restore them later.
   */
  @Override
  protected void onPause() {
    super.onPause();
    saveListIndex();
    retaining = false;
  }

  /**
   * The info dialog's scroll offset is read only while it is showing; otherwise the last stored
   * value is not written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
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

  /**
   * null or empty text shows nothing; otherwise the single cached toast is reused with new text.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  /**
   * SEQUENTIAL resets the shuffle drawable and dims it; SHUFFLE keeps the current drawable in the
   * active colour.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int color;
      switch (playlistMode) {
      case SEQUENTIAL:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveColor;
        break;
      case SHUFFLE:
        color = activeColor;
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }

      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the shown list, reshuffling when turned on, and to the service's list,
   * which is reshuffled only when it does not have the same tracks as the shown one; the mode is
   * then stored and announced.
   */
  private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toast) {
    if (playlist != null) {
      playlist.shuffleMode = playlistMode;
      if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist newPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (newPlaylist != null) {
      newPlaylist.shuffleMode = playlistMode;
      if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean isCurrentList = playlist != null && newPlaylist.hasSameTracks(playlist);
        if (!isCurrentList) {
          newPlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(playlistMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // commit writes synchronously, so getShuffleMode reads the new value right away.
        editor.putString(PREF_PLAYLIST_MODE, playlistMode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * With the menu item present its action view is expanded to show progress; before the menu
   * exists the request is remembered and replayed by onCreateOptionsMenu.
   */
  void showRefreshButton() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * The deferred request is cleared too, so a later menu creation does not restart the progress.
   */
  private void hideRefreshButton() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * OFF shows the plain repeat drawable dimmed, ONE_TRACK the repeat-one drawable in the active
   * colour, ALL_TRACKS the plain drawable in the active colour.
   */
  private void updateRepeatIcon(Playlist.RepeatMode playlistMode) {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      int color;
      switch (playlistMode) {
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveColor;
        break;
      case ONE_TRACK:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = activeColor;
        break;
      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = activeColor;
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }

      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The mode goes to the service, the shown list and the preferences file, so the next
   * getRepeatMode returns it.
   */
  private void setRepeatMode(Playlist.RepeatMode playlistMode, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(playlistMode);
    }
    if (playlist != null) {
      playlist.repeatMode = playlistMode;
    }

    updateRepeatIcon(playlistMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, playlistMode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * Looks up the seek bar if needed, then rewinds it and the time label to zero.
   */
  private void resetProgressAndTime() {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setTimeCurrentText("0:00");
  }

  /**
   * Polls the service once a second while it plays; each run reposts itself only if still playing,
   * so polling ends by itself on pause or stop.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        SeekBar seekBar = Audio219796.this.seekBar;
        if (seekBar != null) {
          int progress = audioService.getCurrentPosition();

          // -1 means the position is unknown: the label shows 0:00 and the seek bar, which clamps
          // progress to its range, shows 0.
          if (progress != -1) {
            seekBar.setProgress(progress);
            setTimeCurrentText(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(progress);
            setTimeCurrentText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };

  /**
   * statusText is stored even when the view is missing, so the text is still saved with the
   * instance state.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    TextView v = trackTitleView;
    if (v == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
      v = trackTitleView;
    }
    if (v != null) {
      v.setText(text);
    }
  }

  /**
   * Stops the blink and makes the time label visible again; nothing happens before the label has
   * been looked up.
   */
  void resetStatusBlink() {
    BlinkTimer blinker = this.blinker;
    if (blinker != null && timeCurrentView != null) {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Current-time label, looked up lazily and cached like the total-time label below.
   */
  private void setTimeCurrentText(String text) {
    TextView v = timeCurrentView;
    if (v == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
      v = timeCurrentView;
    }
    if (v != null) {
      v.setText(text);
    }
  }

  private void setTimeTotalText(String text) {
    TextView v = timeTotalView;
    if (v == null) {
      timeTotalView = (TextView)findViewById(R.id.time_total);
      v = timeTotalView;
    }
    if (v != null) {
      v.setText(text);
    }
  }

  /**
   * Called with the fetched info; the task and pending item are cleared at once, and the dialog
   * work is posted to the handler, where the wait dialog is swapped for the info dialog scrolled
   * to the top.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    pendingItem = null;

    Handler handler = this.handler;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(ALERT_DIALOG_WAIT);
          populateTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(ALERT_DIALOG_TRACK_INFO);
          isNewSource(item.url);
        }
      });
    }
  }

  /**
   * Fills the dialog fields from the item and server info; artist, album and year are set empty,
   * so onPrepareDialog hides those sections.
   */
  private void populateTrackInfo(AudioItem item, ShoutcastInfo info) {
    String title;
    String shoutcast;

    // No info, or the shared empty instance compared by identity, leaves just the item title and
    // no server section.
    if (info == null || info == ShoutcastInfo.empty()) {
      title = item.title;
      shoutcast = "";
    } else {
      String separator = System.getProperty("line.separator");
      // A known song title follows the item title after a blank line, for example "Radio" and
      // "Tune" give "Radio", an empty line, "Tune".
      title = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
      String status = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

      // Five lines: online or offline status, current and unique listeners, peak, maximum and
      // bitrate.
      StringBuilder s = new StringBuilder()
          .append(status).append(separator)
          .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
          .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
          .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
          .append(getString(R.string.metadata_bitrate, info.bitrate));
      shoutcast =  s.toString();
    }

    trackInfoTitle = title;
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * startProgressWhenReady asks for refresh progress before the menu exists; needRefreshAction
   * keeps the refresh item in the menu; refreshItem is that item while the menu is shown.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  private MenuItem refreshItem;

  /**
   * Only expandable lists act here: the manager's stored status decides whether to expand again or
   * reload a saved list accepted if under one day old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();

      PlaylistStatus status = Audio219796_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
      }
    }
  }

  /**
   * Rebinds the seek bar and redraws all playback UI from the service when it holds this list, and
   * otherwise disables the bar, zeroes the times, shows the placeholder title and redraws the
   * rows.
   */
  private void updatePlaybackUi() {
    SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
    this.seekBar = seekBar;

    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          // The seek bar maximum is the track duration, so positions from the service map directly
          // onto progress.
          seekBar.setMax(audioService.getDuration());

          // Set the track title
          if (trackTitleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int progress = audioService.getCurrentPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setTimeCurrentText(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(0);
            setTimeCurrentText("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1) {
            setTimeTotalText(TimeFormatter.format(duration));
          } else {
            setTimeTotalText("0:00");
          }

          // Now start the progress timer
          if (audioService.isPlaying()) {
            final int DELAY = 1000;
            seekBar.postDelayed(progressRunnable, DELAY);
          }

        } else {
          seekBar.setProgress(0);
        }

        // Only user drags seek, and only when the service holds this list; the time label follows
        // the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setTimeCurrentText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {

          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {

          }
        });

        showPlaybackControls(audioService.isPlaying());

      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        showPlaybackControls(false);
        setTimeCurrentText("0:00");
        setTimeTotalText("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetStatusBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Binds the player and cache services and registers the four local receivers, each guarded by a
   * null check so a second onStart does not register twice; onStop undoes all of this.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the service
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev341420.app698346.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app698346.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev341420.app698346.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev341420.app698346.AudioCache.broadcast.DELETED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(cacheReceiver, filter);
    }

    // Set up the broadcast receiver
    if (this.audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app698346.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev341420.app698346.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev341420.app698346.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev341420.app698346.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev341420.app698346.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }

    // Set up the ringtone receiver
    if (this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app698346.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev341420.app698346.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }

    // Set up the playlist receiver
    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app698346.Audio219796.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev341420.app698346.Audio219796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev341420.app698346.Audio219796.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev341420.app698346.Audio219796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev341420.app698346.Audio219796.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }

    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Expandable lists are saved unless the manager is already saving.
    if (playlistExpandable && !Audio219796_PlaylistManager.isSaving(this)) {
      savePlaylistState();
    }

    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // A bind still in progress is also undone, so a late connection does not outlive the stop.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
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

    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping the cached views makes the next update look them up afresh.
    trackTitleView = null;
    seekBar = null;

    hideRefreshButton();
  }

  /**
   * The playlist is handed to the manager through its static setter, and the intent carries only
   * the file name.
   */
  private void savePlaylistState() {
    Intent intent = new Intent("com.mivorio.dev341420.app698346.Audio219796.PlaylistManager.action.SAVE",
        null, this, Audio219796_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", "Audio219796_playlist.json");
    Audio219796_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Negative positions are ignored; other rows start playing.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Moves the list's index, then asks the service to play that row from the start; playback needs
   * both the adapter item and a bound service.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ?
        (AudioItem)adapter.getItem(position) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev341420.app698346.extra.TRACK_INDEX", position);
      startService(intent);

      // Cleared so updatePlaybackUi takes the new track's title.
      trackTitleView = null;

      // With no bound service the same play intent also binds, and onServiceConnected refreshes
      // the UI; otherwise the UI is refreshed now.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);

      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Context-menu group ids select the action, while the item id carries the row position, which
   * onContextItemSelected reads back.
   */
  private static final int MENU_GROUP_BASE           = Menu.NONE;
  private static final int MENU_GROUP_RINGTONE       = MENU_GROUP_BASE + 1;
  private static final int MENU_GROUP_NOTIFICATION   = MENU_GROUP_BASE + 2;
  private static final int MENU_GROUP_ALARM          = MENU_GROUP_BASE + 3;
  private static final int MENU_GROUP_SHARE          = MENU_GROUP_BASE + 4;
  private static final int MENU_GROUP_SHOW_INFO      = MENU_GROUP_BASE + 6;

  /**
   * Cache groups handled by onContextItemSelected: play after download, download, cancel queue,
   * stream, pause, stop, rewind and delete cached data.
   */
  private static final int MENU_GROUP_CACHE_PLAY     = MENU_GROUP_BASE + 11;
  private static final int MENU_GROUP_CACHE_DOWNLOAD = MENU_GROUP_BASE + 12;
  private static final int MENU_GROUP_CACHE_UNQUEUE  = MENU_GROUP_BASE + 13;
  private static final int MENU_GROUP_CACHE_STREAM   = MENU_GROUP_BASE + 14;
  private static final int MENU_GROUP_CACHE_UNPLAY   = MENU_GROUP_BASE + 15;
  private static final int MENU_GROUP_CACHE_PAUSE    = MENU_GROUP_BASE + 16;
  private static final int MENU_GROUP_CACHE_STOP     = MENU_GROUP_BASE + 17;
  private static final int MENU_GROUP_CACHE_SEEK     = MENU_GROUP_BASE + 18;
  private static final int MENU_GROUP_CACHE_DELETE   = MENU_GROUP_BASE + 19;

  /**
   * Registered in onStart for the ringtone service's success and error broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev341420.app698346.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev341420.app698346.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Checks that external storage is mounted, the row is valid and not a live stream, and that a
   * device without a phone radio is not setting a ringtone, then starts SetRingtoneService with
   * the item, folder and type; each failure shows a toast instead.
   */
  private void setRingtone(int index, int type) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
        .show();
      return;
    }

    if (playlist != null) {
      AudioItem item = playlist.isValidIndex(index) ?
          playlist.getItem(index) : null;
      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

        } else {
          if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev341420.app698346.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev341420.app698346.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev341420.app698346.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }

    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE does.
   */
  private boolean isPhone() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return null == tm ||
        tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }


  /**
   * Maps the three RingtoneManager types to display names and throws for any other value.
   */
  private String getRingtoneTypeName(int type) {
    int nameId;
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      nameId = R.string.ringtone;
      break;

    case RingtoneManager.TYPE_NOTIFICATION:
      nameId = R.string.notification_sound;
      break;

    case RingtoneManager.TYPE_ALARM:
      nameId = R.string.alarm_sound;
      break;

    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(nameId);
  }

  /**
   * Each entry uses the row position as its item id so the handler knows the row; the info entry
   * appears only for a real item, and the ringtone entry only on phones.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GROUP_SHOW_INFO,  position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (showRingtoneOption && isPhone()) {
        menu.add(MENU_GROUP_RINGTONE,  position, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationOption) {
        menu.add(MENU_GROUP_NOTIFICATION,  position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmOption) {
        menu.add(MENU_GROUP_ALARM,  position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareOption) {
        menu.add(MENU_GROUP_SHARE,  position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Builds the share text. Example: "Song (Album, Artist, 1999)", followed by the URI when the
   * item allows it. With no title it falls back to the URI; with neither, or a null item, the text
   * is empty.
   */
  private String describeItem(AudioItem item) {
    String details = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // With no album, artist and year give "Song (Artist, 1999)"; year alone gives "Song
        // (1999)".
        if (hasAlbum || hasArtist || hasYear) {
          details = title + " (";
          if (hasAlbum) {
            details += album;
            if (hasArtist) {
              details += ", " + artist;
            }
            if (hasYear) {
              details += ", " + year;
            }
          } else if (hasArtist) {
            details += artist;
            if (hasYear) {
              details += ", " + year;
            }
          } else {
            details += year;
          }
          details += ")";
        } else {
          details = title;
        }

        // A shareable item also appends its URI after a space.
        if (item.isShareable()) {
          if (details.length() > 0) {
            details += " ";
          }
          details += item.url;
        }

      } else {
        String url = item.url;
        if (url != null && url.length() > 0) {
          details = item.url;
        }
      }
    }
    // Non-empty text is wrapped in the listening_to format string; empty stays empty so callers
    // can use their fallback.
    return details.length() > 0 ? getString(R.string.listening_to, details) : "";
  }


  private static String getEventName() {
    // Builds "audio_event" from the prefix.
    return (EVENT_NAME_PREFIX).toLowerCase() + "_event";
  }

  /**
   * Cancels a running info fetch and stops the blinker before the activity goes away.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
    blinker.stop();

    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks the instance as retained across the configuration change before deferring to the
    // superclass.
    this.retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Shows the share action with an icon or removes it, and keeps the refresh item only when
   * needRefreshAction holds, replaying a deferred progress request.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showOptionsShare) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(2);
        if (item != null) {
          item.setShowAsAction(2);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (this.needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshButton();
      }
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Calls the superclass overload that takes the inflater and a flag.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the shuffle and repeat entries from the stored modes; an unknown repeat mode checks
   * OFF.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Select the correct menu item
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
      if (shuffleSubmenu != null) {
        MenuItem item;
        item = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu repeatSubmenu = repeatMenu.getSubMenu();
      if (repeatSubmenu != null) {
        MenuItem item;
        switch (getRepeatMode()) {
        case OFF:
        default:
          item = repeatSubmenu.findItem(R.id.repeat_mode_off);
          break;
        case ONE_TRACK:
          item = repeatSubmenu.findItem(R.id.repeat_mode_single);
          break;
        case ALL_TRACKS:
          item = repeatSubmenu.findItem(R.id.repeat_mode_all);
          break;
        }
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles menu actions; shuffle items report unhandled so the superclass also sees them, and
   * repeat items count as handled only when a list exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    boolean handled;
    switch (id) {
    case R.id.goto_current_track:
      handled = true;
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;

    case R.id.refresh:
      handled = true;

      saveListIndex();
      startPlaylistExpand();

      getEventName();
      getActivityTitleForAnalytics();
      break;

    case R.id.shuffle_mode_on:
      handled = false;
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;

    case R.id.shuffle_mode_off:
      handled = false;
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;

    case R.id.repeat_mode_off:
      handled = false;
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_single:
      handled = false;
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_all:
      handled = false;
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;

    case R.id.share:
      handled = true;

      String details = "";
      // With a prepared player the share text is its now-playing text plus the current item's URI
      // when shareable; otherwise it describes the list's current item; with nothing found it
      // names the app.
      if (audioService != null && audioService.isPrepared()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
          details = getString(R.string.listening_to, title);
        }

        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isShareable()) {
          if (details.length() > 0) {
            details += " ";
          }
          details += currentItem.url;
        }

      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        details =  describeItem(playlist.getCurrentItem());
      }

      String shareText = details.length() == 0 ? getString(R.string.listening_to, AppUtils.getName(this, appNameId)) : details;

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(shareIntent);

      break;

    case R.id.stop:
      handled = true;
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;


    default:
      handled = false;
      break;
    }

    return handled ? true : super.onOptionsItemSelected(item);
  }

  /**
   * Context-menu entries carry the row position as item id, and -1 goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
    case MENU_GROUP_SHOW_INFO:
      if (playlist != null) {
        // Setting the pending item and showing the wait dialog starts the fetch, since
        // onPrepareDialog launches the matching task.
        AudioItem pendingItem = playlist.getItem(position);
        if (pendingItem != null) {
          pendingItem.type.isLiveStream();
          this.pendingItem = pendingItem;
          showDialog(ALERT_DIALOG_WAIT);
        }
      }
      break;

    case MENU_GROUP_RINGTONE:
      // Each sound entry takes the direct permission path when settings can be written, otherwise
      // the settings-screen path first.
      if (showRingtoneOption) {
        if (canWriteSettings()) {
          setSoundWithPermission(REQUEST_WRITE_SOUND_SETTINGS_STORAGE, position);
        } else {
          setSoundWithoutPermission(REQUEST_WRITE_SOUND_SETTINGS_STORAGE, position);
        }
      }
      break;

    case MENU_GROUP_ALARM:
      if (showAlarmOption) {
        if (canWriteSettings()) {
          setSoundWithPermission(REQUEST_ALARM_STORAGE, position);
        } else {
          setSoundWithoutPermission(REQUEST_ALARM_STORAGE, position);
        }
      }
      break;

    case MENU_GROUP_NOTIFICATION:
      if (showNotificationOption) {
        if (canWriteSettings()) {
          setSoundWithPermission(REQUEST_NOTIFICATION_SOUND_STORAGE, position);
        } else {
          setSoundWithoutPermission(REQUEST_NOTIFICATION_SOUND_STORAGE, position);
        }
      }
      break;

    case MENU_GROUP_SHARE:
      if (showShareOption) {
        Intent shareIntent = null;

        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            String details =  describeItem(track);
            if (details.length() == 0) {
              details = getString(R.string.listening_to, AppUtils.getName(this, appNameId));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, details);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;

    case MENU_GROUP_CACHE_PLAY:
      if (playlist != null) {
        AudioItem track = playlist.getItem(position);
        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
          // Distinct request codes keep the play and load PendingIntents apart, because
          // PendingIntents differing only in extras would be treated as one.
          int requestCode = RequestCodes.next();

          Playlist playlist = this.playlist;
          String trackTitle = track.title;

          Intent playIntent = new Intent("com.mivorio.dev341420.app698346.audio.action.PLAY",
              null, this, AudioService.class);

          playIntent.putExtra("com.mivorio.dev341420.app698346.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYER_TYPE", 0);
          if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYLIST_ID", playlist.id);
          }
          playIntent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYLIST_MANAGER_PREFIX", Audio219796_PlaylistManager.getPrefix());
          if (trackTitle != null && !trackTitle.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev341420.app698346.extra.TITLE", trackTitle);
          }

          Intent loadIntent = Audio219796_PlaylistManager.newLoadIntent(this, "Audio219796_playlist.json");
          PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(),
              loadIntent, 0);
          playIntent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

          PendingIntent intent = PendingIntent.getService(this, requestCode,
              playIntent, 0);
          if (intent != null) {
            if (cacheService != null) {
              // The pending play intent fires once the download completes; without a bound cache
              // service the same request goes as a DOWNLOAD intent with autoplay extras.
              cacheService.startDownload(track.url, false, true, intent);

            } else {
              Intent downloadIntent = new Intent("com.mivorio.dev341420.app698346.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev341420.app698346.extra.FROM_URI", track.url);
              downloadIntent.putExtra("com.mivorio.dev341420.app698346.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev341420.app698346.extra.AUTOPLAY_INTENT", intent);
              startService(downloadIntent);
            }

          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                .show();
            // An unavailable PendingIntent ends this case after the toast, skipping the event
            // lookups.
            break;
          }

          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      break;

    case MENU_GROUP_CACHE_DOWNLOAD:
      if (playlist != null) {
        AudioItem track = playlist.getItem(position);
        // Only cacheable, non-live tracks are downloaded, directly or through a DOWNLOAD intent
        // when the cache service is not bound.
        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
          if (cacheService != null) {
            cacheService.download(track.url);
          } else {
            Intent downloadIntent = new Intent("com.mivorio.dev341420.app698346.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev341420.app698346.extra.FROM_URI", track.url);
            downloadIntent.putExtra("com.mivorio.dev341420.app698346.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
      }
      break;

    case MENU_GROUP_CACHE_UNQUEUE:
      if (playlist != null && cacheService != null) {
        AudioItem track = playlist.getItem(position);
        if (track != null) {
          cacheService.cancelDownload(track.url);
        }
      }
      break;

    case MENU_GROUP_CACHE_STREAM:
    case MENU_GROUP_CACHE_UNPLAY:
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
      break;

    case MENU_GROUP_CACHE_PAUSE:
      // Pause and stop act only on the row that is current in the list the service is playing.
      if (audioService != null && playlist != null && playlist.isSameSource(audioService.getPlaylist())) {
        if (playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          Intent intent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
      }
      break;

    case MENU_GROUP_CACHE_STOP:
      if (audioService != null && playlist != null && playlist.isSameSource(audioService.getPlaylist())) {
        if (playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
      }
      break;

    case MENU_GROUP_CACHE_SEEK:
      if (audioService != null && playlist != null) {
        boolean applyChanges = false;

        // The current row is also rewound in the player; any row gets its download progress reset
        // to 0 when the cache service is bound, and the rows redraw.
        if (playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          audioService.seekTo(0);
          if (cacheService != null) {
            cacheService.setDownloadProgress(playlist.getUrl(position), 0);
          }
          applyChanges = true;

        } else if (cacheService != null) {
          cacheService.setDownloadProgress(playlist.getUrl(position), 0);
          applyChanges = true;
        }

        if (applyChanges) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;

    case MENU_GROUP_CACHE_DELETE:
      if (playlist != null) {
        AudioItem track = playlist.getItem(position);
        if (track != null) {
          if (cacheService != null) {
            // Deleted directly, or through a DELETE intent when the cache service is not bound.
            cacheService.deleteCache(track.url);
          } else {
            Intent intent = new Intent("com.mivorio.dev341420.app698346.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev341420.app698346.extra.FROM_URI", track.url);
            startService(intent);
          }
        }
      }
      break;

    default:
      return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * True only when a cache service is bound, the name is non-empty and the file at its cache path
   * exists.
   */
  private boolean isCachedFile(String path) {
    return this.cacheService != null &&
        (path != null && path.length() > 0) &&
        (new File(this.cacheService.getCachePath(path))).exists();
  }

  /**
   * Cancels any previous pass, then runs a new CacheSyncTask over the current list.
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
   * Starts a cache sync, creates or updates the adapter, restores the saved scroll row and runs
   * any pending auto-play; it returns early when no view exists.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    startCacheSync();

    if (recyclerView.getAdapter() == null) {
      AudioListAdapter adapter = new AudioListAdapter(this, this,
          this, playlist, R.layout.audio_list_row_audio219796);
      recyclerView.setAdapter(adapter);

    } else {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Reads the row saved by saveListIndex from the activity's own preferences, defaulting to
      // the top.
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      // Auto-play starts only when the player is stopped, or paused on another list, so ongoing
      // playback is never interrupted; the request is cleared either way.
      if (autoPlayTrack >= 0) {
        Playlist currentPlaylist = audioService.getPlaylist();
        boolean isPlaying = playlist.isSameSource(currentPlaylist);
        if (audioService.isStopped()) {
          playTrack(autoPlayTrack);
        } else if (audioService.isPaused() && !isPlaying) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;

      } else {
        if (!pendingAutoPlay) {
          return;
        }
        Playlist currentPlaylist = audioService.getPlaylist();
        boolean isPlaying = playlist.isSameSource(currentPlaylist);
        if (audioService.isStopped()) {
          playTrack(0);
        } else if (audioService.isPaused() && !isPlaying) {
          playTrack(0);
        }
      }

      pendingAutoPlay = false;
    }
  }

  /**
   * Reads the stored name, defaulting to OFF; valueOf throws if the stored text is not a
   * RepeatMode name, and the list, service and OFF fallbacks apply only without preferences.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode playlistMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeString = prefs.getString(PREF_REPEAT_MODE,
          Playlist.RepeatMode.OFF.name());
      playlistMode = Playlist.RepeatMode.valueOf(modeString);
    }

    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.repeatMode;
      } else if (audioService != null) {
        playlistMode = audioService.getRepeatMode();
      } else {
        playlistMode = Playlist.RepeatMode.OFF;
      }
    }
    return playlistMode;
  }

  /**
   * Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode playlistMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeString = prefs.getString(PREF_PLAYLIST_MODE,
          Playlist.ShuffleMode.SEQUENTIAL.name());
      playlistMode = Playlist.ShuffleMode.valueOf(modeString);
    }

    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      } else if (audioService != null) {
        playlistMode = audioService.getShuffleMode();
      } else {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playlistMode;
  }

  /**
   * Named file for the shuffle and repeat modes, separate from the activity preferences that hold
   * the scroll position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(
        "com.mivorio.dev341420.app698346.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
   * list's playback state and current index.
   */
  void saveListIndex() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playbackState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Asks the manager to read the stored playlist file, accepting it only if younger than maxAge;
   * the answer comes back as a loaded or not-loaded broadcast.
   */
  private void startPlaylistLoad(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev341420.app698346.Audio219796.PlaylistManager.action.LOAD",
        null, this, Audio219796_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", "Audio219796_playlist.json");
    intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Seeds the manager with an empty list carrying the storage key, modes and owner, passes the
   * resource array ids to expand, asks it to save afterwards and shows the refresh progress; the
   * result arrives as PLAYLIST_EXPANDED.
   */
  private void startPlaylistExpand() {
    boolean needSave = true;
    Intent intent = new Intent("com.mivorio.dev341420.app698346.Audio219796.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio219796_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.storageKey = "Audio219796/playlist_698346_341420_219796";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio219796_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219796_track_files);
    intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219796_track_titles);
    intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219796_track_descriptions);
    intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219796_track_types);
    intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", "Audio219796_playlist.json");
    intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.SAVE_AFTER_EXPANDING", needSave);
    startService(intent);

    showRefreshButton();
  }

  /**
   * Aligns an incoming list with the player: a different list from the same source takes over the
   * player's current track, an unrelated source leaves the player untouched, and otherwise the
   * player gets the incoming list with its playback state.
   */
  private void mergePlaylist(Playlist incomingPlaylist) {
    if (audioService != null && incomingPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.refresh();
        // Compared against the playlist field, which the callers have already set to the incoming
        // list.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameSource(incomingPlaylist)) {
            return;
          }

          int trackIndex = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only when its item is the one playing; otherwise the
          // playing item is looked up in the incoming list, by item and then by URL, for example
          // index 3 stale and the track found at 5 gives 5.
          if (trackIndex == -1
              || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem curTrack = audioService.getCurrentItem();
            if (curTrack != null) {
              trackIndex = incomingPlaylist.indexOf(curTrack);
              if (trackIndex == -1) {
                trackIndex = incomingPlaylist.indexOf(curTrack.url);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (incomingPlaylist.isValidIndex(trackIndex)) {
            incomingPlaylist.setCurrentIndex(trackIndex);
          }
        }
        incomingPlaylist.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(incomingPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Creates the legacy managed dialogs; the info dialog's view is kept in trackInfoView, and
   * closing it clears showingTrackInfo so recreation does not reopen it.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
    case ALERT_DIALOG_TRACK_INFO: {
      LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Audio219796.this.showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              Audio219796.this.showingTrackInfo = false;
            }
          })
          .create();
    }
    case ALERT_DIALOG_WAIT: {
      ProgressDialog waitDialog = new ProgressDialog(this);
      waitDialog.setMessage(getString(R.string.getting_track_info));
      waitDialog.setIndeterminate(true);
      // Cancelling the wait dialog stops a running fetch and drops the pending item.
      waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingItem = null;
            removeDialog(ALERT_DIALOG_WAIT);
          }
        }
      });

      return waitDialog;
    }
    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * Refills the info dialog each time it is shown, and for the wait dialog starts the fetch that
   * matches the pending item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == ALERT_DIALOG_TRACK_INFO) {
      // Each section is shown only when its text is non-empty; the title falls back to a "no
      // title" string.
      if (this.showingTrackInfo && this.trackInfoView != null) {
        final View v = this.trackInfoView;

        TextView view;

        view = (TextView)v.findViewById(R.id.title_text);
        if (view != null) {
          view.setText(this.trackInfoTitle != null &&
              this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View artistHeading = v.findViewById(R.id.artist_heading);
        View artistLine = v.findViewById(R.id.artist_line);
        view = (TextView)v.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setText(this.trackInfoArtist);
            view.setVisibility(View.VISIBLE);
          }

        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }

        View albumHeading = v.findViewById(R.id.album_heading);
        View albumLine = v.findViewById(R.id.album_line);
        view = (TextView)v.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setText(this.trackInfoAlbum);
            view.setVisibility(View.VISIBLE);
          }

        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }

        View yearHeading = v.findViewById(R.id.year_heading);
        View yearLine = v.findViewById(R.id.year_line);
        view = (TextView)v.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setText(this.trackInfoYear);
            view.setVisibility(View.VISIBLE);
          }

        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = v.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = v.findViewById(R.id.shoutcast_line);
        view = (TextView)v.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setText(this.trackInfoShoutcast);
            view.setVisibility(View.VISIBLE);
          }

        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = v.findViewById(R.id.description_heading);
        View descriptionLine = v.findViewById(R.id.description_line);
        view = (TextView)v.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setText(this.trackInfoDescription);
            view.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView)v.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll offset is applied after layout, since scrolling before the text is
              // measured would have no effect.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }

        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == ALERT_DIALOG_WAIT) {
      final AudioItem pendingItem = this.pendingItem;
      if (pendingItem != null) {
        // Live streams are fetched as HTML only for a new URI; a repeated URI shows the dialog
        // with empty server info.
        if (pendingItem.type.isLiveStream()) {
          if (isNewSource(pendingItem.url)) {
            this.pendingItem = pendingItem;
            HtmlTrackInfoTask.TrackListener htmlListener = new Audio219796_HtmlTrackInfoCallback(this, pendingItem);
            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(htmlListener);
            trackInfoTask = htmlTask;
            htmlTask.execute(new String[]{pendingItem.url});
          } else {
            showTrackInfo(pendingItem, ShoutcastInfo.empty());
          }

        } else {
          this.pendingItem = pendingItem;
          MetadataListener listener = new Audio219796_LocalTrackInfoCallback(this, pendingItem);

          if (pendingItem.isAsset()) {
            // Asset
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
            trackInfoTask = assetTask;
            try {
              String loc = pendingItem.url;
              String folder = playlist != null ? playlist.folder : null;
              // The item's URL is relative to the playlist folder, so folder "music" and "a.mp3"
              // give "music/a.mp3", and an empty folder leaves "a.mp3".
              String path = folder != null && !"".equals(folder) ? folder + "/" + loc : loc;
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException ex) {
              ex.printStackTrace();
              trackInfoTask = null;
              this.pendingItem = null;
              // The local pendingItem still holds the item after the field is cleared, so the
              // fallback gets it.
              if (handler != null) {
                handler.post(new Audio219796_TrackInfoFallback(this, pendingItem));
              }
            }

          } else {
            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{pendingItem.url});
          }

        }

      } else {
        // No pending item: a failure runnable is posted instead of starting a task.
        if (handler != null) {
          handler.post(new Audio219796_TrackInfoFailure(this));
        }
      }
    }
  }

  /**
   * The URI is new when non-null and different from lastHtml.
   */
  private boolean isNewSource(String uri) {
    return uri != null && !uri.equals(lastHtml);
  }

  // Alert dialogs
  static final int ALERT_DIALOG_TRACK_INFO         = 2;
  static final int ALERT_DIALOG_WAIT               = 3;

  // SharedPreferences
  private static final String PREF_REPEAT_MODE      = "REPEAT_MODE";
  private static final String PREF_PLAYLIST_MODE    = "PLAYLIST_MODE";
}
