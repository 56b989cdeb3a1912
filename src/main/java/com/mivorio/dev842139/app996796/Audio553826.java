/*
 * Shows one fixed playlist of audio tracks as a list with a playback bar, while playback, caching
 * and playlist storage run in separate services that it drives through intents, bindings and local
 * broadcasts. onStart binds AudioService and AudioCacheService and registers three local
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so the service fields
 * can be null or out of date between those calls and callers check them. The playlist is either
 * built in onCreate from resource arrays or loaded and expanded by Audio553826_PlaylistManager,
 * whose results come back through PlaylistManagerReceiver and replace the shared playlist field
 * before the list and the service are updated. List context menus carry the action as a group id
 * and the track index as the item id, and track details go from a progress dialog (id 3) that
 * starts a fetch to an info dialog (id 2) filled from saved fields.
 */
package com.mivorio.dev842139.app996796;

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
 * Acts as its own click listener for the transport and mode buttons and as the adapter's listener
 * for row clicks and row context menus. Row clicks end in playTrack, context entries end in
 * onContextItemSelected, and the buttons send intents to AudioService built from its action
 * getters.
 */
public class Audio553826 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Every playlist builder in this class uses PLAYLIST_ASSET_PATH as its path. Load, save, expand
     * and the deferred play in the context menu all use the same JSON file name, so these values
     * must stay the same everywhere.
     */
    private static final String PLAYLIST_ASSET_PATH = "Audio553826/playlist_4";
    private static final String PLAYLIST_JSON_FILENAME = "Audio553826_playlist.json";

    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the "material"
     * theme is supported to decide whether the parent activity can be reached.
     */
    private static ThemeSupportChecker themeChecker = new ThemeSupportChecker();

    /**
     * Title colour from the toolbar swatch, also used as the background of the music controls; it
     * stays 0 until onToolbarSwatchReady receives a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view was missing. It is saved as
     * "StatusText" and reapplied in onCreate. refreshPlaybackUi and AudioServiceReceiver compare
     * it with the no_track string to decide whether to overwrite or blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. It is null before
     * the first bind, and after onStop it still holds the last service reference, so code checks
     * it for null rather than relying on playerBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service's onServiceConnected until onStop or a disconnect.
     * startCacheSync needs it, and onStart binds the cache service again only while it is false.
     */
    private boolean cacheBound;
    /**
     * When this is null, the cache entries of the context menu start AudioCacheService with
     * DOWNLOAD or DELETE intents instead of calling it directly, and the cancel entry does
     * nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync exists: startCacheSync creates a task only while this is null, and the
     * field is cleared in onStop, not when the task finishes. So one sync runs per start,
     * triggered by whichever of cacheConnection and refreshList first finds both the cache binding
     * and the playlist ready.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view, and both skip that work while it is null.
     */
    private View infoView;

    // Track info
    int infoScrollY;
    /**
     * These fields hold what dialog 2 shows, and infoScrollY above holds its scroll offset.
     * setTrackInfo or the metadata callback fills them before showDialog(2), and they are saved
     * and restored one by one so the dialog can be rebuilt after recreation without fetching
     * again.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose details are being fetched. onContextItemSelected sets it before showDialog(3) so
     * onPrepareDialog knows what to fetch, and it is cleared when the fetch ends, fails or is
     * cancelled. A non-null value in saved state makes onCreate treat track info as showing.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, of whichever task type onPrepareDialog chose. It is cancelled in
     * onDestroy and when the progress dialog is cancelled, and the completion paths set it back to
     * null.
     */
    Cancelable infoTask;
    /**
     * URI of the last live stream that returned no stream info. isNewHtml compares against it, so
     * that stream is shown at once with empty info instead of being fetched again. It is written
     * from the runnable posted by showTrackInfo and saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable for this activity's resource arrays. When true, the playlist
     * comes from the playlist manager (load, then expand when nothing was loaded) and onStop saves
     * it; when false, onCreate builds it directly from the arrays. It also decides whether
     * onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first point at which both the service and the playlist exist starts track 0,
     * unless autoPlayTrack is set. onServiceConnected and refreshList clear it once they have
     * acted on it.
     */
    private boolean autoStartPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu is created or when refresh was removed from
     * it. startRefreshAnimation and stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was asked for while refreshItem was still null, for
     * example when onCreate finds an expansion running before the menu exists; onCreateOptionsMenu
     * replays it. Saved as "StartProgressWhenActionReady".
     */
    private boolean progressRequested;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and
     * saved as "NeedRefreshAction"; when false, onCreateOptionsMenu removes the item and
     * refreshItem stays null.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to show track info. The completion paths set it, and the
     * dialog's OK button and cancel clear it. onCreate uses it to ask the playlist manager for a
     * load with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this activity shows. It can be swapped for the service's instance when both are
     * the same playlist, or for the one the playlist manager loaded or expanded, so references
     * taken from it elsewhere can go stale across those events.
     */
    private Playlist playlist;
    private CacheCallbacks cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Default color for the share text
    int accentColor = -1;
    /**
     * Together with pendingTrackIndex, this is the sound request in progress, with -1 meaning
     * none. The pair outlives the permission dialogs and the settings screen, and onActivityResult
     * only resumes when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Location of activity
    private PlayerType playerType = PlayerType.STREAM;

    // Quick notifications
    private Toast toast = null;

    // Color of items on toolbar
    private int primaryColor = 0xdfffffff;
    /**
     * applyTheme overwrites both colours before any control is tinted. primaryColor tints the
     * controls that are always active and the active look of the mode buttons. secondaryColor,
     * dimmed when the toolbar theme resolves, gives shuffle or repeat their off look.
     */
    private int secondaryColor = 0xdfffffff;

    // Set true if we're bound to the audio service
    private boolean playerBound = false;

    // Set true if we're binding service
    private boolean playerBindPending = false;

    // Features
    private boolean ringtoneEnabled = true;
    /**
     * Like ringtoneEnabled above, these flags decide which context-menu entries are added, and the
     * handlers in onContextItemSelected check them again. Clearing one both hides the entry and
     * makes its group id do nothing.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;

    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper. The info callbacks use it to touch dialogs and views when fetch results arrive.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, or -1 when no display was returned.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 for none. It is read
     * only on a fresh start, and onServiceConnected or refreshList consume it once the service and
     * the playlist both exist.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it redraws the controls, reconciles the activity's
     * playlist with the service's, starts any requested autoplay and updates the mode icons. On
     * disconnect only playerBound is cleared, and audioService keeps its old reference.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            playerBound = true;

            // Refresh playback UI
            refreshPlaybackUi();

            // A paused track of this playlist starts the time blinking again, because onStop
            // stopped the blinker.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. If the service holds a non-empty copy of the same playlist, the
                // activity adopts that instance so both share the current index. If it holds a
                // different non-empty playlist, that playlist is left alone. If it has none or an
                // empty one, it is given ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's playlist
                        playlist = servicePlaylist;

                        // Resets resumePosition to 0 and turns off resume-on-load, as playTrack
                        // and the pause, stop and rewind context actions also do before acting on
                        // the service.
                        audioService.resumePosition = 0;
                        audioService.setResumeOnLoad(false);

                        // The adapter is pointed at the adopted instance, so the list draws from
                        // the same object the service plays from.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Give service our playlist
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeOnLoad(false);
                }

                // A track index from the launching intent wins over autoStartPending. Both are
                // consumed here, so a later refreshList does not start playback a second time.
                // Unlike refreshList, this path plays without checking whether the service is
                // already busy.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // Refresh repeat/shuffle icons
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            playerBound = false;
        }
    };

    /**
     * setCurrentFile runs before mergeAndDelete is given the per-activity cache file name. On
     * disconnect, cacheBinding is dropped as well.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio553826_cache.dat");

            // A sync also needs the playlist. If it is not ready yet, startCacheSync does nothing
            // here and the refreshList that follows a playlist load starts the sync instead.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick applies blinkVisible and then flips it. Starting from false, the first tick hides
     * the time. stopBlink forces the view visible again.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Make time flash
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then posts itself again after
     * 1000 ms only while the service reports playing, so the loop ends on its own after a pause or
     * stop. refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String currentTime;

                    // -1 means the service reports no position, and the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        currentTime = "0:00";
                    }

                    setCurrentTime(currentTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "audio_event" by lower-casing the prefix on each call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the controls, restores state from the bundle or starts fresh, takes an autoplay track
     * from the intent, and sets up the playlist: through the playlist manager when it is
     * expandable, or directly from the resource arrays otherwise. Binding and receivers wait for
     * onStart, so audioService is still null here and refreshList cannot start playback from
     * onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553826_activity_title);

        // Get the music controls container
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            // Show appropriate layout
            musicControls.setLayoutResource(R.layout.music_controls);

            // Keep the inflated layout's own id
            musicControls.setInflatedId(View.NO_ID);

            View inflated = musicControls.inflate();

            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Wire up player buttons
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayButtons toggles their visibility
            // later; the other buttons only need the click listener.
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Set up list
        recyclerView = findViewById(R.id.recycler);
        // The layout has to provide R.id.recycler, since playTrack, refreshPlaybackUi and the
        // receivers call getAdapter on it without a null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor may already be set, so it is resolved only while it still holds the -1 that
        // marks it as unresolved. The share paths pass it to AppInfo.getAppName.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Set when track info was being shown or fetched
        boolean savedTrackInfoShowing;

        // The keys read here must match those written in onSaveInstanceState exactly, including
        // "LastBad7Html". savedTrackInfoShowing ends up true when track info was showing or still
        // being fetched.
        if (savedInstanceState != null) {
            savedTrackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedTrackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                savedTrackInfoShowing = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also assigns statusText again and caches
            // the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            savedTrackInfoShowing = false;
        }

        // See if newIntent contains an autoplay track index
        Intent newIntent = getIntent();
        // Extras are read only when there is no saved state, so recreating the activity, for
        // example after rotation, does not start the track a second time.
        if (newIntent != null && savedInstanceState == null) {
            autoPlayTrack = newIntent.getIntExtra("AutoPlayTrack", -1);
            newIntent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;
        // While the manager is still loading or expanding from an earlier start, no second request
        // is sent; the result arrives through PlaylistManagerReceiver.
        if (!Audio553826_PlaylistManager.isLoadingOrExpanding(this)) {
            // Find out how we should create/update the playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio553826_track_types,
                    R.array.Audio553826_track_files);

            if (playlistExpandable) {
                // Load the playlist and expand as needed
                refreshNeeded = true;

                // Max age of one day unless track info is being shown
                long maxAge = (showingTrackInfo || savedTrackInfoShowing) ? 0 : (1000 * 60 * 60 * 24);

                // The manager answers with PLAYLIST_LOADED, which installs the playlist, or
                // PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
                Intent intent = new Intent("com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.action.LOAD",
                        null, this, Audio553826_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.FILENAME",
                        PLAYLIST_JSON_FILENAME);
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day. Showing or fetching track info
                // passes 0 instead.
                intent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // Use static playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist builds with the same PLAYLIST_ASSET_PATH, so keep both builders in
                // step.
                builder.assetPath = PLAYLIST_ASSET_PATH;
                // addTracks takes the same four parallel resource arrays that expandPlaylist sends
                // to the manager, so both paths describe the same tracks.
                Playlist.PlaylistExpander expander = builder.addTracks(this,
                        R.array.Audio553826_track_files,
                        R.array.Audio553826_track_titles,
                        R.array.Audio553826_track_descriptions,
                        R.array.Audio553826_track_types);
                expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so a rebuilt playlist keeps
                // the chosen modes.
                expander.playbackOrder = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name is the playlist id here and in expandPlaylist, so both builds
                // carry the same id.
                expander.id = getClass().getName();
                playlist = expander.build();

                // audioService is still null at this point, so refreshList only sets up the
                // adapter, restores the scroll and tries a cache sync, which also waits for the
                // binding. Playback waits for onServiceConnected.
                refreshList();
            }
        } else {
            // Fill in this field when there is no saved state
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio553826_track_types,
                        R.array.Audio553826_track_files);

                // refreshNeeded follows expandability, so the options menu offers refresh for an
                // expandable playlist.
                refreshNeeded = playlistExpandable;
            }

            // Resumes the refresh animation for an expansion that is already running. With no menu
            // yet, this only sets progressRequested.
            if (Audio553826_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        // Start loading ads right away
        AdManager.loadAds();

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyTheme take colours from the toolbar theme; onToolbarSwatchReady calls it
        // again with the swatch's icon colour.
        applyTheme(-1);
    }

    /**
     * Points the adapter at the current playlist, restores the scroll, tries a cache sync and,
     * once the service is bound, consumes a pending autoplay. It runs from onCreate for a static
     * playlist and from the receiver after each load or expansion, so it has to cope with a null
     * playlist or service.
     */
    private void refreshList() {
        if (recyclerView == null) {
            // Not ready yet
            return;
        }

        // Refresh list
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio553826));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        startCacheSync();

        // Autoplay here only starts when the service is stopped, or paused on a different
        // playlist. For example, with the service playing another playlist, nothing is started but
        // autoPlayTrack is still reset, so the request is not retried later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so there is nothing to consume.
                return;
            }
            autoStartPending = false;
        }
    }

    // Brings the cache flags in line once both the cache service and the playlist are there
    private void startCacheSync() {
        // Needs the cache binding and a playlist; the task reads both through its activity field
        // on a background thread.
        if (cacheSyncTask == null && cacheBound && playlist != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE in a named preferences file, separate from the
     * activity-private preferences that saveListScroll uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app996796.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553826_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The parent activity counts as reachable only when themeChecker reports the "material" theme
     * as supported.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isSupported(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A titleColor of -1 means the swatch gave no title colour. The controls background is then
     * left as it is, and only the icon colour is applied through applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int iconColor) {
        // Set color from swatch, which does not necessarily match iconColor
        if (titleColor != -1) {
            toolbarColor = titleColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(iconColor);
    }

    /**
     * Request code 50 comes from the system write-settings screen opened by
     * requestSettingsPermission. If writing is now allowed and a sound request is still pending,
     * it moves on to the storage permission step; otherwise the pending pair is cleared.
     * canWriteSettings is always true below API 23, so there a pending request always moves on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Share is either pinned to the action bar or removed. Refresh is kept only when refreshNeeded
     * is set, and keeping it captures refreshItem and replays an animation requested before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareOnActionBar forces the share item onto the action bar with its share icon; when
        // false, the item is removed from the menu.
        if (shareOnActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);

        AdManager.loadAds();
    }

    /**
     * Cancels any info fetch and forgets the pending track. audioService is dropped as well;
     * unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Request codes 1 to 3 are the sound kinds from setSoundWithPermission, the same numbers as
     * the context-menu groups. A grant sets the pending track as that kind of sound, and a denial
     * or empty result does nothing. Both pending fields are reset afterwards in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Handle other permissions
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returns true only for items handled here. Everything else also goes to the superclass,
     * including the two shuffle items, whose handled flag stays false. The repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                // We handled it
                handled = true;
                break;
            case R.id.stop:
                // Stop goes to the service as its stop action; without a bound service the item is
                // still reported as handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }

                // We handled it
                handled = true;
                break;
            // The scroll position is saved first, so refreshList can scroll back to it when the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                // We handled it
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // The share text prefers what the service is playing: its now-playing text, unless
                // empty or equal to the no_track string, followed by the current item's URI when
                // that item is remote. Without a prepared service it falls back to the playlist's
                // current item, and with no text at all it uses a generic message with the app
                // name.
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    // Add URL if item has one
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Not playing, but we can still construct a message
                    AudioItem currentItem = playlist.getCurrentItem();

                    message = buildNowPlayingText(currentItem);
                }

                if (message.length() == 0) {
                    // Replace with generic text
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                // We handled it
                handled = true;
                break;
        }

        if (!handled) {
            // Call the parent
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Checks the radio item matching the current shuffle and repeat modes each time the menu
     * opens. Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem childItem = subMenu.findItem(
                        getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (childItem != null) {
                    childItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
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

                MenuItem childItem = subMenu.findItem(itemId);
                if (childItem != null) {
                    childItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The scroll position and player state are written on every pause, so restoreListScroll can
     * return to the same row next time.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save position in list
        saveListScroll();

        retainingInstance = false;
    }

    /**
     * Ads are refreshed on restart only for an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is keeping this instance's non-configuration state;
     * onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key here has to match what onCreate reads. pendingItem is written only while a fetch
     * is in progress. The scroll offset is read from the live dialog only while info is showing;
     * otherwise no scroll key is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoView != null) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRequested);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with PLAYER_TYPE 0 and the cache service, and registers the three
     * local receivers; each guard stops a second onStart from binding or registering twice.
     * refreshPlaybackUi runs at once with whatever service reference is left from before, and
     * again from onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get player type for this module
        playerType = PodcastPreferences.getPlayerType(this);

        // playerBindPending is set before binding, so onStop unbinds even when the connection has
        // not arrived yet.
        if (!playerBound && !playerBindPending) {
            playerBindPending = true;

            Intent intent = new Intent("com.mivorio.dev842139.app996796.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app996796.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app996796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app996796.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app996796.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app996796.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app996796.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app996796.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache sync, unbinds both services and unregisters the receivers.
     * The title and seek bar references are dropped so later updates look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio553826_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindService was called whenever either flag is set, so both cases need unbindService.
        if (playerBound || playerBindPending) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // The time stops blinking; onServiceConnected starts it again for a paused track.
        stopBlink();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each context-menu entry carries the action as its group id and the track index as its item
     * id, as onItemContextMenu adds them. Known groups return true. Unknown groups and an item id
     * of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The track index is the item id, the action is the group id
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Each sound kind needs write-settings access first. Without it, the system
                // settings screen is opened and onActivityResult continues the same request.
                case 3:
                    // Set alarm
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, trackIndex);
                        } else {
                            requestSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 2:
                    // Set notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, trackIndex);
                        } else {
                            requestSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 1:
                    // Set ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, trackIndex);
                        } else {
                            requestSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        // Builds the share text for the chosen row rather than for the playing
                        // track. A missing playlist or item shows an error toast and no share
                        // sheet.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    // Replace with generic text
                                    message = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Cancelling a download needs a bound cache service; without one this entry does
                // nothing.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Live streams and items that are not cacheable are not downloaded.
                        // Without a binding, a DOWNLOAD intent with AUTOPLAY false starts the
                        // cache service instead.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService == null) {
                                // Have the cache service download the file
                                Intent intent = new Intent("com.mivorio.dev842139.app996796.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app996796.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // Download-and-play gives the cache service a PendingIntent for a PLAY
                            // request on this track, with the playlist id, title, manager prefix
                            // and a nested PendingIntent that loads the playlist JSON. It goes
                            // either through download() or through the AUTOPLAY_INTENT extra. Each
                            // PendingIntent gets its own code from RequestCodes.next().
                            int requestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent itemIntent = new Intent("com.mivorio.dev842139.app996796.audio.action.PLAY",
                                    null, this, AudioService.class);
                            itemIntent.putExtra("com.mivorio.dev842139.app996796.extra.TRACK_INDEX", trackIndex);
                            itemIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                itemIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            itemIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio553826_PlaylistManager.getActionPrefix());
                            // The title extra is added only when the track has a non-empty title.
                            if (title != null && !title.isEmpty()) {
                                itemIntent.putExtra("com.mivorio.dev842139.app996796.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio553826_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_JSON_FILENAME);
                            itemIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, itemIntent, 0);

                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // Have the cache service download the file and play it
                                    Intent intent = new Intent("com.mivorio.dev842139.app996796.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev842139.app996796.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    // Both play entries go through playTrack, which also hands the service this
                    // playlist.
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: {
                    // Pause if this playlist is playing the selected track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeOnLoad(false);

                        // Tell service to pause
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    // Stop if this playlist is playing the selected track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeOnLoad(false);

                        // Tell service to stop
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                }
                // Rewind. For the current track of the service's playlist it seeks to 0. In both
                // branches, with a cache service it records a size of 0 for the track's URI. The
                // list is redrawn only when one of these happened.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeOnLoad(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                // Have the cache service remove the file
                                Intent intent = new Intent("com.mivorio.dev842139.app996796.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app996796.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Track info is fetched when dialog 3 is prepared; pendingItem tells
                // onPrepareDialog which track to fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Resolves the control colours and tints every player control. With menuColor -1, the text
     * colour of the toolbar theme is used when that theme resolves and the current primaryColor
     * stays otherwise; any other value is taken as it is. secondaryColor starts equal to
     * primaryColor and is dimmed only when the toolbar theme resolves, and only shuffle and repeat
     * use it.
     */
    private void applyTheme(int menuColor) {
        if (menuColor == -1) {
            int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                menuColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = menuColor;
            }
        } else {
            // Use menu color for all controls
            primaryColor = menuColor;
        }

        // Use secondaryColor for controls that can be activated/disabled
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * The item is looked up through the adapter, so before refreshList has set an adapter only the
     * playlist index changes and nothing is sent. Otherwise the service gets this playlist and a
     * PLAY intent with the index. If the service is not bound, the same intent is used to bind,
     * and the connection then refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        // Set selected track in playlist
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Reads the item from the adapter and not from the playlist, so the adapter decides
        // whether the index is valid.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            // Give service our playlist and play it
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app996796.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next refreshPlaybackUi replace the title
            // with the service's now-playing text.
            trackTitleView = null;

            if (!playerBound) {
                playerBindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Redraws the playback bar from the service. The seek bar is enabled only while the service
     * holds this playlist; its maximum is the duration, and the progress loop starts only while
     * playing. Otherwise it shows zero times and no_track, stops blinking and redraws the list.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the title view is not cached, no status text
                    // exists or the status is the no_track text, so an error message set by the
                    // receiver stays visible.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int time = audioService.getCurrentPosition();
                    String text;
                    if (time != -1) {
                        seekBar.setProgress(time);
                        text = TimeFormatter.format(time);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);

                    int total = audioService.getDuration();
                    text = total != -1 ? TimeFormatter.format(total) : "0:00";
                    setTotalTime(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. Dragging seeks the service only while it
                // plays this playlist, but the time label follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play or pause is chosen from the service's playing state, and updatePlayButtons
                // checks the playlist again.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sameness is decided by Playlist.isSamePlaylist, not by instance identity; false when either
     * side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks up the seek bar again when onStop dropped it, so a Stopped broadcast can still set it
     * to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * The time views are looked up lazily and kept; unlike seekBar and trackTitleView, onStop does
     * not drop them.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        // Update track info
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the icon and writes the
     * enum name with commit, which writes synchronously; getSavedRepeatMode reads it back by name.
     * A null or empty message skips the toast, which is how menu selections call it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the order on both playlists. Switching to SHUFFLE shuffles the local one, and the
     * service's one is shuffled only when hasSameOrder says it differs from the local one; with no
     * local playlist it is always shuffled. SEQUENTIAL only changes the flag. The order name is
     * saved as PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String message) {
        if (playlist != null) {
            playlist.playbackOrder = order;

            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist may be another instance or the same one the activity holds.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;

            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                boolean needsShuffle = playlist != null ?
                        !servicePlaylist.hasSameOrder(playlist) : true;

                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(order);

        // Save setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * getSavedShuffleMode falls back to SEQUENTIAL whenever preferences exist, so the playlist and
     * service fallback here runs only if getPrefs returns null.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder mode = getSavedShuffleMode();
        if (mode == null) {
            // Query for playback order
            mode = playlist != null ? playlist.playbackOrder :
                    (audioService != null ? audioService.getPlaybackOrder() :
                            Playlist.PlaybackOrder.SEQUENTIAL);
        }

        return mode;
    }

    private Playlist.PlaybackOrder getSavedShuffleMode() {
        // Get playback mode
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not the name of a
        // constant.
        return prefs != null ? Playlist.PlaybackOrder.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name())) : null;
    }

    /**
     * As with the shuffle mode, the saved value, or OFF, wins whenever preferences exist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get repeat mode
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            mode = playlist != null ? playlist.repeatMode :
                    (audioService != null ? audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF);
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // Get repeat mode
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor. SEQUENTIAL and the default set
     * the shuffle icon tinted secondaryColor, the dimmed off look.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder order) {
        int color;
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (order) {
                case SEQUENTIAL:
                    // Set icon for shuffle=off
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    // Set icon for shuffle=on
                    color = primaryColor;
                    break;
                default:
                    // Set icon for shuffle=off
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS tint the icon primaryColor to show repeat as on, and OFF tints it
     * secondaryColor. The repeat-one drawable tells ONE_TRACK apart from ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    // Set icon for repeat=one
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    // Set icon for repeat=all tracks
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case OFF:
                    // Set icon for repeat=off
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    // Set icon for repeat=off
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
     * stored as 0. These keys go into the activity-private preferences, and restoreListScroll
     * reads back only listIndex.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        // Save player state
                        editor.putString("playerState",
                                playlist.playerState.name());

                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved first row, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Blinking can leave the time hidden, so stopping also forces it visible. Nothing happens
     * until the time view has been looked up.
     */
    private void stopBlink() {
        // Stop blinking time, leaving it solid
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist travels through setCurrentPlaylist rather than through the intent, which
     * carries only the file name, so it is set before the service is started.
     */
    private void savePlaylist() {
        // This will happen in the service that manages the playlist
        Intent intent = new Intent("com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.action.SAVE",
                null, this, Audio553826_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);

        // Assign the playlist to the playlist manager
        Audio553826_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Hands the manager a freshly built playlist with this activity's asset path, modes and id,
     * the resource ids of the four track arrays, and a request to save after expanding. The result
     * comes back as PLAYLIST_EXPANDED or an ERROR_EXPANDING status, and both end the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio553826_PlaylistManager.class);

        // Create playlist expander
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetPath = PLAYLIST_ASSET_PATH;
        builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // Assign the playlist to the playlist manager
        Audio553826_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio553826_track_files);
        intent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio553826_track_titles);
        intent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio553826_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio553826_track_types);
        intent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        intent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Restart refresh animation whenever a refresh is requested
        startRefreshAnimation();
    }

    /**
     * Hands a new playlist to the service without losing its place. If the service holds a
     * different instance of the same playlist, its current track is looked up in the proposed one,
     * first by item and then by URI. For example, if the service is on track X at index 4 and the
     * reloaded playlist has X at index 5, index 5 is selected. A different playlist in the service
     * ends the method with nothing changed.
     */
    private void syncServicePlaylist(Playlist proposed) {
        if (audioService != null && proposed != null) {
            // Preserve current track and player state
            Playlist target = audioService.getPlaylist();
            if (target != null) {
                Playlist.dumpDebugInfo();

                // When the service already holds the activity's own instance, no index is searched
                // for and only the player state is copied.
                if (!target.isSameInstance(playlist)) {
                    if (!target.isSamePlaylist(proposed)) {
                        // Service is playing a different playlist
                        return;
                    }

                    // Preserve track pointer in playlist
                    int trackIndex = target.getCurrentIndex();
                    // The service's index is kept only when it still points at the item the
                    // service is playing; otherwise the item is searched for, and with no current
                    // item the result is -1, meaning no selection.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(target.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Try to find the current track in the new playlist
                            trackIndex = proposed.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = proposed.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // Reset to no selection
                            trackIndex = -1;
                        }
                    }

                    // An index that was not found leaves the proposed playlist's selection as it
                    // is.
                    if (proposed.isValidIndex(trackIndex)) {
                        proposed.setCurrentIndex(trackIndex);
                    }
                }

                // Preserve state
                proposed.playerState = audioService.getState();
            }

            // Assign the playlist to the audio service and reset it
            audioService.setPlaylist(proposed);
            audioService.resumePosition = 0;
        }
    }

    /**
     * The single Toast is created on first use and reused, so a new mode message replaces the text
     * of the one on screen instead of queuing another toast. Empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets track trackIndex as the sound requestCode stands for: 1 ringtone, 2 notification, 3
     * alarm, the same numbers as the context-menu group ids. The pair is stored in fields first
     * because the permission dialogs finish asynchronously and read it back later. Every path that
     * ends the attempt resets both to -1.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        String permission;
        String message;

        // Check permission
        permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // After write-settings access, storage permission is checked. When a rationale is due, the
        // user confirms first and the request uses pendingRequestCode; otherwise the system dialog
        // opens directly. Both return without resetting the pending pair, because
        // onRequestPermissionsResult reads it.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                // The rationale text is shown in showConfirmDialog, whose OK starts the system
                // request and whose Cancel or dismissal clears the pending pair.
                message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio553826.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio553826.this.pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio553826.this.pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio553826.this.pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return;
        }

        // Permission is already granted, so the sound is set at once and the pending pair is
        // cleared.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the track is not a live stream, and that a ringtone is set only on a device with telephony;
     * each failure shows a toast. The work itself goes to SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds go
                        // ahead on a device without it.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app996796.SetRingtoneService.AUDIO_ITEM", audioItem);

                        intent.putExtra("com.mivorio.dev842139.app996796.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev842139.app996796.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the button code; a back press
     * or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Adds entries with the track index as each item id and the action as its group id. Track
     * info, sharing and the cache entries depend on the item and the feature flags, and ringtone
     * also needs telephony. Pause and stop appear only for the service's current track of this
     * playlist, and rewind when that holds or a cache service is bound.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Create context menu for list item
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
        // Cache and transport entries (groups 11-19), offered under the checks their handlers make
        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
        }
        // Cancel is offered whenever a cache service is bound, whether or not this track is
        // downloading.
        if (audioCacheService != null && item != null) {
            menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
        }
        menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
        // The service's current track of this playlist, the same test the pause, stop and rewind
        // handlers make.
        boolean currentInService = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
        if (currentInService) {
            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
        }
        if (audioService != null && (currentInService || audioCacheService != null)) {
            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
        }
        if (item != null) {
            menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_cached);
        }
    }

    /**
     * A null URI counts as not new, so such a stream goes straight to empty info.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when the named file exists in the cache service's directory; false with no cache
     * service or an empty name.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Opens the system screen that grants this package write-settings access, with request code 50
     * so onActivityResult can continue the stored request. Declining or dismissing clears it.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                Uri uri = Uri.parse("package:com.mivorio.dev842139.app996796");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio553826.this.pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio553826.this.pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE makes
     * this false.
     */
    private boolean hasTelephony() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Write-settings access is a runtime grant from API 23 on; older versions report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Without a menu item yet, the request is kept in progressRequested for onCreateOptionsMenu to
     * replay; with one, the action view is expanded now and the flag is cleared.
     */
    private void startRefreshAnimation() {
        progressRequested = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressRequested = false;
        }
    }

    /**
     * Also clears progressRequested, so a stopped animation is not replayed when the menu is built
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressRequested = false;
    }

    /**
     * ShoutcastInfo.empty() is compared by reference, so only that exact object counts as having no
     * stream data. With stream data, the title is the item title, a blank line, then the song
     * title. The stream block lists status (online when status is non-zero), listeners, peak,
     * maximum and bitrate, one per line.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcast;

        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");

            // getSongTitle is assumed non-null here; an empty song title leaves infoTitle as the
            // item title alone.
            infoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + lineBreak +
                    lineBreak + shoutcastInfo.getSongTitle() : item.title;

            shoutcast =
                    getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            lineBreak +
                            getString(R.string.metadata_current_listeners,
                                    shoutcastInfo.currentListeners,
                                    shoutcastInfo.uniqueListeners) +
                            lineBreak +
                            getString(R.string.metadata_peak_listeners,
                                    shoutcastInfo.peakListeners) +
                            lineBreak +
                            getString(R.string.metadata_max_listeners,
                                    shoutcastInfo.maxListeners) +
                            lineBreak +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }

        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Entry point for fetch results, which may arrive from a background callback, so the dialog
     * work is posted to handler. The fetch fields are cleared at once; then, on the main thread,
     * the progress dialog is closed, the info fields are filled and dialog 2 is shown scrolled to
     * the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards dialog 3 rather than just hiding it, so the next fetch
                    // builds a fresh one.
                    removeDialog(3);

                    setTrackInfo(item, shoutcastInfo);

                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // A stream that gave no info is not fetched again.
                    if (isNewHtml(item.uri) && (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist. State changes set
     * the buttons, the blinking and the title and redraw the list; position changes move the seek
     * bar; text changes and errors replace the status title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev842139.app996796.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app996796.extra.PLAYER_TYPE", 0);

                // The state arrives as the enum name, and valueOf needs it to name a PlaybackState
                // constant.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause, so a second tap cannot start the same
                        // track twice from the bar.
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        // On stop, a real title is blanked, but the no_track text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi picks up the new duration and restarts the progress
                        // loop, which stops on its own when playback pauses.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    // A pause keeps the position on screen and blinks the time until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Update current item highlighting
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn after every state change so the row highlighting follows the
                // service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app996796.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null until refreshPlaybackUi has looked it up, and position updates
                // are skipped until then.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app996796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev842139.app996796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and a real title is showing, matching how Stopped is handled above.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    message = "";
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev842139.app996796.broadcast.ERROR".equals(action)) {
                // Show the error message as the status text
                String message = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.ERROR_MESSAGE");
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

            if (!"com.mivorio.dev842139.app996796.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app996796.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Installs playlists produced by the manager. LOADED and EXPANDED both replace the activity's
     * playlist, apply the saved modes, sync it into the service and refresh the list; LOADED also
     * saves it back through the manager and redraws the playback bar. NOT_LOADED starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // matchPlaylistToService is computed before the field is replaced, so it compares
            // against the old playlist; a service with no playlist counts as matching.
            if ("com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if the service is playing this playlist
                boolean matchPlaylistToService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the loaded playlist from the playlist manager
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                // The modes read above come from the saved preferences and override whatever the
                // loaded playlist carries.
                Playlist playlist = Audio553826_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio553826.this.playlist = playlist;
                    Audio553826.this.playlist.repeatMode = repeatMode;
                    Audio553826.this.playlist.playbackOrder = shuffleMode;

                    syncServicePlaylist(Audio553826.this.playlist);

                    // Update the adapter so it knows about the new items
                    refreshList();

                    // Refresh repeat/shuffle icons
                    updateModeIcons();

                    // Save new playlist to our local file
                    savePlaylist();

                    // When the service was on this playlist or had none, the new instance is set
                    // on it even after syncServicePlaylist, so the service plays the same object
                    // the list shows.
                    if (matchPlaylistToService) {
                        // Make sure playlist is set on the service
                        audioService.setPlaylist(Audio553826.this.playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Create the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See if the service is playing this playlist
                boolean matchPlaylistToService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the expanded playlist from the playlist manager
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist playlist = Audio553826_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio553826.this.playlist = playlist;
                    Audio553826.this.playlist.repeatMode = repeatMode;
                    Audio553826.this.playlist.playbackOrder = shuffleMode;

                    syncServicePlaylist(Audio553826.this.playlist);

                    // Update the adapter so it knows about the new items
                    refreshList();

                    // Refresh repeat/shuffle icons
                    updateModeIcons();

                    // Same hand-over as for a load, but an expansion is not saved from here,
                    // because the expand request already asks the manager to save afterwards.
                    if (matchPlaylistToService) {
                        // Make sure playlist is set on the service
                        audioService.setPlaylist(Audio553826.this.playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Hide refresh animation
                stopRefreshAnimation();
            } else if ("com.mivorio.dev842139.app996796.Audio553826.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING stops the refresh animation; other statuses are
                    // ignored, and a name that is not a PlaylistStatus constant makes valueOf
                    // throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Hide refresh animation
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles the transport and mode buttons. Play hands the service this playlist and its current
     * index, or 0 with no playlist. Prev and next go to the service only while it plays this
     * playlist; otherwise they move the local selection and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Give service our playlist
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;

                        // Unlike playTrack, this path does not bind when the service is not bound;
                        // it acts only when a service reference is already held.
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev842139.app996796.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        // Tell service to pause
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        // Tell service to stop
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // Previous goes to the service only when it holds this playlist; otherwise
                    // only the local selection moves and nothing is played.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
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
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                    }
                    break;
                }
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; any order other
                // than SEQUENTIAL counts as on and switches off.
                case R.id.indicator_shuffle: {
                    Playlist.PlaybackOrder order = getShuffleMode();
                    if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                        order = Playlist.PlaybackOrder.SHUFFLE;
                        setShuffleMode(order, getString(R.string.audio_shuffle_is_on));
                    } else {
                        order = Playlist.PlaybackOrder.SEQUENTIAL;
                        setShuffleMode(order, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Negative indexes are ignored; any other index goes through playTrack.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only when the service is playing this
     * playlist, so a service busy with another playlist leaves play visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (!showPause) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * For example, title "Song" with artist "A" and album "B" gives "Song (A, B)", and with artist
     * "A" alone gives "Song (A)". A shareable URL is appended after a space. With no title, the
     * URI alone is used. A non-empty result is wrapped in listening_to; empty text is returned as it
     * is.
     */
    private String buildNowPlayingText(AudioItem item) {
        String message;
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist;
                String album;
                String year;

                artist = item.artist;
                album = item.album;
                year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // With only an album and a year, for example album "B" and year "Y", the text
                // becomes "Song (B, Y)"; with neither artist nor album it becomes "Song (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    message = title + " (";

                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }

                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;

                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }

                    message += ")";
                } else {
                    message = title;
                }

                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += item.uri;
                }

                text = message;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Dialog 2 is the track info view, whose OK and cancel end showingTrackInfo. Dialog 3 is the
     * indeterminate progress shown during a fetch, and cancelling it cancels the task. Other ids
     * go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is removed only when a task was running, so the next
                        // showDialog(3) builds it again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, each section is filled from the saved info fields, and the heading, line and
     * text of artist, album, year, stream info and description are hidden when that field is
     * empty. For dialog 3, the fetch for pendingItem starts here, with the task chosen by the kind
     * of track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && infoView != null) {
                    TextView textView;

                    textView = infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title string.
                        textView.setText(infoTitle != null && infoTitle.length() > 0 ?
                                infoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    textView = infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    textView = infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    textView = infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    textView = infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    textView = infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // content, and it is only restored when a description is shown.
                            final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Show dialog while fetching the track info
                final AudioItem item = pendingItem;
                // With no pending track there is nothing to fetch. The removal and the failure
                // toast are posted rather than done inside onPrepareDialog.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio553826UnableToGetInfoRunnable(this));
                    }
                    break;
                }

                // Live streams use InfoAsyncTask unless this URI already returned no info; in that
                // case empty info is shown at once.
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        InfoAsyncTask shoutcastTask = new InfoAsyncTask(new Audio553826TrackLookupCallback(this, item));

                        infoTask = shoutcastTask;

                        // Get stream information
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    // Show it instantly
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;

                // Used by both the asset fetch and the remote fetch. It clears the fetch fields
                // and posts the swap from dialog 3 to dialog 2; a null result falls back to the
                // playlist title with blank artist, album and year.
                InfoLoadListener infoCallback = new InfoLoadListener() {
                    @Override
                    public void onInfoLoaded(final TrackDetails audioInfo) {
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);

                                    if (audioInfo != null) {
                                        infoTitle = audioInfo.title;
                                        infoArtist = audioInfo.artist;
                                        infoAlbum = audioInfo.album;
                                        infoYear = audioInfo.year;
                                    } else {
                                        infoTitle = item.title;
                                        infoArtist = "";
                                        infoAlbum = "";
                                        infoYear = "";
                                    }
                                    infoShoutcast = "";
                                    infoDescription = item.description;

                                    infoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    infoTask = assetTask;

                    try {
                        // Location of file in assets depends on the playlist folder
                        String assetPath = item.uri;
                        String playlistPath = playlist != null ? playlist.folder : null;
                        // For folder "f" and URI "a.mp3" the asset path is "f/a.mp3"; with no
                        // folder or an empty one it is "a.mp3".
                        String path = playlistPath != null && !"".equals(playlistPath)
                                ? playlistPath + "/" + assetPath : assetPath;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio553826FallbackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                // Any other track is fetched from its URI with MetadataFetchTask.
                MetadataFetchTask fetchTask = new MetadataFetchTask(infoCallback);
                infoTask = fetchTask;

                // Get track information
                fetchTask.execute(new String[]{item.uri});
                return;
            }
            default:
                break;
        }
    }

    /**
     * Brings the cache service's records in line with the playlist on a background thread. Tracked
     * cached items whose file is gone, or that cannot be cached, lose their flag, and DOWNLOADED
     * items without the flag are flagged or reset to NONE. With the player bound, queued items
     * start downloading and the playing marker is moved to the service's current track.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio553826 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean hasChanges = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheAllowed = CachePolicy.isStorageAvailable();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, isPlayingThisPlaylist alone resets every
                    // PLAYING or STREAMING marker below, whatever isCurrentItem says.
                    AudioItem currentItem = isPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;
                        // Compared against the service's current item, so only one row of this
                        // playlist can receive the live state below.
                        boolean isCurrentItem = audioItem.isSameTrack(currentItem);

                        // Fix cached files with no explicit state
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(url);
                            // A cached item keeps its flag only while caching is allowed and its
                            // file exists. A DOWNLOADED item without the flag is flagged when the
                            // file is there and reset to NONE otherwise.
                            if (item.cached) {
                                // Remove protection from items we don't need to cache
                                if (!(cacheAllowed && activity.hasCachedFile(item.fileName))) {
                                    activity.audioCacheService.setFlagged(url, false);

                                    hasChanges = true;
                                }
                            } else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
                                // Fix a file with missing explicit state
                                if (cacheAllowed && activity.hasCachedFile(item.fileName)) {
                                    activity.audioCacheService.setFlagged(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheItemState.NONE);
                                }

                                hasChanges = true;
                            }

                            // If track is queued, download it
                            CacheItem.CacheItemState cacheState = item.state;
                            // Queued tracks start downloading only when downloads are allowed and
                            // the track is cacheable and not a live stream.
                            if (downloadAllowed && cacheState == CacheItem.CacheItemState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheItemState.PLAYING ||
                                    cacheState == CacheItem.CacheItemState.STREAMING) &&
                                    (!isPlayingThisPlaylist || !isCurrentItem)) {
                                // Fix state for a track that is flagged as playing
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.STOPPED);

                                hasChanges = true;
                            }
                        }

                        // Set the correct state for the current track
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            // Playing marks the current track STREAMING or PLAYING and paused
                            // marks it PAUSED; any other service state leaves the record as it is.
                            CacheItem.CacheItemState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheItemState.STREAMING;
                                } else {
                                    state = CacheItem.CacheItemState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    // A stopped or preparing service leaves the current track's
                                    // record unchanged.
                                    continue;
                                }
                                state = CacheItem.CacheItemState.PAUSED;
                            }

                            activity.audioCacheService.setItemStatus(url, state);
                            hasChanges = true;
                        }
                    }
                } else {
                    // Without the player, only the cached-flag and DOWNLOADED fixes run; queued
                    // downloads and play markers are left alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;

                        // Fix cached files with no explicit state
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(url);
                            if (item.cached) {
                                // Remove protection from items we don't need to cache
                                if (cacheAllowed && activity.hasCachedFile(item.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setFlagged(url, false);
                            } else {
                                if (item.state != CacheItem.CacheItemState.DOWNLOADED) {
                                    continue;
                                }

                                // Fix a file with missing explicit state
                                if (cacheAllowed && activity.hasCachedFile(item.fileName)) {
                                    activity.audioCacheService.setFlagged(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheItemState.NONE);
                                }
                            }

                            hasChanges = true;
                        }
                    }
                }
            }

            return hasChanges;
        }

        /**
         * Redraws the list only when records changed and the task was not cancelled, which onStop
         * does.
         */
        @Override
        protected void onPostExecute(Boolean hasChanges) {
            if (!isCancelled() && hasChanges && activity.recyclerView != null) {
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
}
