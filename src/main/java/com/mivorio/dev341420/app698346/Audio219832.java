/*
 * Shows a track list in a RecyclerView with a music control bar, and drives playback through a
 * bound AudioService and per-track cache states through a bound AudioCacheService. onStart binds
 * both services and registers local broadcast receivers for playback, cache, ringtone and
 * playlist-manager events; onStop saves the list if needed, cancels the cache sync task, unbinds
 * the services and unregisters the receivers. The playlist is either built at once in onCreate
 * from resource arrays or, when expandable, loaded or expanded by Audio219832_PlaylistManager,
 * whose broadcasts hand the result back through its static cached playlist. The playlist field is
 * shared by the adapter, the service and the background CacheSyncTask, and most control updates
 * first check through isPlayingThisPlaylist that the service plays this same list. Track-info
 * dialogs, context-menu actions and a two-step permission flow for setting ringtones make up the
 * rest.
 */
package com.mivorio.dev341420.app698346;

import android.Manifest;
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
 * Acts as click listener for the control bar buttons and as the adapter's item-click and
 * context-menu callback, so row taps, long-press menus and button presses all arrive here and act
 * on the shared playlist field.
 */
public class Audio219832 extends MivorioActivity 
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{	
	private static boolean enabled = true;
	
	/**
	 * Static, so every instance shares one checker; isParentReachable passes it this activity and
	 * the key "material".
	 */
	private static MivorioActivity.ParentChecker s_parentReachable = new MivorioActivity.ParentChecker();

	/**
	 * Set only from onToolbarSwatchReady when a toolbar color other than -1 arrives, and used
	 * there as the control bar background.
	 */
	private int toolbarColor; 
	/**
	 * Last text given to setTrackTitle; kept even when the title view is missing, so
	 * onSaveInstanceState can store it and the receivers can compare it with the no_track string.
	 */
	private String trackTitle;
	/**
	 * Filled in onServiceConnected and set to null in onDestroy; nearly every playback path checks
	 * it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Filled when the cache service connects; CacheSyncTask reads it from its worker thread, and
	 * the context-menu cache actions send startService intents instead while it is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds at most one CacheSyncTask: startCacheSync cancels the previous one before starting
	 * another, and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Root of the track-info dialog content, inflated in onCreateDialog; onPrepareDialog fills its
	 * fields and onSaveInstanceState reads its scroll position.
	 */
	private View infoView;
	/**
	 * Vertical scroll offset of the info dialog; saved only while the dialog is shown, applied
	 * through a posted scrollTo, and reset to 0 each time new info is shown.
	 */
	int infoScrollY;
	/**
	 * The info strings are written by setTrackInfo and read by onPrepareDialog; a null or empty
	 * value hides that field's heading, divider and text.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Track whose info is being fetched; a non-null value saved in the bundle makes onCreate treat
	 * the info dialog as active, and cancelling or finishing the fetch clears it.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * URL compared by isNewBadHtml; a live-stream item with exactly this URL skips the HTML fetch.
	 * Being volatile, a write from any thread is seen by later reads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resource arrays need expanding by the playlist manager; then the list
	 * arrives by broadcast, and onStop and onRestart save or reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set to false in onCreate; when true, onServiceConnected or refreshList plays track 0 and
	 * clears it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in each onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null before the menu exists or when the menu has no refresh
	 * action; the refresh animation helpers act only through it.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a refresh animation was requested before refreshItem existed; onCreateOptionsMenu
	 * then starts it once the item is found.
	 */
	private boolean progressActive;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
	 * and survives recreation through the saved bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be visible; its OK button and cancel listener clear
	 * it, and it is saved so a recreated activity knows the dialog was up.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheMonitor pendingLoader;
	/**
	 * View lookups cached on first use by the setters; onStop clears titleView and seekBar so they
	 * are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves it with AppUtils.getAppNameResId; used to name the app in
	 * fallback share text.
	 */
	int themeId = -1;
	/**
	 * Pending ringtone request kept across the permission dialogs: type 1, 2 or 3 selects
	 * ringtone, notification or alarm sound and doubles as the permission request code, index is
	 * the track; -1 in both means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;	
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the play, pause and skip buttons and the time texts; applyThemeColor replaces this
	 * start value and derives secondaryColor, the dimmed tint for inactive mode icons, from it.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound becomes true on connection; bindPending marks a bindService call made before
	 * that, so onStart does not bind twice and onStop still unbinds a binding that has not
	 * connected yet.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;	
	/**
	 * Flags that decide which entries the track context menu offers and whether a chosen entry is
	 * acted on.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true the share menu item is forced into the toolbar as an action with an icon; when
	 * false it is removed from the menu.
	 */
	private boolean shareMenuAsAction = true;
	/**
	 * Next visibility the blink timer applies to the current-time text; it flips on every tick.
	 */
	private boolean titleVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it, such as showing
	 * the info dialog, run on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none. onServiceConnected or refreshList plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Binding callback for the playback service. On connect it shows the current state, then
	 * reconciles playlists: a non-empty service list from the same source replaces the activity's
	 * object, a null or empty service list is given the activity's list, and a non-empty list from
	 * another source is left alone. Any pending auto-play runs last.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) 
		{
			// The binder hands the service over through serviceRef; the steps below check
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			// Runs before the playlist reconciliation, so the controls reflect whatever the
			// service was doing when the screen bound to it.
			updateControls();
			
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startTitleBlink();
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameSource(servicePlaylist))
					{
						// Keep the service's copy so its playback state is shown.
						playlist = servicePlaylist;
						// Clearing the start offset and auto-resume matches what every other
						// playlist hand-over to the service in this class does.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				
				// An index from the launch intent wins over a plain auto-play request, which
				// starts track 0; both flags are cleared so a later reconnection does not start
				// playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			
			updateModeIcons();
		}
		
		// Called when the service's connection is lost unexpectedly; only the bound flag is
		// cleared, audioService keeps its last value.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) 
		{
			// Once the cache service is reachable its working file is set and a second saved file
			// is merged before CacheSyncTask starts, so the task reads the state these two calls
			// produce.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio219832_cache.dat");			
			startCacheSync();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// pendingLoader is dropped together with the binding.
			cacheBound = false;
			pendingLoader = null;
		}
	};
	
	// Makes the current time flash while playback is paused.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		// Each tick flips the current-time text between visible and invisible; nothing happens
		// until the time view has been looked up.
		@Override
		public final void run() 
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	
	/**
	 * Polls the service once a second while it plays: each run updates the seek bar and time text,
	 * then reschedules itself only if playback continues, so pausing or stopping ends the loop and
	 * updateControls starts it again. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}			
		}
	};
	
	/**
	 * Lower-cases the type and appends the suffix, giving "audio_event".
	 */
	private static String getEventName() 
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio219832_activity_title);
	}
	
	/**
	 * Class names of activities that may act as this screen's parent, read from an array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() 
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() 
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}	
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}	
	
	/**
	 * Delegates to the shared static checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable() 
	{
		return s_parentReachable.isReachable(this, "material");
	}		
	
	@Override
	protected void setContentView() 
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Wires the control bar, the list and its layout manager, restores bundle state, then chooses
	 * how the playlist is obtained: built at once from resource arrays, requested from the
	 * playlist manager, or left to a load already in progress. Service binding and receivers are
	 * left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio219832_activity_title);

		// The control bar is a ViewStub inflated with the music_controls layout; NO_ID as inflated
		// id lets the inflated root keep the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();

			if (v == null)
			{
				// This shouldn't happen, but just in case.
				stub.setVisibility(View.GONE);
			}
		}
		
		// Buttons are looked up only when not already cached; each button found routes its clicks
		// to onClick.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		// The list is required, since later code calls recyclerView without a null check. Fixed
		// size tells the RecyclerView that adapter changes do not change its own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeId == -1)
		{
			themeId = AppUtils.getAppNameResId(this);
		}
		
		boolean showingInfo;

		// Restores what onSaveInstanceState wrote under the same keys.
		if (savedInstanceState != null)
		{
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A track-info fetch that was running counts as showing info, which later makes the
			// playlist load request use a max age of 0.
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null)
			{
				showingInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			trackTitle = savedInstanceState.getString("StatusText");
			if (trackTitle != null)
			{
				setTrackTitle(trackTitle);
			}
			// These three flags come back so the refresh menu item and its animation are restored
			// as they were.
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showingInfo = false;
		}
		
		Intent intent = this.getIntent();
		// A recreated screen has played its launch track already.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		pendingAutoPlay = false;		
		// When the playlist manager is not already loading, the resource arrays decide the path:
		// expandable lists are requested from the manager and arrive through
		// PlaylistManagerReceiver, others are built right here and shown.
		if (!Audio219832_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio219832_track_types, R.array.Audio219832_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// A max age of 86400000 ms, one day, is passed on a normal start; 0 is passed when
				// the info dialog was showing or being fetched.
				loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable lists are built synchronously from the four parallel resource
				// arrays with the stored shuffle and repeat modes, then shown by refreshList.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.storageKey = "Audio219832/playlist_698346_341420_219832";

				pe = pe.fromResources(this, R.array.Audio219832_track_files, R.array.Audio219832_track_titles, R.array.Audio219832_track_descriptions, R.array.Audio219832_track_types);
				pe.source = Playlist.PlaylistSource.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.ownerClassName = getClass().getName();
				this.playlist = pe.build();

				refreshList();
			}
		}
		else
		{
			// A load is already running, so none is started; the flags are recomputed only on a
			// fresh start because a recreated activity took them from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio219832_track_types, R.array.Audio219832_track_files);		
				needRefreshAction = playlistExpandable;
			}
			
			// Resumes the spinner if the running job is an expansion; PLAYLIST_EXPANDED or an
			// expansion error broadcast stops it.
			if (Audio219832_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}		
		
		// Volume keys should control the application's volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
		
		// -1 asks applyThemeColor to derive the tint from the toolbar theme; onToolbarSwatchReady
		// may replace it later.
		applyThemeColor(-1);
	}	
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app698346.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev341420.app698346.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Receives the playlist manager's results. Loaded and expanded lists are taken from the
	 * manager's static cached playlist, given the stored modes and the service's position, and
	 * shown; a missing or expired saved list triggers an expansion; an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Unlike isPlayingThisPlaylist(), this local value is also true when the service
				// holds no playlist; it is false only when the service is missing or plays a list
				// from another source. Example: a bound service with a null playlist gives true,
				// so the loaded list is handed to the service.
				boolean isPlayingThisPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameSource(playlist))
				{
					isPlayingThisPlaylist = false;
				}
				
				// Preserve the stored modes; the loaded playlist carries its own.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the list over through a static field, not the intent; a null
				// there leaves the current list untouched.
				Playlist loadedPlaylist = Audio219832_PlaylistManager.getCachedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
				
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Runs before refreshList so the rows show the service's current index and
					// playback state on the new list.
					transferPlaylistState(playlist);
					
					refreshList();
					
					updateModeIcons();

					// A loaded list is saved back with its new modes; an expanded list is not
					// saved here, as the expansion request already asks the manager to save
					// afterwards.
					savePlaylist();
					
					if (isPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updateControls();
					
					// Paused playback of this list restarts the blinking time after the reload.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startTitleBlink();
					}
				}
			}
			else if ("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The saved playlist is missing or expired, so expand it again.
				expandPlaylist();
			}
			else if ("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlayingThisPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameSource(playlist))
				{
					isPlayingThisPlaylist = false;
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Playlist was just expanded so load it from the manager.
				Playlist loadedPlaylist = Audio219832_PlaylistManager.getCachedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
				
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					transferPlaylistState(playlist);
					
					refreshList();
					
					updateModeIcons();

					if (isPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// Stops the spinner even when the manager returned no list.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must name a PlaylistStatus constant, otherwise valueOf throws
				// IllegalArgumentException; only an expansion error needs the spinner stopped,
				// save and load errors change nothing.
				String stateName = intent.getStringExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.STATUS");	        	
				if (stateName != null)
				{
					PlaylistStatus state = PlaylistStatus.valueOf(stateName);
					switch (state)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
						{
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Any broadcast it is registered for (status change, downloaded, deleted) simply redraws every
	 * row.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Turns playback service broadcasts into control bar updates, but only while the service plays
	 * this activity's playlist; broadcasts about another list are dropped before the action is
	 * examined.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			
			if ("com.mivorio.dev341420.app698346.broadcast.STATE_CHANGED".equals(action))
			{
				String stateKey = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.STATE");
				intent.getIntExtra("com.mivorio.dev341420.app698346.extra.PLAYER_TYPE", 0);
				// The state extra must hold the name of a PlaybackState constant; a null or
				// unknown name makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateKey))
				{
					// Preparing shows the pause button and the title at once, with the position
					// reset to zero.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showTitleBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;	
					}
					
					// A stop clears the title unless it already shows the no_track text, which is
					// kept.
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						showTitleBlink();
						
						if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					
					case Playing:
					{
						updateControls();
						updatePlayPauseButtons(true);
						showTitleBlink();
						break;
					}
						
					// Pause is the only state that starts the blinking time; the other handled
					// states call showTitleBlink, which stops it.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					}
					
					default:
					{
						break;
					}
				}
		
				// Every state change redraws the rows so the playing-track indicator follows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev341420.app698346.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app698346.extra.SEEK_POSITION", 0);
	
					seekBar.setProgress(seekPosition);
					setCurrentTime(formatTime(seekPosition));
				}
			}
			else if ("com.mivorio.dev341420.app698346.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.NOW_PLAYING_TEXT");
				
				// Empty text falls back to the no_track string. Non-empty text received while
				// stopped blanks the title if it currently shows something other than no_track;
				// for example, stopped with the title "Song A", any new text leaves the title
				// empty.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					// No track info returned
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
			
				setTrackTitle(nowPlayingText);
			}			
			else if ("com.mivorio.dev341420.app698346.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev341420.app698346.broadcast.ERROR".equals(action))
			{
				// Errors replace the title text; an error broadcast without a message is ignored.
				String error = intent.getStringExtra("com.mivorio.dev341420.app698346.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);	        		
				}
			}
		}
	}
	
	// Brings the cache states of the playlist items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute; doInBackground reads the activity's playlist,
		 * services and preferences from the worker thread.
		 */
		Audio219832 activity;
		
		/**
		 * Walks every playlist item and adjusts its cache entry, returning true if any entry was
		 * changed or is in a state the rows show. With the playback service bound it also marks
		 * the playing item and starts auto-downloads; without it only the pinned and downloaded
		 * rules apply. Both loops stop early once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] args) 
		{
			boolean anyRelevantStateFound = false;
		
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean offlineCacheRequested = ConnectionPrefs.isCacheEnabled();
				boolean autoDownload = ConnectionPrefs.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// When the service plays another list, AudioItem.empty() takes the place of
					// the current item, and matchesCurrentlyPlayedItem is only used together with
					// isPlayingThisPlaylist.
					boolean isPlayingThisPlaylist = activity.playlist.isSameSource(activity.audioService.getPlaylist());
					AudioItem audioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int size = activity.playlist.size();
					for (int cacheIdx = 0; cacheIdx < size && !isCancelled(); cacheIdx++)
					{
						AudioItem item = activity.playlist.getItem(cacheIdx);
						if (item != null)
						{
							String itemUrl = item.url;
							boolean matchesCurrentlyPlayedItem = item.matches(audioItem);
							// Only items the cache tracks are adjusted. A pinned item stays pinned
							// only while offline caching is on and its file exists; a downloaded,
							// unpinned item is pinned under the same test or reset to NONE
							// otherwise. Example: with caching switched off, each pinned item is
							// unpinned and each downloaded one goes back to NONE.
							if (activity.cacheService.isTracked(itemUrl))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
								if (cacheItem.pinned)
								{
									if (!(offlineCacheRequested && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.cacheService.setItemFlag(itemUrl, false);
										anyRelevantStateFound = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (offlineCacheRequested && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(itemUrl, true);
									}
									else
									{
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									anyRelevantStateFound = true;
								}
								
								// cacheState comes from the cacheItem fetched before the changes
								// above. A queued item is downloaded when auto-download is on and
								// it is cacheable and not a live stream; an item marked playing or
								// streaming that is not the service's current item in this list is
								// set to STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.cacheService.download(item.url);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlayingThisPlaylist || !matchesCurrentlyPlayedItem))
								{
									activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
									anyRelevantStateFound = true;
								}
							}
	
							// The service's current item gets STREAMING or PLAYING while playing
							// and PAUSED while paused; this runs whether or not the cache tracks
							// the item.
							if (isPlayingThisPlaylist && matchesCurrentlyPlayedItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
									}
									anyRelevantStateFound = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
									anyRelevantStateFound = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the playback service only the pin and download rules apply; continue
					// skips items that need no change.
					int size = activity.playlist.size();
					for (int cacheIdx = 0; cacheIdx < size && !isCancelled(); cacheIdx++)
					{
						AudioItem item = activity.playlist.getItem(cacheIdx);
						if (item != null)
						{
							String itemUrl = item.url;
							if (activity.cacheService.isTracked(itemUrl))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
								if (cacheItem.pinned)
								{
									if (offlineCacheRequested && activity.isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setItemFlag(itemUrl, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (offlineCacheRequested && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(itemUrl, true);
									}
									else
									{
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
								}
								anyRelevantStateFound = true;
							}
						}
					}
				}
			}
			
			return new Boolean(anyRelevantStateFound);		
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		/**
		 * Redraws the list only if the task was not cancelled and something relevant was found.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean anyRelevantStateFound = (Boolean) result;
			if (!isCancelled() && anyRelevantStateFound && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Stores the first fully visible row (0 when none is fully visible) plus the playlist's
	 * playback state name and current index in the activity's private preferences; refreshList
	 * scrolls back to listIndex. commit writes synchronously before returning.
	 */
	void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
			{
				firstVisibleItem = 0;
			}
			
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor spe = prefs.edit();
				if (spe != null)
				{
					spe.putInt("listIndex", firstVisibleItem);
					if (this.playlist != null)
					{
						spe.putString("playerState", this.playlist.playbackState.name());
						spe.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					spe.commit();
				}
			}
		}
	}	

	/**
	 * Saves the fields onCreate restores under the same keys; the scroll offset is saved only
	 * while the info dialog shows, otherwise onCreate's default of 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState) 
	{
		super.onSaveInstanceState(savedState);
		
		if (pendingItem != null)
		{
			savedState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null)
		{
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) 
			{
				infoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", infoTitle);
		savedState.putString("TrackInfoAlbum", infoAlbum);
		savedState.putString("TrackInfoArtist", infoArtist);
		savedState.putString("TrackInfoYear", infoYear);
		savedState.putString("TrackInfoShoutcast", infoShoutcast);
		savedState.putString("TrackInfoDescription", infoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", progressActive);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", trackTitle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}	

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * True only when the service and the playlist both exist and Playlist.isSameSource says the
	 * service plays this list.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameSource(audioService.getPlaylist());
	}
	
	/**
	 * Before API 23 writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	private boolean hasTelephony()
	{
		// Assume telephony when the service is unavailable.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * False for a null or empty name or with no cache service; otherwise the cache service maps
	 * the name to a path that is checked on disk.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
	}
	
	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}
	
	/**
	 * Managed dialogs: id 2 shows collected track info, id 3 is an indeterminate progress dialog
	 * whose preparation starts the info fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch (id)
		{
			case 2:	// Used to show metadata from shoutcast server
			{
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach this
				// dialog's fields later.
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
						{
							@Override
							public final void onClick(DialogInterface dialog, int which) 
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog) 
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
				
			case 3:	// Used to display progress indicator while getting track info.
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
				{
					@Override
					public final void onCancel(DialogInterface dialog) 
					{
						// Cancelling the progress dialog cancels the running fetch, forgets the
						// item and removes the dialog so the next showDialog(3) builds a new one;
						// with no task running nothing happens.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}
	
	/**
	 * showDialog runs this each time a dialog is shown. For id 2 it copies the info strings into
	 * the layout, hiding each empty field with its heading and divider. For id 3 it starts the
	 * fetch matching the pending item: HTML for live streams, an asset task for bundled files, a
	 * stream task otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && infoView != null)
			{
				TextView field = (TextView) infoView.findViewById(R.id.title_text);
				if (field != null)
				{
					// A missing or empty title shows the track_has_no_title text instead of hiding
					// the field.
					field.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				field = (TextView) infoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (field != null)
					{
						field.setText(infoArtist);
						field.setVisibility(View.VISIBLE);
					}
				} 
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (field != null)
					{
						field.setVisibility(View.GONE);
					}
				}

				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				field = (TextView) infoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (field != null)
					{
						field.setText(infoAlbum);
						field.setVisibility(View.VISIBLE);
					}
				} 
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (field != null)
					{
						field.setVisibility(View.GONE);
					}
				}

				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				field = (TextView) infoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (field != null)
					{
						field.setText(infoYear);
						field.setVisibility(View.VISIBLE);
					}
				} 
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (field != null)
					{
						field.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				field = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (field != null)
					{
						field.setText(infoShoutcast);
						field.setVisibility(View.VISIBLE);
					}
				} 
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (field != null)
					{
						field.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				field = (TextView) infoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (field != null)
					{
						field.setText(infoDescription);
						field.setVisibility(View.VISIBLE);
						
						// The saved offset is applied in a posted runnable, after the new text has
						// been laid out, so the scroll range already covers the description.
						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run() 
								{
									scrollView.scrollTo(0, Audio219832.this.infoScrollY); 
								}
							});
						}
					}
				} 
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (field != null)
					{
						field.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = this.pendingItem;
			if (item != null)
			{
				// Live streams use the HTML task unless their URL equals lastBadHtml, in which
				// case the dialog opens at once with empty server info.
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.url))
					{
						this.pendingItem = item;
						HtmlTrackInfoTask.TrackListener listener = new Audio219832_HtmlTrackInfoCallback(this, item);
						HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
						infoTask = task;
						task.execute(new String[] { item.url });
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				
				this.pendingItem = item;
				MetadataListener listener = new Audio219832_LocalTrackInfoCallback(this, item);
				// Asset paths are prefixed with the playlist folder when one is set. Example:
				// folder "music" and url "intro.mp3" open "music/intro.mp3"; a null or empty
				// folder opens "intro.mp3".
				if (item.isAsset())
				{
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
					infoTask = task;
					try
					{
						String filePath = item.url;
						String dataDirectory = playlist != null ? playlist.folder : null;
						String assetPath = dataDirectory != null && !"".equals(dataDirectory) ? dataDirectory + "/" + filePath : filePath;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					} 
					catch (IOException e)
					{
						// If the asset cannot be opened, the fetch state is cleared and a fallback
						// runnable for the item is posted to the handler.
						e.printStackTrace();

						infoTask = null;
						this.pendingItem = null;
						if (handler != null)
						{
							handler.post(new Audio219832_TrackInfoFallback(this, item));
						}
						return;
					}
				}
				
				StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
				infoTask = task;
				task.execute(new String[] { item.url });
				return;
			}
			
			// Reaching here means no item was pending, so a failure runnable is posted instead.
			if (handler != null)
			{
				handler.post(new Audio219832_TrackInfoFailure(this));
			}
		}
	}
	
	/**
	 * True for a non-null URL that differs from lastBadHtml.
	 */
	private boolean isNewBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * A single Toast is created lazily and reused, so each new message replaces the text of the
	 * one on screen instead of queueing another; null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Builds and shows an OK/Cancel dialog; dismissal by back press goes to onCancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onOkListener)
			.setNegativeButton(android.R.string.cancel, onOkListener)
			.setOnCancelListener(onCancelListener)
			.create().show();
	}
	   
	/**
	 * Fills the info strings for dialog 2. With server data the title gets the song title as a
	 * separate paragraph, and a block lists status, listeners, peak, maximum and bitrate, one per
	 * line. Example: item "Radio" with song "Tune" gives "Radio", two line separators, then
	 * "Tune". Without data the title is the item title and the block is empty. Artist, album and
	 * year are always cleared, so their rows hide.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo trackData)
	{
		if (trackData != null && trackData != ShoutcastInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			if (trackData.getSongTitle().length() > 0)
			{
				infoTitle = item.title + lineSeparator + lineSeparator + trackData.getSongTitle();
			}
			else
			{
				infoTitle = item.title;
			}

			// A serverStatus of 0 reads as offline, any other value as online.
			infoShoutcast = getString(trackData.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(trackData.currentListeners), Integer.valueOf(trackData.uniqueListeners))
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(trackData.peakListeners))
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(trackData.maxListeners))
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(trackData.bitrate));
		} 
		else
		{
			infoTitle = item.title;
			infoShoutcast = "";
		}
		
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";

		infoDescription = item.description;
	}

	/**
	 * Ends a fetch: task and item are cleared at once and the dialog switch is posted to the
	 * handler. The progress dialog is removed before the info is written, and showingTrackInfo is
	 * set before showDialog(2) so onPrepareDialog fills the fields.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo trackData)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(item, trackData);
					infoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(2);
					
					isNewBadHtml(item.url);
				}
			});
		}
	}	

	/**
	 * Asks the playlist manager service to load the saved JSON list with the given maximum age in
	 * milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
	 * answers.
	 */
	private void loadPlaylist(long cacheAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.action.LOAD", null, this, Audio219832_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", "Audio219832_playlist.json");
		intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAgeMillis);
		startService(intent);	
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Cancels a running info fetch and stops the blink timer before the activity goes away;
	 * audioService is dropped here, while unbinding happens in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		titleBlinker.stop();
		
		super.onDestroy();
	}	

	/**
	 * The share item becomes a toolbar action when shareMenuAsAction is set; the refresh item
	 * stays only while needRefreshAction is true, and a spinner requested earlier starts now that
	 * refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuAsAction)
		{
			MenuItem miShare = menu.findItem(R.id.share);	
			if (miShare != null)
			{
				miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (miShare != null)
				{
					miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					miShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressActive)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(mi, menu, false);
	} 
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);
	}    

	/**
	 * Items handled here return true; anything left with handled false, including the shuffle
	 * choices after their mode is applied, goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled;
		
		switch (item.getItemId())
		{
			// This entry always shows the no_current_track message.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			
			case R.id.refresh:
			{
				// Save now; the refresh result may replace the current playlist.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			
			// Repeat choices need a playlist; without one they go to the superclass.
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			
			case R.id.repeat_mode_single: 
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			
			// Share text priority: the service's now-playing text plus the current item's URL when
			// shareable; otherwise a description of the playlist's current item; otherwise a
			// listening_to message naming the app. Example: now playing "Song" with a shareable
			// item gives the listening_to text for "Song", a space and the URL.
			case R.id.share:
			{
				String shareText = "";
				if (audioService != null && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = describeItem(playlist.getCurrentItem());
				}
				
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppUtils.getName(this, themeId));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);  
				intent.setType("text/plain");  
				intent.putExtra(Intent.EXTRA_TEXT, shareText);   			    		
				startActivity(intent); 
				handled = true;
				break;
			}
			
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			
			// Stop goes through an intent with the service's own stop action, so nothing is sent
			// while the service is not bound.
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			
			default:
			{
				handled = false;
				break;
			}
		}
		
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * is shown; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the current shuffle mode.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		// Check the current repeat mode.
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = subMenu.findItem(id);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Named preferences holding the user's modes: PLAYLIST_MODE for shuffle, REPEAT_MODE for
	 * repeat.
	 */
	private SharedPreferences getPrefs() 
	{
		return getSharedPreferences("com.mivorio.dev341420.app698346.AudioActivity", MODE_PRIVATE);
	}	
	
	/**
	 * Reads the stored repeat mode, OFF when absent; the stored text must be a RepeatMode constant
	 * name, otherwise valueOf throws. The playlist, the service and then OFF are used only when no
	 * mode was obtained.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// If preference doesn't exist, try getting the repeat mode from the playlist or audio service.
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}	
	
	/**
	 * Same scheme as getRepeatMode for the shuffle mode under PLAYLIST_MODE, defaulting to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// If preference doesn't exist, try getting the shuffle mode from the playlist or audio service.
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}	
	
	/**
	 * Tints the shuffle indicator primaryColor while shuffling and the dimmed secondaryColor when
	 * sequential or for any other mode.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to the activity's playlist and the service's playlist, shuffling them for
	 * SHUFFLE, then updates the icon, stores the mode and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service's list is shuffled only when there is no local list or
			// Playlist.hasSameTracks says its tracks differ from the local list's.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise, tinted
	 * primaryColor for ONE_TRACK and ALL_TRACKS and the dimmed secondaryColor for OFF or any other
	 * mode.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Sets the mode on the service and the local playlist, updates the icon, stores the mode under
	 * REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Redraws both mode icons from the stored preferences.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * Brings the control bar in line with the service, looking the seek bar up on every call
	 * because onStop clears it. When the service plays this playlist the bar is enabled, and once
	 * prepared it gets the duration as maximum, the position and times, a title if needed and the
	 * one-second polling loop. Otherwise everything resets to zero and no_track, and the rows
	 * redraw.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					
					// The service title is taken when no title view is cached, no title is stored
					// or no_track is stored, so other text already shown, such as an error, is
					// kept.
					if (titleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Only drags by the user seek, and only while this playlist is playing; the time
				// text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			showTitleBlink();
			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();		// Reset play indicator
			}
		}
	}
	
	/**
	 * Builds share text for an item: the title with album, artist and year in parentheses,
	 * comma-separated in that order and each only when present, then the URL if the item is
	 * shareable. Example: title "Song", album "Live", no artist, year "1999" gives "Song (Live,
	 * 1999)". With no title the URL alone is used; with neither the result is empty, not a
	 * listening_to message.
	 */
	private String describeItem(AudioItem item)
	{
		String descriptionString = "";
		if (item != null)
		{
			String titleString = item.title;
			if (titleString != null && titleString.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean albumIsAvailable = album != null && album.length() > 0;
				boolean artistIsAvailable = artist != null && artist.length() > 0;
				boolean yearIsAvailable = year != null && year.length() > 0;
				
				if (albumIsAvailable || artistIsAvailable || yearIsAvailable)
				{
					titleString += " (";
					if (albumIsAvailable)
					{
						titleString += album;
						if (artistIsAvailable)
						{
							titleString += ", " + artist;
						}				    	 
						if (yearIsAvailable)
						{
							titleString += ", " + year;				    		 
						}
					}
					else if (artistIsAvailable)
					{
						titleString += artist;
						if (yearIsAvailable)
						{
							titleString += ", " + year;				    		 
						}
					}				    	 
					else if (yearIsAvailable)
					{
						titleString += year;				    		 
					}
					titleString += ")";
				}
				
				if (item.isShareable())
				{
					if (titleString.length() > 0)
					{
						titleString += " ";
					}
					titleString += item.url;
				}
				
				descriptionString = titleString;
			}
			else if (item.url != null && item.url.length() > 0)
			{
				descriptionString = item.url;
			}
		}
		
		return descriptionString.length() > 0 ? getString(R.string.listening_to, descriptionString) : "";
	}
	
	/**
	 * First step when the app may not write system settings: remembers the request and asks for
	 * confirmation. OK opens the system's write-settings screen for this package with request code
	 * 50; cancel or back clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request)
				, new DialogInterface.OnClickListener() 
				{
					@Override
					public final void onClick(DialogInterface dialog, int which) 
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev341420.app698346"));
								// Processing continues in onActivityResult
								startActivityForResult(intent, 50);
								break;
							}
							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
				}
				, new DialogInterface.OnCancelListener() 
				{
					@Override
					public final void onCancel(DialogInterface dialog) 
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				}
		);		
	}
	
	/**
	 * Second step of the ringtone flow. Without the storage permission it asks for it, explaining
	 * first when the system suggests a rationale, with the ringtone type as request code so
	 * onRequestPermissionsResult can finish. With the permission granted, a check result of 0, it
	 * sets the sound at once and clears the pending request.
	 */
	private void requestStoragePermission(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request)
						, new DialogInterface.OnClickListener() 
						{
							@Override
							public final void onClick(DialogInterface dialog, int which) 
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// Runs later from the dialog, so the request type is read
										// back from pendingType.
										ActivityCompat.requestPermissions(Audio219832.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
										break;
									}
									
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingType = -1;
										pendingIndex = -1;
										break;
									}
								}
							}
						}
						, new DialogInterface.OnCancelListener() 
						{
							@Override
							public final void onCancel(DialogInterface dialog) 
							{
								pendingType = -1;
								pendingIndex = -1;
							}
						}
				);		
				return;
			}
			
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);		
			return;
		}
		
		switch (type)
		{
			case 1:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}
	
	/**
	 * Stops the blinking and leaves the current time visible; used for every state except pause.
	 */
	void showTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void startTitleBlink()
	{
		if (titleBlinker != null)
		{
			titleBlinker.start();
		}
	}
	
	/**
	 * Looks the seek bar up if needed, as this may run after onStop cleared it, and puts the bar
	 * and time back to zero.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Handles the control bar buttons. Play hands the activity's playlist to the service and
	 * starts its current index; pause and stop send the service's own actions. Previous and next
	 * go through the service only while it plays this playlist; otherwise they move the local
	 * playlist cursor and redraw the rows.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;	
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the service is asked for index 0.
					intent.putExtra("com.mivorio.dev341420.app698346.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));	                
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));	                
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.TrackAdvance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between sequential and shuffle; the repeat button
				// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				switch (getRepeatMode())
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					
					default:
					{
						break;
					}
				} 
			}
		}
	}

	/**
	 * Entries use the group id as the action and the item id as the track index, which
	 * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share. The info entry is offered only when the item exists, and the ringtone entry
	 * also needs a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int idx)
	{
		if (playlist != null && playlist.isValidIndex(idx))
		{
			AudioItem item = playlist.getItem(idx);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, idx, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, idx, 0, R.string.audio_context_menu_ringtone);
			}
	
			if (notificationMenuEnabled)
			{
				menu.add(2, idx, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled)
			{
				menu.add(3, idx, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled)
			{
				menu.add(4, idx, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Sets primaryColor from the argument or, for -1, from the contrast color of the toolbar
	 * theme, keeping the old value when that theme attribute is missing. secondaryColor is a
	 * dimmed form of it when the theme exists, else the same. Buttons, title and time texts get
	 * the primary tint, the mode indicators the secondary one.
	 */
	private void applyThemeColor(int color)
	{
		// -1 means derive the color from the toolbar theme.
		if (color == -1)
		{ 
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getContrastColor(ThemeUtils.wrapTheme(this, toolbarTheme));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}

		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.wrapTheme(this, toolbarTheme), primaryColor);
		}		
		
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}    	
	}
	
	/**
	 * Stores the title even when no title view exists yet, so it can be saved and compared later.
	 */
	private void setTrackTitle(String title)
	{
		trackTitle = title;
		
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}
	
	private void setTotalTime(String time)
	{    
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}
	
	private void setCurrentTime(String time)
	{    
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * A playing state counts only for this activity's playlist; exactly one of play and pause is
	 * visible, pause while playing.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingThisPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Decodes the group id as the action and the item id as the track index. Ringtone-type actions
	 * go to the write-settings or storage permission step; share, cache, playback and delete
	 * actions act directly. Id -1 and unknown groups go to the superclass; a known group whose
	 * action cannot run still returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		int group = item.getGroupId();
		switch (group)
		{
			case 6:	// Track info
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// Setting pendingItem before showDialog(3) is what lets onPrepareDialog
						// start the fetch for this track.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			
			case 1:	// Ringtone
			{
				// The settings-write check comes first; the storage permission step follows here
				// or after onActivityResult.
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
					return true;
				}
				break;
			}
			
			case 2:	// Notification sound
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
					return true;
				}
				break;
			}
			
			case 3:	// Alarm sound
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
					return true;
				}
				break;
			}
			
			case 4:	// Share
			{
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String shareText = describeItem(audioItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppUtils.getName(this, themeId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);  
							shareIntent.setType("text/plain");  
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			}
			
			// Stream: a PendingIntent that starts playback of this track is handed with the URL to
			// the cache service with autoplay on, or, when the cache service is not bound, sent
			// along in a DOWNLOAD intent. Only cacheable items that are not live streams qualify.
			case 11:	// Stream
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Separate request codes from RequestCodes keep these PendingIntents apart
						// from others built on equal intents.
						int requestCode = RequestCodes.next();
						Playlist playlistCopy = playlist;
						String trackTitle = audioItem.title;
						Intent serviceIntent = new Intent("com.mivorio.dev341420.app698346.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev341420.app698346.extra.TRACK_INDEX", itemId);
						serviceIntent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYER_TYPE", 0);
						if (playlistCopy != null)
						{
							serviceIntent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYLIST_ID", playlistCopy.id);
						}

						serviceIntent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYLIST_MANAGER_PREFIX", Audio219832_PlaylistManager.getActionPrefix());
		
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							serviceIntent.putExtra("com.mivorio.dev341420.app698346.extra.TITLE", trackTitle);
						}
						
						// The service also receives a PendingIntent that asks the playlist manager
						// to load the saved list.
						Intent loadIntent = Audio219832_PlaylistManager.createLoadIntent(this, "Audio219832_playlist.json");
						serviceIntent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYLIST_LOAD_INTENT"
								, PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);			    				
						if (pendingIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.url, false, true, pendingIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev341420.app698346.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev341420.app698346.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.mivorio.dev341420.app698346.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev341420.app698346.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();		        
						return true;
					}
				}
				break;
			}
			
			// Download goes through the bound cache service or, without it, a DOWNLOAD intent with
			// autoplay off.
			case 12:	// Download
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{		
						if (cacheService != null)
						{
							cacheService.download(audioItem.url);
							return true;
						}
						Intent intent = new Intent("com.mivorio.dev341420.app698346.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev341420.app698346.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.mivorio.dev341420.app698346.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			}
			
			case 13:	// Cancel download
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.url);
						return true;
					}
				}
				break;
			}
			
			case 14:	// Play
			case 15:	// Resume
			{
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			
			// Pause and stop act only on the service's current track of this same playlist; for
			// other rows they reach the final return true without doing anything.
			case 16:	// Pause
			{
				if (audioService != null && playlist != null
						&& playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			}
			
			case 17:	// Stop
			{
				if (audioService != null && playlist != null
						&& playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			}
			
			// Restart seeks to 0 when the row is the current track of the playing list and resets
			// its download progress to 0; for other rows only the progress is reset, which needs
			// the cache service. The rows redraw afterwards.
			case 18:	// Restart from the beginning
			{
				if (audioService != null && playlist != null)
				{
					boolean updateAdapter = false;
					if (playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						
						if (cacheService != null)
						{
							cacheService.setDownloadProgress(playlist.getUrl(itemId), 0);
						}
						updateAdapter = true;
					}
					else if (cacheService != null)
					{
						cacheService.setDownloadProgress(playlist.getUrl(itemId), 0);
						updateAdapter = true;
					}

					if (updateAdapter)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			
			// Delete asks for the item's cache to be deleted through the bound service or, without
			// it, a DELETE intent.
			case 19:	// Delete
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCache(audioItem.url);
							return true;
						}
						Intent intent = new Intent("com.mivorio.dev341420.app698346.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev341420.app698346.extra.FROM_URI", audioItem.url);
						startService(intent);
						return true;
					}
				}
				break;
			}
			
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		
		return true;
	}
	
	/**
	 * Finishes the storage step for request codes 1 to 3: a first grant result of 0, granted, sets
	 * the pending track as ringtone, notification or alarm sound. Other codes go to the
	 * superclass. The pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
	
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
	
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		pendingType = -1;
		pendingIndex = -1;
	}
	
	/**
	 * Handle the result of requesting the write settings permission
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If writing is now allowed and a request is pending, the flow continues with the storage
		// permission step; otherwise the pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingIndex != -1)
				{
					requestStoragePermission(pendingType, pendingIndex);
				}
			}
			else
			{
				// Permission not granted
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Checks in order: external storage mounted, playlist present, valid index with an item, not a
	 * live stream, and for ringtones a phone radio; each failure shows its own message. Passing
	 * all, SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsRingtone(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index))
				{
					audioItem = playlist.getItem(index);
				}
				
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev341420.app698346.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev341420.app698346.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev341420.app698346.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Only the three RingtoneManager types used here have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int typeId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeId = R.string.ringtone;
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeId = R.string.notification_sound;
				break;
			}
			
			case RingtoneManager.TYPE_ALARM:
			{
				typeId = R.string.alarm_sound;
				break;
			}
			
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return getString(typeId);
	}
	
	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}		
	
	/**
	 * Moves the playlist cursor, then plays only if the adapter has an item at that index and the
	 * service is bound. The service gets the activity's playlist and a play intent for the index;
	 * titleView is cleared so the next title update looks the view up again. If the binding has
	 * not connected, the play intent is also used to bind, and updateControls waits for
	 * onServiceConnected.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;	
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev341420.app698346.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			titleView = null;

			if (!serviceBound)
			{
				bindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}
	
	// Carries the service's current position and playback state over to a freshly loaded playlist.
	private void transferPlaylistState(Playlist loadedPlaylist)
	{
		// Runs only with a service. If the service's list is not the one just loaded but comes
		// from the same source, the current index is recovered: the service's index when it still
		// points at the service's current item, else that item's position in the loaded list by
		// item, then by URL. Example: service index -1 with current item X at index 2 of the
		// loaded list makes index 2 current. Another source leaves everything untouched.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.refresh();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameSource(loadedPlaylist))
					{
						return;
					}
					
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = loadedPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = loadedPlaylist.indexOf(currentItem.url);
							}	    							
						}
						else
						{
							currentIndex = -1;
						}
					}
					
					if (loadedPlaylist.isValidIndex(currentIndex))
					{
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied whenever the service had a list, including when it
				// already matched.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Starts a fresh expansion: the manager's cached playlist is seeded with a list built from the
	 * storage key, source, modes and owner class, without the fromResources step onCreate uses;
	 * the manager then gets the four resource array ids, the file name and a request to save
	 * afterwards. The spinner runs until PLAYLIST_EXPANDED or an expansion error.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio219832_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.storageKey = "Audio219832/playlist_698346_341420_219832";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();

		Audio219832_PlaylistManager.setCachedPlaylist(playlistExpander.build());
		
		intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219832_track_files);
		intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219832_track_titles);
		intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219832_track_descriptions);
		intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219832_track_types);
		intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", "Audio219832_playlist.json");
		
		intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Keeps one sync at a time: the previous task is cancelled, which its loops notice through
	 * isCancelled, and a new one starts on the current state.
	 */
	private void startCacheSync()
	{
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Restarts the cache sync, installs or updates the adapter with the current playlist and
	 * scrolls to the saved listIndex. With a bound service, a launch index or a pending auto-play
	 * then starts playback only when the service is stopped, or paused on another playlist.
	 * Example: a service paused on this same list stays paused, yet the launch index is still used
	 * up.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		startCacheSync();
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio219832));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}	
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingThisPlaylist = playlist.isSameSource(audioService.getPlaylist());
				
				// && binds tighter than ||, so the test reads: stopped, or paused and not on this
				// playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!pendingAutoPlay)
				{
					return;
				}
				
				boolean isPlayingThisPlaylist = playlist.isSameSource(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
				{
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}
	
	/**
	 * The list is handed over through the manager's static cached playlist before the SAVE request
	 * starts, so the manager saves this object.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.action.SAVE", null, this, Audio219832_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app698346.PlaylistManager.extra.FILENAME", "Audio219832_playlist.json");
		Audio219832_PlaylistManager.setCachedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds
	 * both services and unregisters all four receivers; onStart sets each of these up again,
	 * checking the same fields.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && !Audio219832_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
			
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// bindPending is included because a binding still waiting to connect has to be unbound
		// too.
		if (serviceBound || bindPending)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Null out cached views since they aren't static variables.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}
	
	/**
	 * Binds the playback service with a START action and player type 0 unless a binding exists or
	 * is pending, binds the cache service, registers each local receiver whose field is null, and
	 * refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev341420.app698346.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev341420.app698346.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev341420.app698346.AudioCache.broadcast.STATUS_CHANGE");
			iFilter.addAction("com.mivorio.dev341420.app698346.AudioCache.broadcast.DOWNLOADED");
			iFilter.addAction("com.mivorio.dev341420.app698346.AudioCache.broadcast.DELETED");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, iFilter);
		}
		
		if (audioReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev341420.app698346.broadcast.STATE_CHANGED");
			iFilter.addAction("com.mivorio.dev341420.app698346.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.mivorio.dev341420.app698346.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.mivorio.dev341420.app698346.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.mivorio.dev341420.app698346.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, iFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev341420.app698346.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.mivorio.dev341420.app698346.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.mivorio.dev341420.app698346.Audio219832.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, iFilter);
			}
		}
		
		updateControls();
	}
	
	/**
	 * Expands the refresh item's action view as the spinner; without the item, progressActive
	 * remembers the request for onCreateOptionsMenu.
	 */
	void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressActive = false;
		}
		else
		{
			// Start once the refresh item exists.
			progressActive = true;
		}
	}

	/**
	 * Collapses the spinner if the item exists and always drops a deferred request.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		
		progressActive = false;
	}
	
	/**
	 * Saves the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		savePlaybackState();
		configChanging = false;
	}
	
	/**
	 * Coming back from stopped, an expandable list is refreshed from the manager's status:
	 * EXPANDED starts another expansion, SAVED reloads the saved file with a one-day maximum age,
	 * other states change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.resume();
			
			PlaylistStatus state = Audio219832_PlaylistManager.readStatus(this);				
			if (state == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (state == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	
	/**
	 * Marks that the activity is being recreated for a configuration change; the next onPause
	 * resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}	
	
	/**
	 * A toolbar color other than -1 becomes the control bar background, and the given primary
	 * color retints the controls; -1 there makes applyThemeColor derive it again from the toolbar
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) 
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
			if (musicBar != null)
			{
				musicBar.setBackgroundColor(this.toolbarColor);
			}
		}
		
		applyThemeColor(primaryColor); 
	}	
}
